package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.DateTimeType;
import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

/**
 * Adds an error unless the entered date is strictly later than the configured or linked reference
 * date. Equal dates fail.
 */
public class AfterDateValidator extends BaseDateValidator {

    private String afterDateValue, customErrorMessage;

    /**
     * Initializes a new instance of the {@link AfterDateValidator} class.
     * @param afterDateValue The date thats the value should be later.
     * @param customErrorMessage Sets a custom error message to use for this validator.
     * @param dateTimeType Sets a the type to use for this validator. When unknown tries to recognize the type from {@param afterDateValue}
     * @param formDataManager The FormDataManager to use for fetching other values
     * @param context application or activity context
     */
    public AfterDateValidator(String afterDateValue, String customErrorMessage,
                              DateTimeType dateTimeType, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.AfterValidator, dateTimeType, formDataManager, context);

        this.customErrorMessage = customErrorMessage;
        this.afterDateValue = afterDateValue;
    }

    /**
     * Performs the validation
     *
     * @param value The string that needs to be validated.
     * @return an empty List if everything is OK; otherwise a List of error messages.
     */
    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();

        EnsureIsDateAfter(GetDateTimeString(value), errors);

        return errors;
    }

    /**
     * Checks that the value is later than the other value defined by not to compare the dates.
     * @param value The date to check
     * @param errors The list that holds the current list of validation errors.
     */
    private void EnsureIsDateAfter(String value, List<String> errors) {

        // Resolved before the empty checks. The empty-for-effect check and the comparison use the
        // resolved text, while IsParsedValue compares it with the raw setting to pick the parser.
        String afterDateValue = GetParsedValue(this.afterDateValue);

        if (IsEmptyAndAllowed(value)) return;

        // A blank reference skips the comparison, leaving only the empty-for-effect check to raise
        // an error.
        if (IsEmptyAndRunningForEffect(value, afterDateValue)
                || (!(StringUtils.IsNullOrWhiteSpace(afterDateValue)) && !IsDateAfter(value != null ? value : "", afterDateValue, IsParsedValue(afterDateValue, this.afterDateValue)))) {
            errors.add(DefaultOrCustomErrorMessage(String.format(getString(R.string.dynamicforms_validation_after), FormatParsedDateValue(afterDateValue)),
                    FormatCustomErrorMessage(customErrorMessage, FormatParsedDateValue(afterDateValue))));
        }

    }

    /**
     * Compares the first date with the second date.
     *
     * @param leftDateValue   The first date.
     * @param rightDateValue The second date.
     * @param isRightDateLinked The second date is a linked value.
     * @return True if DateTime1 it later than DateTime2s.
     */
    private boolean IsDateAfter(String leftDateValue, String rightDateValue, boolean isRightDateLinked) {

        if (StringUtils.IsNullOrWhiteSpace(leftDateValue) && StringUtils.IsNullOrWhiteSpace(rightDateValue)){
            // When both are not available we assume they are correct and will treat it
            // on the required validator
            return true;
        }

        Date dateValue1 = ParseToDateValue(leftDateValue);
        Date dateValue2;

        // A linked value is parsed as an ordinary date. Otherwise the raw text goes through the
        // predefined-date parser.
        if (isRightDateLinked) {
            dateValue2 = ParseToDateValue(rightDateValue);
        } else {
            dateValue2 = ParsePredefinedDateValue(rightDateValue);
        }

        if (dateValue1 == null && dateValue2 == null){
            // When both are not available we assume they are correct and will treat it
            // on the required validator
            return true;
        }

        // An unparseable reference date lets any value pass, so only a known reference can fail.
        if (dateValue2 == null){
            return true;
        }

        // A value that cannot be parsed fails against a known reference. Date.after is strict, so
        // the same instant fails.
        return dateValue1 != null && dateValue1.after(dateValue2);
    }
}

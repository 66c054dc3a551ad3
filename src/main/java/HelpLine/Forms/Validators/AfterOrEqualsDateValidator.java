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
 * Same flow as AfterDateValidator, except that a value equal to the reference date also passes.
 */
public class AfterOrEqualsDateValidator extends BaseDateValidator {

    private String afterOrEqualsDateValue, customErrorMessage;

    /**
     * Initializes a new instance of the {@link AfterOrEqualsDateValidator} class.
     * @param dateTimeType The type of datetime to use
     */
    public AfterOrEqualsDateValidator(String afterOrEqualsDateValue, String customErrorMessage, DateTimeType dateTimeType, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.AfterOrEqualsValidator, dateTimeType, formDataManager, context);

        this.customErrorMessage = customErrorMessage;
        this.afterOrEqualsDateValue = afterOrEqualsDateValue;
    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();

        EnsureIsDateAfterOrEquals(GetDateTimeString(value), errors);

        return errors;
    }

    /**
     * Checks that the value is later than or equal to the other value.
     * @param value The date to check
     * @param errors The list that holds the current list of validation errors.
     */
    private void EnsureIsDateAfterOrEquals(String value, List<String> errors) {
        // The resolved text drives the comparison and the message. IsParsedValue checks it against
        // the raw setting to choose between the two parsers.
        String afterOrEqualsDateValue = GetParsedValue(this.afterOrEqualsDateValue);

        if (IsEmptyAndAllowed(value)) return;

        // A blank resolved reference skips the comparison, so only the empty-for-effect check can
        // add an error.
        if (IsEmptyAndRunningForEffect(value, afterOrEqualsDateValue)
                || ( !(StringUtils.IsNullOrWhiteSpace(afterOrEqualsDateValue)) && (!IsDateAfterOrEqual(value != null ? value : "", afterOrEqualsDateValue, IsParsedValue(afterOrEqualsDateValue, this.afterOrEqualsDateValue))))) {
            errors.add(DefaultOrCustomErrorMessage(String.format(
                    getString(R.string.dynamicforms_validation_after_or_equal), FormatParsedDateValue(afterOrEqualsDateValue)),
                    FormatCustomErrorMessage(customErrorMessage, FormatParsedDateValue(afterOrEqualsDateValue))));
        }

    }

    /**
     * Compares the first date with the second date.
     *
     * @param dateTime1   The first date.
     * @param dateTime2 The second date.
     * @param value2IsLinked When the second date is a parsed date.
     * @return True if DateTime1 is after or equal to DateTime2s.
     */
    private boolean IsDateAfterOrEqual(String dateTime1, String dateTime2, boolean value2IsLinked) {

        if (StringUtils.IsNullOrWhiteSpace(dateTime1) && StringUtils.IsNullOrWhiteSpace(dateTime2)){
            // When both are not available we assume they are correct and will treat it
            // on the required validator
            return true;
        }

        Date dateValue1 = ParseToDateValue(dateTime1);
        Date dateValue2;

        if (value2IsLinked) {
            dateValue2 = ParseToDateValue(dateTime2);
        } else {
            dateValue2 = ParsePredefinedDateValue(dateTime2);
        }

        if (dateValue1 == null && dateValue2 == null){
            // When both are not available we assume they are correct and will treat it
            // on the required validator
            return true;
        }

        // If the reference cannot be parsed, the value is accepted whatever it holds.
        if (dateValue2 == null){
            return true;
        }

        // Date.equals compares exact millisecond instants, so the same day at a different time is
        // not equal. An unparseable value fails against a known reference.
        return (dateValue1 != null && (dateValue1.equals(dateValue2) || dateValue1.after(dateValue2)));
    }
}

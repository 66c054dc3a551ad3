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
 * Validates that the input is a date before or equal to another date.
 */
public class BeforeOrEqualsDateValidator extends BaseDateValidator {

    /**
     * beforeOrEqualsDateValue names the form element whose value is the inclusive upper bound.
     */
    private String customErrorMessage;
    private String beforeOrEqualsDateValue;

    /**
     * Creates a new BeforeOrEqualsDateValidator with the specified maximum date value,
     * custom error message, date type, form data manager, and context.
     *
     * @param beforeOrEqualsDateValue the maximum date value or the name of an element containing the date
     * @param customErrorMessage      the custom error message
     * @param type                    the date type
     * @param formDataManager         the form data manager
     * @param context                 the context
     */
    public BeforeOrEqualsDateValidator(String beforeOrEqualsDateValue, String customErrorMessage, DateTimeType type, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.BeforeOrEqualsValidator, type, formDataManager, context);

        this.customErrorMessage = customErrorMessage;
        this.beforeOrEqualsDateValue = beforeOrEqualsDateValue;

    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();
        String text = GetDateTimeString(value);

        EnsureIsDateBeforeOrEqual(text, errors);

        return errors;
    }

    private void EnsureIsDateBeforeOrEqual(String value, List<String> errors) {
        String parsedValue = GetParsedValue(beforeOrEqualsDateValue);
        // An empty value allowed by EmptyIsValid passes before any comparison is made.
        if (IsEmptyAndAllowed(value)) return;

        // If we are just running for effect, do not compare empty value with non-empty parsed value
        if (!IsEmptyAndRunningForEffect(value, parsedValue)) {
            // A missing bound means there is no limit.
            if (StringUtils.IsNullOrWhiteSpace(parsedValue)) return;

            String text = value == null ? "" : value;
            if (IsDateBeforeOrEqual(text, parsedValue, IsParsedValue(parsedValue, beforeOrEqualsDateValue))) return;
        }

        // If we got here, then validation failed
        errors.add(DefaultOrCustomErrorMessage(
                String.format(getString(R.string.dynamicforms_validation_before_or_equal), FormatParsedDateValue(parsedValue)),
                FormatCustomErrorMessage(customErrorMessage, FormatParsedDateValue(parsedValue))));
    }

    /**
     * Same rules as the strict "before" check: an unparseable bound passes and an unparseable
     * value fails. The difference is that an equal instant is accepted.
     */
    private boolean IsDateBeforeOrEqual(String text, String compareValue, boolean isExactValue) {
        if (StringUtils.IsNullOrWhiteSpace(text) && StringUtils.IsNullOrWhiteSpace(compareValue)) {
            return true;
        }

        Date date = ParseToDateValue(text);
        Date compareDate = isExactValue ? ParseToDateValue(compareValue) : ParsePredefinedDateValue(compareValue);

        if (date == null && compareDate == null) {
            return true;
        } else if (compareDate == null) {
            return true;
        } else if (date == null) {
            return false;
        }

        // Date.equals compares milliseconds. For DateTime values, a difference of seconds is
        // settled by before(), not by equality.
        return date.equals(compareDate) || date.before(compareDate);
    }
}

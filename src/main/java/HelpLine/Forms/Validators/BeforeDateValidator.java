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
 * Validates that the input is a date before another date.
 */
public class BeforeDateValidator extends BaseDateValidator {

    /**
     * beforeDateValue names the form element whose value is the upper bound.
     */
    private String customErrorMessage;
    private String beforeDateValue;

    /**
     * Creates a new BeforeDateValidator with the specified maximum date value,
     * custom error message, date type, form data manager, and context.
     *
     * @param beforeDateValue  the maximum date value or the name of an element containing the date
     * @param customErrorMessage the custom error message
     * @param type             the date type
     * @param formDataManager  the form data manager
     * @param context          the context
     */
    public BeforeDateValidator(String beforeDateValue, String customErrorMessage, DateTimeType type, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.BeforeValidator, type, formDataManager, context);

        this.customErrorMessage = customErrorMessage;
        this.beforeDateValue = beforeDateValue;

    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();
        // Dates are turned into text first so the String-based empty checks apply. Other types
        // become null.
        String text = GetDateTimeString(value);

        EnsureIsDateBefore(text, errors);

        return errors;
    }

    private void EnsureIsDateBefore(String value, List<String> errors) {
        String parsedValue = GetParsedValue(beforeDateValue);
        // The bound is read before this check, but an empty value allowed by EmptyIsValid passes
        // without using it.
        if (IsEmptyAndAllowed(value)) {
            return;
        }

        // If we are just running for effect, do not compare empty value with non-empty parsed value
        if (!IsEmptyAndRunningForEffect(value, parsedValue)) {
            // A missing bound means there is no limit, so any value passes.
            if (StringUtils.IsNullOrWhiteSpace(parsedValue)) {
                return;
            }

            String text = value == null ? "" : value;
            // ParsePredefinedDateValue only delegates to ParseToDateValue, so both choices parse
            // the bound the same way.
            if (IsDateBefore(text, parsedValue, IsParsedValue(parsedValue, beforeDateValue))) {
                return;
            }
        }

        // If we got here, then validation failed
        errors.add(DefaultOrCustomErrorMessage(
                String.format(getString(R.string.dynamicforms_validation_before), FormatParsedDateValue(parsedValue)),
                FormatCustomErrorMessage(customErrorMessage, FormatParsedDateValue(parsedValue))));
    }

    /**
     * Checks if the first date is before the second date.
     *
     * @param text the first date text
     * @param compareValue the second date text
     * @param isParsedDate whether the compareValue is a parsed date
     * @return true if the first date is before the second date; otherwise, false
     */
    private boolean IsDateBefore(String text, String compareValue, boolean isParsedDate) {
        if (StringUtils.IsNullOrWhiteSpace(text) && StringUtils.IsNullOrWhiteSpace(compareValue)) {
            return true;
        }

        Date date = ParseToDateValue(text);
        Date compareDate = isParsedDate ? ParseToDateValue(compareValue) : ParsePredefinedDateValue(compareValue);

        // A bound that cannot be parsed lets everything pass. A value that cannot be parsed fails
        // against a valid bound.
        if (date == null && compareDate == null) {
            return true;
        } else if (compareDate == null) {
            return true;
        } else if (date == null) {
            return false;
        }

        // The check is strict, so an equal instant fails. For Time, both sides share the pinned
        // day, so 09:00 passes against 10:00 and 10:00 fails against 10:00.
        return date.before(compareDate);
    }
}

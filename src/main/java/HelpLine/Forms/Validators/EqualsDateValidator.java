/*
 * Checks that a date or time entry equals a configured date. GetDateTimeString turns the entry
 * into text and GetParsedValue resolves the configured value. EnsureIsDateEqual reports one error
 * either when both sides are empty for effect or when IsDateEqual finds that the dates differ.
 * IsDateEqual parses both sides to Date and passes whenever the expected side cannot be parsed, so
 * a mismatch needs a parsable expected date.
 */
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

public class EqualsDateValidator extends BaseDateValidator {
	
	private String equalsDateValue;
    private String customErrorMessage;

	public EqualsDateValidator(String equalsDateValue,
			String customErrorMessage, DateTimeType supportedType,
			FormDataManager formDataManager, Context context) {
		super(ValidationKeys.EqualsValidator, supportedType, formDataManager, context);
        this.customErrorMessage = customErrorMessage;
        this.equalsDateValue = equalsDateValue;
	}

	@Override
	public List<String> Validate(Object formValue) {
		List<String> validationErrors = new ArrayList<String>();

        EnsureIsDateEqual(GetDateTimeString(formValue), validationErrors);
		return validationErrors;
	}

	private void EnsureIsDateEqual(String value, List<String> validationErrors) {
		// Resolved before the emptiness check so that the empty-for-effect test can compare it
		// with the entry.
		String expectedValueString = GetParsedValue(equalsDateValue);

        if(IsEmptyAndAllowed(value))
        {
            return;
        }

        // The error carries the formatted expected value in both the default and the custom
        // message.
        if (IsEmptyAndRunningForEffect(value, expectedValueString))
        {
            validationErrors.add(DefaultOrCustomErrorMessage(
            		String.format(getString(R.string.dynamicforms_validation_equals), FormatParsedDateValue(expectedValueString)),
        			FormatCustomErrorMessage(customErrorMessage,FormatParsedDateValue(expectedValueString))));
            return;
        }

        // When no expected date is configured or resolved, any entry passes.
        if (StringUtils.IsNullOrWhiteSpace(expectedValueString))
        {
            return;
        }

        // The flag chooses how IsDateEqual reads the expected text: ParseToDateValue when true,
        // ParsePredefinedDateValue when false.
        boolean isParsed = IsParsedValue(expectedValueString, equalsDateValue);
        if (IsDateEqual(value == null ? "" : value, expectedValueString, isParsed))
        {
            return;
        }

        validationErrors.add(
				DefaultOrCustomErrorMessage(
						String.format(getString(R.string.dynamicforms_validation_equals), FormatParsedDateValue(expectedValueString)),
						FormatCustomErrorMessage(customErrorMessage,FormatParsedDateValue(expectedValueString))
				)
			);
	}
	
    /**
     * Returns true except when the expected text parses to a date and the entry either fails to
     * parse or differs from it.
     */
    private boolean IsDateEqual(String actual, String expected, boolean isParsed)
    {
        boolean result = true;
        // Two blank strings count as equal without any parsing.
        if (StringUtils.IsNullOrWhiteSpace(actual) && StringUtils.IsNullOrWhiteSpace(expected))
        {
            return result;
        }

        // A blank or unparsable entry yields null here. It fails below only when the expected date
        // parses.
        Date actualDate = ParseToDateValue(actual);
        Date expegctedDate = null;

        if (isParsed)
        {
            expegctedDate = ParseToDateValue(expected);
        }
        else
        {
            expegctedDate = ParsePredefinedDateValue(expected);
        }

        // when both are null, we allow.
        if (actualDate == null && expegctedDate == null)
        {
            return result;
        }

        // if only expecteD is null, we allow
        if (expegctedDate == null)
        {
            return result;
        }

        // if actual is wrong
        if (actualDate == null || !actualDate.equals(expegctedDate))
        {
            // Date.equals compares exact millisecond values, so two times on the same day that
            // differ at all are unequal.
            result = false;
            return result;
        }

        return result;
    }	
}

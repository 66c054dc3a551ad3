/*
 * Checks that a numeric entry does not exceed a configured maximum. The base class parses both the
 * maximum and the entry to Double. EnsureMaximum reports an error in the empty-for-effect case,
 * passes when either side fails to parse, and otherwise allows any entry up to and including the
 * maximum.
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;

public class MaximumValueValidator extends BaseValueValidator {
	
	private String maximumValue;
    private String customErrorMessage;

	public MaximumValueValidator(String maximumValue, String customErrorMessage,
			FormDataManager formDataManager, Context context) {
		super(ValidationKeys.MaximumValidator, formDataManager, context);
        this.customErrorMessage = customErrorMessage;
        this.maximumValue = maximumValue;
	}

	@Override
	public List<String> Validate(Object formValue) {
		List<String> validationErrors = new ArrayList<String>();
		EnsureMaximum(formValue instanceof String ? (String)formValue : null, validationErrors);
		return validationErrors;
	}

	private void EnsureMaximum(String value, List<String> validationErrors) {
		// The maximum is parsed on every call, before the emptiness check.
		Double parsedValue = GetParsedInputValue(maximumValue);
        if (IsEmptyAndAllowed(value))
        {
            return;
        }

        Double actual = GetParsedValue(value == null ? "" : value);
        
        if (IsEmptyAndRunningForEffect(actual, parsedValue))
        {
            // When the maximum did not parse, the message shows -1 in its place.
            validationErrors.add(DefaultOrCustomErrorMessage(
            		String.format(getString(R.string.dynamicforms_validation_maximum), FormatValue(parsedValue != null ? parsedValue : -1)),
        			FormatCustomErrorMessage(customErrorMessage,FormatValue(parsedValue != null ? parsedValue : -1))));
            return;
        }

        if (parsedValue == null)
        {
            // NOTE: silent PASS here when no valid maximumValue is configured
            return;
        }

        // An entry that does not parse passes without an error.
        if (actual == null)
        {
            return;
        }

        // allow valid only if actual is not greater than parsedValue
		if (actual <= parsedValue)
        {
            // Example with maximum 10: "10" and "-3" pass, while "10.01" falls through to the
            // error.
            return;
        }

		// Both the default and the custom message carry the formatted maximum.
		validationErrors.add(
				DefaultOrCustomErrorMessage(
						String.format(getString(R.string.dynamicforms_validation_maximum), FormatValue(parsedValue != null ? parsedValue : -1)),
						FormatCustomErrorMessage(customErrorMessage,FormatValue(parsedValue != null ? parsedValue : -1))
				)
			);
	}

}

/*
 * Checks that a numeric entry is not below a configured minimum. The base class parses both the
 * minimum and the entry to Double. EnsureMinimum reports an error in the empty-for-effect case,
 * passes when either side fails to parse, and otherwise allows any entry equal to or above the
 * minimum.
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;

public class MinimumValueValidator extends BaseValueValidator {

	private String minimumValue;
    private String customErrorMessage;

	public MinimumValueValidator(String minimumValue, String customErrorMessage,
			FormDataManager formDataManager, Context context) {
		super(ValidationKeys.MinimumValidator, formDataManager, context);
        this.customErrorMessage = customErrorMessage;
        this.minimumValue = minimumValue;
	}

	@Override
	public List<String> Validate(Object formValue) {
		List<String> validationErrors = new ArrayList<String>();
		EnsureMinimum(formValue instanceof String ? (String)formValue : null, validationErrors);
		return validationErrors;
	}

	private void EnsureMinimum(String value, List<String> validationErrors) {
		// The minimum is parsed on every call, before the emptiness check.
		Double parsedValue = GetParsedInputValue(minimumValue);
        if (IsEmptyAndAllowed(value))
        {
            return;
        }

        Double actual = GetParsedValue(value == null ? "" : value);
        
        if (IsEmptyAndRunningForEffect(actual, parsedValue))
        {
            // When the minimum did not parse, the message shows -1 in its place.
            validationErrors.add(DefaultOrCustomErrorMessage(
            		String.format(getString(R.string.dynamicforms_validation_minimum), FormatValue(parsedValue != null ? parsedValue : -1)),
        			FormatCustomErrorMessage(customErrorMessage,FormatValue(parsedValue != null ? parsedValue : -1))));
            return;
        }

        if (parsedValue == null)
        {
            // NOTE: silent PASS here when no valid minimumValue is configured
            return;
        }

        // An entry that does not parse passes without an error.
        if (actual == null)
        {
            return;
        }

        // allow valid only if actual is not less than parsedValue
		if (actual >= parsedValue)
        {
            // Example with minimum 5: "5" and "12" pass, while "4.99" falls through to the error.
            return;
        }

		// Both the default and the custom message carry the formatted minimum.
		validationErrors.add(
				DefaultOrCustomErrorMessage(
						String.format(getString(R.string.dynamicforms_validation_minimum), FormatValue(parsedValue != null ? parsedValue : -1)),
						FormatCustomErrorMessage(customErrorMessage,FormatValue(parsedValue != null ? parsedValue : -1))
				)
			);
	}

}

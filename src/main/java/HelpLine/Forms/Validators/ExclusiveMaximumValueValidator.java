/*
 * Checks that a numeric entry is strictly below a configured limit. The base class parses both the
 * limit and the entry to Double. EnsureExclusiveMaximum reports an error in the empty-for-effect
 * case, passes when either side fails to parse, and otherwise needs the entry to be less than the
 * limit.
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;

public class ExclusiveMaximumValueValidator extends BaseValueValidator {
	
	private String exclusiveMaximumValue;
    private String customErrorMessage;

	public ExclusiveMaximumValueValidator(String exclusiveMaximumValue,
			String customErrorMessage, FormDataManager formDataManager,
			Context context) {
		super(ValidationKeys.ExclusiveMaximumValidator, formDataManager, context);
        this.customErrorMessage = customErrorMessage;
        this.exclusiveMaximumValue = exclusiveMaximumValue;
	}

	@Override
	public List<String> Validate(Object formValue) {
		List<String> validationErrors = new ArrayList<String>();
		EnsureExclusiveMaximum(formValue instanceof String ? (String)formValue : null, validationErrors);
		return validationErrors;
	}

	private void EnsureExclusiveMaximum(String value, List<String> validationErrors) {
		// The limit is parsed on every call, before the emptiness check.
		Double parsedValue = GetParsedInputValue(exclusiveMaximumValue);
        if (IsEmptyAndAllowed(value))
        {
            return;
        }

        Double actual = GetParsedValue(value == null ? "" : value);

        if (IsEmptyAndRunningForEffect(actual, parsedValue))
        {
            // When the limit did not parse, the message shows -1 in its place.
            validationErrors.add(DefaultOrCustomErrorMessage(
            		String.format(getString(R.string.dynamicforms_validation_exclusive_maximum), FormatValue(parsedValue != null ? parsedValue : -1)),
        			FormatCustomErrorMessage(customErrorMessage,FormatValue(parsedValue != null ? parsedValue : -1))));
            return;
        }

        if (parsedValue == null)
        {
            // NOTE: silent PASS here when no valid exclusiveMaximumValue is configured
            return;
        }

        // An entry that does not parse passes without an error.
        if (actual == null)
        {
            return;
        }

        // allow valid only if actual is less than parsedValue
        if (actual < parsedValue)
        {
            // Example with limit 10: "9.99" passes, while "10" is not less than 10 and reaches the
            // error below.
            return;
        }

		// Both the default and the custom message carry the formatted limit.
		validationErrors.add(
				DefaultOrCustomErrorMessage(
						String.format(getString(R.string.dynamicforms_validation_exclusive_maximum), FormatValue(parsedValue != null ? parsedValue : -1)),
						FormatCustomErrorMessage(customErrorMessage,FormatValue(parsedValue != null ? parsedValue : -1))
				)
			);
	}

}

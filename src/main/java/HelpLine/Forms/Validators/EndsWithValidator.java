package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Utils.TextCompareUtils;
import HelpLine.Forms.Utils.TextUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

/**
 * Reports an error unless the first input value ends with the first string of the resolved
 * configured value.
 */
public class EndsWithValidator extends BaseValidator {
	
	private String endsWithValue;
    private String customErrorMessage;

	public EndsWithValidator(String endsWithValue, String customErrorMessage,
			FormDataManager formDataManager, Context context) {
		super(ValidationKeys.EndsWithValidator, formDataManager, context);
        this.customErrorMessage = customErrorMessage;
        this.endsWithValue = endsWithValue;
	}

	@Override
	public List<String> Validate(Object formValue) {
		List<String> validationErrors = new ArrayList<String>();
		EnsureEndsWith(GetStringValue(formValue), validationErrors);
		return validationErrors;
	}

	private void EnsureEndsWith(String value, List<String> validationErrors) {
		// This is resolved before the empty check because the error message below needs it even
		// when the running-for-effect check fires.
		String endsWithString = GetParsedValue();
        if (IsEmptyAndAllowed(value))
        {
            return;
        }

        // input and/or end with string is empty string - report error only if value is not empty string
        // if both input and end with are empty strings, we also report error
        if (!IsEmptyAndRunningForEffect(value, endsWithString))
        {
            // end with is not applicable, any other value is applicable
            if (StringUtils.IsNullOrWhiteSpace(endsWithString)) 
            {
                // Reached only when the running-for-effect check is false. When that check is
                // true, both returns are skipped and the error is always added.
                return;
            }

            // input ends with the expected value
            if (TextCompareUtils.EndsWith(value == null ? "" : value, endsWithString))
            {
                // A null input is compared as "", which fails any non-blank suffix.
                return;
            }
        }

        // if we got here, we should report validation error
    	validationErrors.add(
    			DefaultOrCustomErrorMessage(
    					String.format(getString(R.string.dynamicforms_validation_ends_with), endsWithString),
    					FormatCustomErrorMessage(customErrorMessage, endsWithString)
        				)
    			);
	}

	private String GetStringValue(Object formValue) {
		return TextUtils.ValueToStringArrayFirstOrDefault(formValue, false);
	}

	private String GetParsedValue() {
		return GetStringValue(GetActualValue(endsWithValue));
	}
}

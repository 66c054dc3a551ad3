/*
 * Checks an entry against a configured minimum. The size measured is either the number of values
 * or the character length of the first value. TextUtils.ValueToStringArray turns the entry into a
 * string array, and each call resolves the limit through GetActualValue and GetIntValue.
 * EnsureMinimumLength reports one error in the empty-for-effect case or when the measured size
 * falls short of the limit, and it passes when no limit resolves.
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Utils.TextUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;

public class MinLengthValidator extends BaseValidator {

	/**
	 * When true, the number of values is measured, otherwise only the length of the first value.
	 * The four-argument constructor sets it to false.
	 */
	private boolean validateArrayLength;
	private String minLengthValue;
    private String customErrorMessage;

	public MinLengthValidator(String minLengthValue, String customErrorMessage,
			FormDataManager formDataManager, Context context) {
		this(minLengthValue, customErrorMessage, formDataManager, false, context);
	}
	
	public MinLengthValidator(String minLengthValue, String customErrorMessage,
			FormDataManager formDataManager, boolean validateArrayLength, Context context) {
		super(ValidationKeys.MinLengthValidator, formDataManager, context);
        this.customErrorMessage = customErrorMessage;
        this.minLengthValue = minLengthValue;
		this.validateArrayLength = validateArrayLength;
	}

	
	@Override
	public List<String> Validate(Object formValue) {
		List<String> validationErrors = new ArrayList<String>();
		EnsureMinimumLength(GetTextValue(formValue), validationErrors);
		return validationErrors;
	}
	
	private void EnsureMinimumLength(String[] value, List<String> validationErrors)
    {
        Integer expectedLength = GetParsedValue();
        if (IsEmptyAndAllowed(value))
        {
            return;
        }
        
        // if both input and min length value are empty - report error
        if (IsEmptyArrayAndRunningForEffect(value, expectedLength))
        {
            // fall through and report the error
        }
        // min length value not provided - any value is applicable
        else if (expectedLength == null)
        {
            return;
        }
        // min length value is specified - validate using either number of values or string length of first input value
        else if (validateArrayLength)
        {
            // Example with limit 2: ["a","b"] passes, while a single value or a null array, which
            // counts as 0, fails.
            if ((value != null ? value.length : 0) >= expectedLength)
            {
                return;
            }
        }
        else
        {
            // Example with limit 3: ["abc"] passes and ["ab"] fails. Later values are ignored, so
            // ["ab","abcdef"] still fails.
            if ((value != null && value.length > 0 ? value[0] : "").length() >= expectedLength)
            {
                return;
            }
        }

		// expectedLength can only be null here on the empty-for-effect path, and then the default
		// message shows -1.
		validationErrors.add(
				DefaultOrCustomErrorMessage(
						String.format(getString(R.string.dynamicforms_validation_minimum_lengh), expectedLength != null ? expectedLength.intValue() : -1),
						FormatCustomErrorMessage(customErrorMessage,expectedLength)
				)
			);
    }    

	/**
	 * A String result is parsed with GetIntValue and an Integer is used as it is. Any other type
	 * gives null, which turns the check off.
	 */
	private Integer GetParsedValue() {
		Object parsedValue = GetActualValue(minLengthValue);
		if (parsedValue instanceof String) {
			return GetIntValue((String)parsedValue);
		}
		return parsedValue instanceof Integer ? (Integer)parsedValue : null;
	}

	private String[] GetTextValue(Object formValue) {
		return TextUtils.ValueToStringArray(formValue, false);
	}
	
}

/*
 * Checks that a numeric text entry has no more digits after the decimal point than a configured
 * limit. The constructor turns the limit text into decimalsValue, where -1 turns the check off.
 * Validate passes the entry to EnsureDecimalCount, which first needs Double.parseDouble to accept
 * it and then measures the text after the last '.'. Each call collects errors in a new list, so an
 * empty result means the entry passed.
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

public class DecimalValidator extends BaseValidator {

	/**
	 * Parsed limit on fraction digits. It is -1 when the configured text is blank or not an
	 * integer, and -1 skips every check.
	 */
	private int decimalsValue;
    private String customErrorMessage;
	
	/**
	 * True only for a positive limit. A limit of 0 still runs EnsureDecimalCount, which then
	 * rejects any fraction digit, e.g. "3.5".
	 */
	public boolean RequiresDecimals() {
		return (decimalsValue > 0);
	}

	public DecimalValidator(String decimalsValue, String customErrorMessage,
			FormDataManager formDataManager, Context context) {
		super(ValidationKeys.DecimalValidator, formDataManager, context);
		this.customErrorMessage = customErrorMessage;
		TryParseDecimalsValue(decimalsValue);
	}
	
	private void TryParseDecimalsValue(String decimalsValue) {
		if (StringUtils.IsNullOrWhiteSpace(decimalsValue)) {
			this.decimalsValue = -1;
		}
		try {
			this.decimalsValue = Integer.parseInt(decimalsValue);
		} catch (Exception e) {
			this.decimalsValue = -1;
		}
	}

	@Override
	public List<String> Validate(Object formValue) {
		List<String> validationErrors = new ArrayList<String>();
		// Form values that are not Strings are passed on as null, and GetDoubleValue treats null
		// as 0.
		EnsureDecimalCount(formValue instanceof String ? (String)formValue : null, validationErrors);
		return validationErrors;
	}

	private void EnsureDecimalCount(String value, List<String> validationErrors) {
		if (decimalsValue < 0) {
			return;
		}
		
		if (IsEmptyAndAllowed(value)) {
			return;
		}

		// Blank input gives 0 rather than null, so only text that fails to parse, such as "abc",
		// gets the generic decimal error.
		Double dataValue = GetDoubleValue(value);
		if (dataValue == null) {
			validationErrors.add(getString(R.string.dynamicforms_validation_decimal));
			return;
		}
		
		// the separator that Double.parseDouble above took (a culture's ',' never parses)
		char decimalSeparator = '.';

		// split string number using decimal separator
		String[] components = new String[0];
		if (!StringUtils.IsNullOrWhiteSpace(value)) {
			// Example with limit 2: "3.1415" splits into "3" and "1415". Four fraction digits
			// exceed 2, so the precision error is added.
			components = value.split(Pattern.quote(Character.toString(decimalSeparator)));
		}

		// if the provided input could be split using decimal separator splitLength would be 2
		String fractionString = null;
		if (components.length > 0) {
			fractionString = components[components.length - 1];
		}
		// Input without a separator, such as "12", gives one component and passes. So does "3.",
		// because split drops the trailing empty string.
		if (components.length >= 2 && !StringUtils.IsNullOrWhiteSpace(fractionString)) {
	        // if the fraction part is not longer than the allowed number of decimals the value is valid
			if (fractionString.length() <= decimalsValue) { 
	            return;
			}
    		// Both the default text, with the limit filled in, and the custom text formatted with
    		// the limit go to DefaultOrCustomErrorMessage, and its result is the error added.
    		validationErrors.add(
    				DefaultOrCustomErrorMessage(
    						String.format(getString(R.string.dynamicforms_validation_decimal_precision), decimalsValue),
    						FormatCustomErrorMessage(customErrorMessage, decimalsValue)
						)
					);
		}
	}

	private Double GetDoubleValue(String value) {
		if (StringUtils.IsNullOrWhiteSpace(value)) {
			// Blank input counts as zero, so it clears the parse step in EnsureDecimalCount and
			// then has no fraction to measure.
			return 0D;
		}
		
		Double result = null;
		try {
			result = Double.parseDouble(value);
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
}

/*
 * Checks that a numeric entry equals a configured number. The base class helpers turn both the
 * configured text and the entry into Doubles. EnsureEqual then checks in order: the
 * empty-for-effect case is an error, an unparsed expected value or entry passes, and otherwise the
 * two numbers must agree within a tiny tolerance.
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;

public class EqualValueValidator extends BaseValueValidator {
	
	private String equalValue;
    private String customErrorMessage;

	public EqualValueValidator(String equalValue, String customErrorMessage,
			FormDataManager formDataManager, Context context) {
		super(ValidationKeys.MinimumValidator, formDataManager, context);
        this.customErrorMessage = customErrorMessage;
        this.equalValue = equalValue;
	}

	@Override
	public List<String> Validate(Object formValue) {
		List<String> validationErrors = new ArrayList<String>();
		EnsureEqual(formValue instanceof String ? (String)formValue : null, validationErrors);
		return validationErrors;
	}

	private void EnsureEqual(String value, List<String> validationErrors) {
		Double equalTo = GetParsedInputValue(equalValue);
        if (IsEmptyAndAllowed(value))
        {
            return;
        }

        // A null entry is parsed as the empty string, so the helper always receives a String.
        Double actual = GetParsedValue(value == null ? "" : value);

        if (IsEmptyAndRunningForEffect(actual, equalTo))
        {
            // When no expected number parsed, -1 appears in both the default and the custom
            // message in its place.
            validationErrors.add(DefaultOrCustomErrorMessage(
            		String.format(getString(R.string.dynamicforms_validation_equals), FormatValue(equalTo != null ? equalTo : -1)),
        			FormatCustomErrorMessage(customErrorMessage,FormatValue(equalTo != null ? equalTo : -1))));
            return;
        }

        if (equalTo == null)
        {
            // NOTE: silent PASS here when no valid equalValue is configured
            return;
        }

        // An entry that does not parse passes here without an error.
        if (actual == null)
        {
            return;
        }

        // treat values within a small tolerance as equal
        if (Math.abs(actual - equalTo) < Math.ulp((float)0.0) * 100)
        {
            // Reached when the gap is below 100 times Math.ulp(0.0f), the smallest positive float
            // of about 1.4e-45, so the doubles must agree to within about 1.4e-43.
            return;
        }

		// Any larger difference, such as 5 against 5.001, adds the error with the formatted
		// expected value.
		validationErrors.add(
				DefaultOrCustomErrorMessage(
						String.format(getString(R.string.dynamicforms_validation_equals), FormatValue(equalTo != null ? equalTo : -1)),
						FormatCustomErrorMessage(customErrorMessage,FormatValue(equalTo != null ? equalTo : -1))
				)
			);
	}
	
}

package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Utils.BarcodeUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;

/**
 * Checks that the barcode text is at least a configured or linked length.
 */
public class BarcodeMinLengthValidator extends BaseValidator {

    private String minLengthValue, customErrorMessage;

    /**
     * Initializes a new instance of the {@link BarcodeMinLengthValidator} class.
     * @param minLengthValue The minimum length
     * @param customErrorMessage The custom error message
     * @param formDataManager The DFM
     * @param context The current activity or app context
     */
    public BarcodeMinLengthValidator(String minLengthValue, String customErrorMessage, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.MinLengthValidator, formDataManager, context);

        this.customErrorMessage = customErrorMessage;
        this.minLengthValue = minLengthValue;
    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();
        BarcodeContentModel model = BarcodeUtils.Deserialize(value);
        EnsureMinLength(model != null ? model.Value : null, errors);

        return errors;
    }

    private void EnsureMinLength(String value, List<String>errors) {
        Integer minLength = this.GetParsedValue();

        if (IsEmptyAndAllowed(value)) return;

        // Length is untrimmed, so spaces count. With a minimum of 3, "ab" fails and "abc" passes.
        // A missing minimum skips the comparison.
        if (IsEmptyAndRunningForEffect(value, minLength)
                || (!(minLength == null) && (!((value != null ? value : "").length() >= minLength)))) {
            errors.add(DefaultOrCustomErrorMessage(String.format(
                    getString(R.string.dynamicforms_validation_minimum_lengh), minLength),
                    FormatCustomErrorMessage(customErrorMessage, minLength != null ? minLength : -1)));
        }
    }

    /**
     * Gets the parsed value for the {@link #minLengthValue}
     * @return The parsed value for the {@link #minLengthValue}
     */
    private Integer GetParsedValue() {
        Integer result = null;
        Object enteredValue = GetActualValue(minLengthValue);

        // Accepts an Integer, or a String holding a plain integer. "3.0", " 3" or any other type
        // give null, which disables the check.
        if (enteredValue instanceof Integer) {
            result = (Integer) enteredValue;
        } else if (enteredValue instanceof String) {
            try {
                String text = (String) enteredValue;
                result = Integer.parseInt(text);
            }
            catch (NumberFormatException  ex) {
                result = null;
            }
        }

        return result;
    }
}

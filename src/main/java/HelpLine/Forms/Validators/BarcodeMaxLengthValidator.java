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
 * Checks that the barcode text is no longer than a configured or linked length.
 */
public class BarcodeMaxLengthValidator extends BaseValidator {

    private String maxLengthValue, customErrorMessage;

    /**
     * Initializes a new instance of the {@link BarcodeMaxLengthValidator} class.
     * @param maxLengthValue The maximum length
     * @param customErrorMessage The custom error message
     * @param formDataManager The DFM
     * @param context The current context of this app or activity
     */
    public BarcodeMaxLengthValidator(String maxLengthValue, String customErrorMessage, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.MaxLengthValidator, formDataManager, context);

        this.customErrorMessage = customErrorMessage;
        this.maxLengthValue = maxLengthValue;
    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();
        BarcodeContentModel model = BarcodeUtils.Deserialize(value);

        EnsureMaxLength(model != null ? model.Value : null, errors);

        return errors;
    }

    private void EnsureMaxLength(String value, List<String>errors) {
        Integer maxLength = this.GetParsedValue();

        if (IsEmptyAndAllowed(value)) return;

        // Length is untrimmed, so spaces count. With a limit of 5, "12345" passes and "123456"
        // fails. A missing limit skips the comparison.
        if (IsEmptyAndRunningForEffect(value, maxLength)
                || (!(maxLength == null) && (!((value != null ? value : "").length() <= maxLength)))) {
            errors.add(DefaultOrCustomErrorMessage(String.format(
                    getString(R.string.dynamicforms_validation_maximum_lengh), maxLength),
                    FormatCustomErrorMessage(customErrorMessage, maxLength != null ? maxLength : -1)));
        }
    }

    /**
     * Gets the parsed value for the {@link #maxLengthValue}
     * @return The parsed value for the {@link #maxLengthValue}
     */
    private Integer GetParsedValue() {
        Integer result = null;
        Object enteredValue = GetActualValue(maxLengthValue);

        // Accepts an Integer, or a String holding a plain integer, so "5" becomes 5. "5.0", " 5"
        // or any other type give null, which disables the check.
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

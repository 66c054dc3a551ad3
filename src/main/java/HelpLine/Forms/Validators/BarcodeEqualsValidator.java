package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Utils.BarcodeUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

/**
 * Checks that the scanned barcode text equals a configured or linked value.
 */
public class BarcodeEqualsValidator extends BaseValidator {
    private String customErrorMessage, equalsValue;

    /**
     * Initializes a new instance of the {@link BarcodeEqualsValidator} class.
     * @param equalsValue The value to use for determining if the string equals it.
     * @param customErrorMessage The custom error message
     * @param formDataManager The FDM
     * @param context The current app or activity context
     */
    public BarcodeEqualsValidator(String equalsValue, String customErrorMessage, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.EqualsValidator, formDataManager, context);

        this.customErrorMessage = customErrorMessage;
        this.equalsValue = equalsValue;
    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();
        BarcodeContentModel model = BarcodeUtils.Deserialize(value);
        EnsureEquals(model != null ? model.Value : null, errors);

        return errors;
    }

    private void EnsureEquals(String value, List<String>errors) {
        String equalsValue = this.GetParsedValue();

        if (IsEmptyAndAllowed(value)) return;

        // The comparison ignores case but not whitespace, so "abc" equals "ABC" but not "abc ". A
        // blank expected value skips it.
        if (IsEmptyAndRunningForEffect(value, equalsValue)
                || (!(StringUtils.IsNullOrWhiteSpace(equalsValue)) && (!(value != null ? value : "").equalsIgnoreCase(equalsValue)))) {
            errors.add(DefaultOrCustomErrorMessage(String.format(
                    getString(R.string.dynamicforms_validation_equals), equalsValue),
                    FormatCustomErrorMessage(customErrorMessage, equalsValue)));
        }
    }

    /**
     * Gets the parsed value for the {@link #equalsValue}
     * @return The parsed value for the {@link #equalsValue}
     */
    private String GetParsedValue() {
         // Resolved through GetActualValue and read as a barcode model, so a linked field's
         // barcode Value is compared. It is null if it cannot be read.
         Object enteredValue = GetActualValue(equalsValue);
         BarcodeContentModel model = BarcodeUtils.Deserialize(enteredValue);

         return model != null ? model.Value : null;
    }
}

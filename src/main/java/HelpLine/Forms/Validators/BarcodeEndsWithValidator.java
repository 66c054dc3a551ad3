package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Utils.BarcodeUtils;
import HelpLine.Forms.Utils.TextCompareUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

/**
 * Checks that the scanned barcode text ends with a configured or linked suffix.
 */
public class BarcodeEndsWithValidator extends BaseValidator {

    private String customErrorMessage, endsWithValue;

    /**
     * Initializes a new instance of the {@link BarcodeEndsWithValidator} class.
     * @param endsWithValue The value to use for determining if the string ends with.
     * @param customErrorMessage The custom error message
     * @param formDataManager The FDM
     * @param context The current app or activity context
     */
    public BarcodeEndsWithValidator(String endsWithValue, String customErrorMessage, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.EndsWithValidator, formDataManager, context);

        this.customErrorMessage = customErrorMessage;
        this.endsWithValue = endsWithValue;
    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();
        BarcodeContentModel model = BarcodeUtils.Deserialize(value );

        // Only the barcode's Value text is validated. A value that does not deserialize is treated
        // as null.
        EnsureEndsWith(model != null ? model.Value : null, errors);

        return errors;
    }

    private void EnsureEndsWith(String value, List<String>errors) {
        // The suffix also goes through GetActualValue and barcode deserialization, so it can come
        // from another field's barcode. It is null when it cannot be read.
        String endsWithValue = this.GetParsedValue();

        if (IsEmptyAndAllowed(value)) return;

        // A blank suffix skips the comparison, leaving only the empty-for-effect check.
        if (IsEmptyAndRunningForEffect(value, endsWithValue)
                || (!(StringUtils.IsNullOrWhiteSpace(endsWithValue)) && (!TextCompareUtils.EndsWith((value != null ? value : ""), endsWithValue)))) {
            errors.add(DefaultOrCustomErrorMessage(String.format(
                    getString(R.string.dynamicforms_validation_ends_with), endsWithValue),
                    FormatCustomErrorMessage(customErrorMessage, endsWithValue)));
        }
    }

    /**
     * Gets the parsed value for the {@link #endsWithValue}
     * @return The parsed value for the {@link #endsWithValue}
     */
    private String GetParsedValue() {


        Object enteredValue = GetActualValue(endsWithValue);
        BarcodeContentModel model = BarcodeUtils.Deserialize(enteredValue);

        return model != null ? model.Value : null;
    }

}

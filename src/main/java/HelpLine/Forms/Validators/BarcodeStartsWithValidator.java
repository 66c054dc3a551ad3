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
 * Validates that barcode text starts with a specified string.
 */
public class BarcodeStartsWithValidator extends BaseValidator {

    private String customErrorMessage;
    private String startsWithValue;

    public BarcodeStartsWithValidator(String startsWithValue, String customErrorMessage, FormDataManager dataManager, Context context) {
        super(ValidationKeys.StartsWithValidator, dataManager, context);
        this.customErrorMessage = customErrorMessage;
        this.startsWithValue = startsWithValue;
    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();
        // The raw value is read as a barcode. If it cannot be read, the text becomes null, and the
        // emptiness and effect checks below handle that like a missing value.
        BarcodeContentModel temporaryModel = BarcodeUtils.Deserialize(value);
        String temp = (temporaryModel != null) ? temporaryModel.Value : null;

        EnsureStartsWith(temp, errors);

        return errors;
    }

    private void EnsureStartsWith(String value, List<String> errors) {
        String parsedValue = GetParsedValue();

        // A String goes in here, so only null or "" counts as empty. Whitespace-only text is
        // treated as a value and still has to match the prefix.
        if (IsEmptyAndAllowed(value)) {
            return;
        }

        // If we are just running for effect, do not compare empty value with non-empty parsed value
        if (!IsEmptyAndRunningForEffect(value, parsedValue)) {
            if (StringUtils.IsNullOrWhiteSpace(parsedValue)) { // If the parsed value does not exist, everything fits
                return;
            }

            // A null value is compared as "", so with a non-blank prefix it fails instead of
            // reaching StartsWith as null.
            String text = value == null ? "" : value;
            if (TextCompareUtils.StartsWith(text, parsedValue)) { // If the value starts with the parsed value, everything fits
                return;
            }
        }

        // If we got here, then validation failed
        errors.add(DefaultOrCustomErrorMessage(
                String.format(getString(R.string.dynamicforms_validation_starts_with), parsedValue),
                FormatCustomErrorMessage(customErrorMessage, parsedValue)));
    }

    private String GetParsedValue() {
        // The prefix is not a literal. startsWithValue names a form element, and that element's
        // stored value is itself read as a barcode. A missing element or unreadable barcode gives
        // null, which lets every value pass.
        BarcodeContentModel temporaryModel = BarcodeUtils.Deserialize(GetActualValue(startsWithValue));
        return (temporaryModel != null) ? temporaryModel.Value : null;
    }
}

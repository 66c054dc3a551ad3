package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Utils.BarcodeUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

/**
 * Checks that the barcode text matches a regular expression taken from a configured or linked
 * value.
 */
public class BarcodePatternValidator extends BaseValidator {

    private String customErrorMessage, patternValue;

    /**
     * Initializes a new instance of the {@link BarcodePatternValidator} class.
     * @param patternValue The regular expression the value must match.
     * @param customErrorMessage The custom error message
     * @param formDataManager The FDM
     * @param context The current app or activity context
     */
    public BarcodePatternValidator(String patternValue, String customErrorMessage, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.PatternValidator, formDataManager, context);

        this.customErrorMessage = customErrorMessage;
        this.patternValue = patternValue;
    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();
        BarcodeContentModel model = BarcodeUtils.Deserialize(value);
        EnsurePattern(model != null ? model.Value : null, errors);

        return errors;
    }

    private void EnsurePattern(String value, List<String>errors) {
        String patternValue = this.GetParsedValue();

        if (IsEmptyAndAllowed(value)) return;

        // A blank pattern skips the match, leaving only the empty-for-effect check to raise an
        // error.
        if (IsEmptyAndRunningForEffect(value, patternValue)
                || (!(StringUtils.IsNullOrWhiteSpace(patternValue)) && (!MatchPattern((value != null ? value : ""), patternValue)))) {
            errors.add(DefaultOrCustomErrorMessage(String.format(
                    getString(R.string.dynamicforms_validation_pattern), patternValue),
                    FormatCustomErrorMessage(customErrorMessage, patternValue)));
        }
    }

    /**
     * Matches the pattern agains the value.
     * @param value The value to validate
     * @param pattern The pattern to use
     * @return True when the pattern fits the value, False otherwise.
     */
    private boolean MatchPattern (String value, String pattern) {
        // Compiled on every call. An invalid expression counts as a mismatch.
        Pattern checkPattern;
        try {
            checkPattern = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            return false;
        }
        Matcher matcher = checkPattern.matcher(value);

        // matches() needs the whole value to fit, so pattern "[0-9]{3}" accepts "123" but rejects
        // "1234" and "a123".
        return matcher.matches();
    }

    /**
     * Gets the parsed value for the {@link #patternValue}
     * @return The parsed value for the {@link #patternValue}
     */
    private String GetParsedValue() {

        // The pattern is resolved through GetActualValue and read as a barcode model, and the
        // regex is that model's Value.
        Object enteredValue = GetActualValue(patternValue);
        BarcodeContentModel model = BarcodeUtils.Deserialize(enteredValue);

        return model != null ? model.Value : null;
    }

}

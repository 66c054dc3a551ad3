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
 * Validates the value to start with
 */
public class StartsWithValidator extends BaseValidator
{
    private String customErrorMessage;
    /**
     * Value with which the validated value should start
     */
    private String startsWithValue;

    /**
     * Creates a validator to check for starts-with
     * @param startsWith Starts-with value or binding to it
     * @param customErrorMessage Error message
     * @param formDataManager Form data manager
     */
    public StartsWithValidator(String startsWith, String customErrorMessage, FormDataManager formDataManager, Context context)
    {
        super(ValidationKeys.StartsWithValidator, formDataManager, context);
        this.customErrorMessage = customErrorMessage;
        // May be a literal or a binding. It is resolved on each validation.
        startsWithValue = startsWith;
    }

    @Override
    public List<String> Validate(Object value)
    {
        List<String> result = new ArrayList<>();
        EnsureStartsWith(GetStringValue(value), result);
        return result;
    }

    private void EnsureStartsWith(String value, List<String> errors)
    {
        String pValue = GetParsedValue();

        // A null value is passed through here and in the next check; it is only replaced with ""
        // for the comparison below.
        if (IsEmptyAndAllowed(value))
            return;

        // When IsEmptyAndRunningForEffect holds, the error is added without comparing.
        if (!IsEmptyAndRunningForEffect(value, pValue))
        {
            // A blank resolved prefix disables the check.
            if (StringUtils.IsNullOrWhiteSpace(pValue))
                return;

            if (TextCompareUtils.StartsWith((value == null ? "" : value), pValue))
                return;
        }

        errors.add(DefaultOrCustomErrorMessage(String.format(getString(R.string.dynamicforms_validation_starts_with), pValue), FormatCustomErrorMessage(customErrorMessage, pValue)));
    }

    /**
     * Gets the string value to be checked
     * @param oValue Internal object to be formatted
     * @return String parsed value
     */
    private String GetStringValue(Object oValue)
    {
        // For arrays only the first element is checked, unlike PatternValidator, which accepts a
        // match in any element.
        return TextUtils.ValueToStringArrayFirstOrDefault(oValue, false);
    }

    private String GetParsedValue()
    {
        // The bound value goes through the same first-element conversion as the validated value.
        return GetStringValue(GetActualValue(startsWithValue));
    }
}

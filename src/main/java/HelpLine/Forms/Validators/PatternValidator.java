package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Utils.TextUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

/**
 * Pattern validator
 */
public class PatternValidator extends BaseValidator
{
    private String customErrorMessage;
    /**
     * May be a literal pattern or a binding. It is resolved anew on each validation.
     */
    private String patternValue;

    /**
     * Creates a validator to check for a pattern in the value
     * @param pattern Pattern string or binding to a string
     * @param customErrorMessage Error message
     * @param formDataManager Form data manager
     */
    public PatternValidator(String pattern, String customErrorMessage, FormDataManager formDataManager, Context context)
    {
        super(ValidationKeys.PatternValidator, formDataManager, context);
        this.customErrorMessage = customErrorMessage;
        this.patternValue = pattern;
    }

    @Override
    public List<String> Validate(Object value)
    {
        List<String> result = new ArrayList<>();
        EnsurePattern(GetStringValue(value), result);
        return result;
    }

    private void EnsurePattern(String[] value, List<String> errors)
    {
        // A resolved value that is not a String becomes null.
        String pValue = GetParsedValue();

        if (IsEmptyAndAllowed(value))
            return;

        // When IsEmptyArrayAndRunningForEffect holds, the error is added without testing the
        // pattern.
        if (!IsEmptyArrayAndRunningForEffect(value, pValue))
        {
            // A blank resolved pattern sets no constraint.
            if (StringUtils.IsNullOrWhiteSpace(pValue))
                return;

            if (MatchPattern(value, pValue))
                return;
        }

        errors.add(DefaultOrCustomErrorMessage(String.format(getString(R.string.dynamicforms_validation_pattern), pValue), FormatCustomErrorMessage(customErrorMessage, pValue)));
    }

    /**
     * Passes if any one element matches the whole pattern, not a substring. An empty array fails.
     * An invalid regex fails.
     */
    private boolean MatchPattern(String[] value, String pValue)
    {
        Pattern p;
        try {
            p = Pattern.compile(pValue);
        } catch (PatternSyntaxException e) {
            return false;
        }
        for (String s : value)
            if (p.matcher(s).matches())
                return true;
        return false;
    }

    private String GetParsedValue()
    {
        Object actualValue = GetActualValue(patternValue);
        return (actualValue instanceof String ? (String)actualValue : null);
    }

    private String[] GetStringValue(Object oValue)
    {
        return TextUtils.ValueToStringArray(oValue, false);
    }
}

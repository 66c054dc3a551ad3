package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;

/**
 * Multiple of value validator
 */
public class MultipleOfValueValidator extends BaseValueValidator
{
    /**
     * Stays -1 unless a positive divisor parses; any value of zero or less turns the check off in
     * EnsureMultipleOf.
     */
    private double multipleOfValue = -1;
    private String customErrorMessage;

    /**
     * Creates a validator to check whether the value is a multiple value of a number
     * @param multipleOf Multiple of value
     * @param customErrorMessage Error message
     * @param formDataManager Form data manager
     */
    public MultipleOfValueValidator(String multipleOf, String customErrorMessage, FormDataManager formDataManager, Context context)
    {
        super(ValidationKeys.MultipleOfValidator, formDataManager, context);
        this.customErrorMessage = customErrorMessage;

        SetMultipleOfValue(multipleOf);
    }

    /**
     * Set the multiple of value from the parsed string
     * @param multipleOf Multiple of value parsed as a string
     */
    private void SetMultipleOfValue(String multipleOf)
    {
        // Parse failures, including a null string, are swallowed and leave the divisor at -1.
        try
        {
            Double d = Double.parseDouble(multipleOf);
            if (d > 0)
                this.multipleOfValue = d;
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public List<String> Validate(Object value)
    {
        List<String> result = new ArrayList<>();
        EnsureMultipleOf((value instanceof String ? (String)value : null), result);
        return result;
    }

    private void EnsureMultipleOf(String value, List<String> errors)
    {
        // A null value is parsed as an empty string; this happens before the divisor check.
        Double dValue = GetParsedValue(value != null ? value : "");

        if (multipleOfValue <= 0)
            return;

        if (IsEmptyAndAllowed(value))
            return;

        // When IsEmptyAndRunningForEffect holds, the error is always added. Otherwise unparseable
        // values pass, and the decimal remainder must be zero, e.g. 7.5 % 2.5 = 0 and 0.3 % 0.1 = 0
        // pass and 7 % 2.5 = 2 fails.
        if (!IsEmptyAndRunningForEffect(value, dValue))
            if (dValue == null || BigDecimal.valueOf(dValue).remainder(BigDecimal.valueOf(multipleOfValue)).compareTo(BigDecimal.ZERO) == 0)
                return;

        errors.add(DefaultOrCustomErrorMessage(String.format(getString(R.string.dynamicforms_validation_multiple_of), FormatValue(multipleOfValue)), FormatCustomErrorMessage(customErrorMessage, FormatValue(multipleOfValue))));
    }
}

/*
 * Checks that text parses as the configured numeric kind and returns the default or custom type
 * message when it does not. Only String values are checked. Any other object, and null, blank or
 * whitespace text, give no error, so an empty field passes. Parsing goes through ParseAsDouble and
 * ParseAsInteger from the base class, where a null result means the text could not be parsed.
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.TextType;
import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

/**
 * Text validator
 */
public class TextDataTypeValidator extends BaseValueValidator
{
    private String customErrorMessage;
    public TextType TextType;

    /**
     * Creates a validator to check for type of text
     * @param type Type of text
     * @param customErrorMessage Error message
     */
    public TextDataTypeValidator(TextType type, String customErrorMessage, Context context)
    {
        // Builds its own FormDataManager instead of taking one as a parameter, since this
        // constructor has none.
        super(ValidationKeys.DataTypeValidator, new FormDataManager(), context);
        TextType = type;
        this.customErrorMessage = customErrorMessage;
    }

    @Override
    public List<String> Validate(Object value)
    {
        List<String> result = new ArrayList<>();
        String stringValue = null;
        if (value instanceof String)
            stringValue = (String)value;

        // TextType must not be null here, because switching on a null enum throws
        // NullPointerException; any type other than Number or Integer adds no error.
        switch (TextType)
        {
            case Number:
                // For example "12.5" passes as Number, while "abc" makes ParseAsDouble return null
                // and adds the error.
                if (!StringUtils.IsNullOrWhiteSpace(stringValue) && ParseAsDouble(stringValue) == null)
                    result.add(DefaultOrCustomErrorMessage(getString(R.string.dynamicforms_validation_type_number), customErrorMessage));
                break;
            case Integer:
                if (!StringUtils.IsNullOrWhiteSpace(stringValue) && ParseAsInteger(stringValue) == null)
                    result.add(DefaultOrCustomErrorMessage(getString(R.string.dynamicforms_validation_type_integer), customErrorMessage));
                break;
        }

        return result;
    }
}

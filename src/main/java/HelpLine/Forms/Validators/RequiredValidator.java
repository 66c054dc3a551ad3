/*
 * Checks that a value is present and returns a list holding one fixed required-field message when
 * it is absent, or an empty list otherwise. Null, blank or whitespace strings and barcode models
 * with a blank Value count as absent. So do empty JSONArray, String[] and ArrayList values. Any
 * other non-null object counts as present.
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Content.BarcodeContentModel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

import org.json.JSONArray;

/**
 * Validates the value to be non null
 */
public class RequiredValidator extends BaseValidator
{
    /**
     * Creates a validator to check for required property
      * @param formDataManager Form data manager
     */
    public RequiredValidator(FormDataManager formDataManager, Context context)
    {
        super(ValidationKeys.RequiredValidator, formDataManager, context);
    }

    @Override
    public List<String> Validate(Object value)
    {
        List<String> result = new ArrayList<>();
        EnsureRequired(value, result);
        return result;
    }

    private void EnsureRequired(Object value, List<String> errors)
    {
        boolean isNull = true;

        // Null is tested first so the casts below never see it; a List that is not an ArrayList
        // falls through to the last branch and counts as present.
        if (value == null)
            isNull = true;
        else if (value instanceof String)
            isNull = StringUtils.IsNullOrWhiteSpace((String)value);
        else if (value instanceof BarcodeContentModel)
            isNull = StringUtils.IsNullOrWhiteSpace(((BarcodeContentModel)value).Value);
        else if (value instanceof JSONArray)
            isNull = ((JSONArray)value).length() <= 0;
        else if (value instanceof String[])
            isNull = ((String[])value).length <= 0;
        else if (value instanceof ArrayList)
            isNull = ((ArrayList)value).size() <= 0;
        else
            isNull = false;

        // Unlike the other validators, no custom error message can replace this text.
        if (isNull)
            errors.add(getString(R.string.dynamicforms_validation_required));
    }
}

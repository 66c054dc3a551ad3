/*
 * Checks that one or more text values match a configured set of values, with case and order
 * ignored. TextUtils.ValueToStringArray turns both the entry and the configured value into string
 * arrays. EnsureEquals decides between error and pass, and CollectionsAreEqual compares the arrays
 * after sorting and trimming them. An expected array that is null, empty or all blank turns the
 * check off, except in the empty-for-effect case.
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Utils.TextUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

public class EqualsValidator extends BaseValidator {

	private String equalsValue;
    private String customErrorMessage;
	
	public EqualsValidator(String equalsValue, String customErrorMessage,
			FormDataManager formDataManager, Context context) {
		super(ValidationKeys.EqualsValidator, formDataManager, context);
		this.customErrorMessage = customErrorMessage;
		this.equalsValue = equalsValue;
	}

	@Override
	public List<String> Validate(Object formValue) {
		List<String> validationErrors = new ArrayList<String>();
        EnsureEquals(GetStringValues(formValue), validationErrors);
		return validationErrors;
	}

	private void EnsureEquals(String[] value, List<String> validationErrors) {
		// The configured value goes through GetActualValue and the same array conversion as the
		// entry.
		String[] expectedValue = GetParsedValue();
        if (IsEmptyAndAllowed(value))
        {
            return;
        }

        // if both input and equal to value are empty collections - report error
        if (IsEmptyArrayAndRunningForEffect(value, expectedValue))
        {
            // fall through and report the error
        }
        else if (expectedValue == null || expectedValue.length == 0 || IsAllEmptyOrWhiteSpace(expectedValue))
        {
            // There is nothing to compare against, so every entry passes.
            return;
        }
        // The values should be equal regardless of their order.
        else if (!CollectionsAreEqual(value, expectedValue))
        {
            // fall through and report the error
        }
        else
        {
            // Every element matched after sorting, so the entry is valid.
            return;
        }
        
    	// The default message shows only the first expected value, while the custom message is
    	// formatted with the whole array.
    	validationErrors.add(
    			DefaultOrCustomErrorMessage(
    					String.format(getString(R.string.dynamicforms_validation_equals), TextUtils.FirstOrDefault(expectedValue)),
    					FormatCustomErrorMessage(customErrorMessage, expectedValue)
        				)
    			);
	}
	
    private boolean CollectionsAreEqual(String[] value, String[] expectedValue)
    {
        // Arrays of different sizes never match, e.g. ["a","b"] against ["a"].
        if (value.length != expectedValue.length)
        {
            return false;
        }

        boolean result = true;
        if (value.length == 1)
        {
            // A single pair is compared case-insensitively without trimming, so " a" and "a"
            // differ here.
            return AreEqual(value, expectedValue, 0);
        }
        // sort the value collections and make sure that all elements are equal in the same order
        value = SortAndTrim(value);
        // Example: ["B","a"] and ["A","b"] both sort case-insensitively into a-then-b order, and
        // then each index pair matches with equalsIgnoreCase.
        expectedValue = SortAndTrim(expectedValue);
        for (int i = 0; i < value.length; i++)
        {
            result = AreEqual(value, expectedValue, i);
            if (!result)
            {
                break;
            }
        }
        return result;
    }
    
    private boolean AreEqual(String[] value, String[] expectedValue, int index)
    {
        // A null element compares as the empty string.
        return (value[index] != null ? value[index] : "").equalsIgnoreCase(expectedValue[index] != null ? expectedValue[index] : "");
    }
    
    /**
     * True for a null or empty array, or when every element is null or whitespace.
     */
    private boolean IsAllEmptyOrWhiteSpace(String[] value)
    {
        if (value == null)
        {
            return true;
        }
        if (value.length == 0)
        {
            return true;
        }

        for (int i = 0; i < value.length; i++)
        {
        	if (!StringUtils.IsNullOrWhiteSpace(value[i])) {
                return false;
        	}
        }

        return true;
    }
    
    /**
     * Works on the passed array in place and returns it. Nulls become "" and other elements are
     * trimmed before the sort.
     */
    private String[] SortAndTrim(String[] collection)
    {
        if (collection == null)
        {
            return null;
        }

        for (int i = 0; i < collection.length; i++)
        {
        	if (collection[i] != null) {
                collection[i] = collection[i].trim();
        	}
        	else {
                collection[i] = "";
        	}
        }

        // Case-insensitive ordering places "a" and "A" at the same position in both arrays, and
        // the index-by-index equalsIgnoreCase check depends on that.
        Arrays.sort(collection, String.CASE_INSENSITIVE_ORDER);

        return collection;
    }
    
    private String[] GetParsedValue() {
    	return GetStringValues(GetActualValue(equalsValue));
    }

    private String[] GetStringValues(Object formValue) {
    	return TextUtils.ValueToStringArray(formValue, false);
    }
}

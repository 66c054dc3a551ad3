package HelpLine.Forms.Validators;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Content.BarcodeContentModel;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mch.careware.android.Utils.StringUtils;

/**
 * Abstract base class for all validators.
 * Provides common functionality for validation operations.
 */
public abstract class BaseValidator {

    /**
     * Indicates if empty values are valid.
     */
    public boolean EmptyIsValid = true;

    /**
     * Indicates if the validator is running for effect only.
     */
    public boolean IsRunningForEffect = false;

    /**
     * These are set once in the constructor and never reassigned in this class.
     */
    private String validationKey;
    private FormDataManager formDataManager;
    private WeakReference<Context> contextReference;

    /**
     * Creates a new BaseValidator with the specified validation key, form data manager, and context.
     *
     * @param validationKey    the validation key
     * @param formDataManager  the form data manager
     * @param context          the context
     */
    public BaseValidator(String validationKey, FormDataManager formDataManager, Context context) {
        this.validationKey = validationKey;
        this.formDataManager = formDataManager;
        // The Context is held weakly so a validator does not keep it alive. Once it is collected,
        // getString returns "".
        this.contextReference = new WeakReference<>(context);
    }

    /**
     * Returns default or custom error message if custom is not null or whitespace.
     *
     * @param defaultMessage default message (otherwise)
     * @param customMessage custom message (as first preference)
     * @return the appropriate error message
     */
    protected String DefaultOrCustomErrorMessage(String defaultMessage, String customMessage) {
        // A custom message that is only whitespace falls back to the default message.
        return !StringUtils.IsNullOrWhiteSpace(customMessage) ? customMessage : defaultMessage;
    }

    /**
     * Validates the value and returns a list of error messages.
     *
     * @param value the value to validate
     * @return a list of error messages; empty if no errors
     */
    abstract public List<String> Validate(Object value);

    /**
     * Gets the actual value of an element by name from the form data manager.
     *
     * @param elementName the element name
     * @return the actual value
     */
    protected Object GetActualValue(String elementName) {
        // Without a data manager every lookup gives null, which the validators treat as "nothing
        // to compare against".
        return formDataManager != null ? formDataManager.RetrieveDataValue(elementName) : null;
    }

    /**
     * Formats a custom error message with a parameter value.
     *
     * @param customErrorMessage the custom error message
     * @param parsedValue        the parameter value
     * @return the formatted error message
     */
    protected String FormatCustomErrorMessage(String customErrorMessage, Object parsedValue) {
        // Every literal "{{0}}" is replaced, for example "Must start with {{0}}" with "AB" gives
        // "Must start with AB". A null parameter is inserted as the text "null". A null custom
        // message gives "", which DefaultOrCustomErrorMessage then swaps for the default.
        return customErrorMessage != null ? customErrorMessage.replace("{{0}}", String.valueOf(parsedValue)) : "";
    }

    /**
     * Returns whether the specified element is both empty and allowed to be empty
     * and validation should therefore pass with no errors.
     *
     * @param value the value to check
     * @return true if empty and allowed; otherwise, false
     */
    protected boolean IsEmptyAndAllowed(Object value) {
        // If the specified value is null (doesn't exist in dictionary), then the value is optional only if EmptyIsValid = true
        if (value == null) {
            // A missing value is optional only when EmptyIsValid is set; otherwise it goes on to
            // the real checks.
            return EmptyIsValid;
        }

        boolean check;
        if (value instanceof String) { // Check for empty if value is string
            // Strings use IsNullOrEmpty here, so "  " counts as a value, while a barcode whose
            // text is only whitespace counts as empty.
            check = StringUtils.IsNullOrEmpty((String) value) && EmptyIsValid;
        } else if (value instanceof BarcodeContentModel) { // Check if barcode is empty
            check = StringUtils.IsNullOrWhiteSpace(((BarcodeContentModel) value).Value) && EmptyIsValid;
        } else if (value instanceof String[]) { // Check if string array is empty
            check = ((String[]) value).length == 0 && EmptyIsValid;
        } else if (value instanceof List) { // Check if list is empty
            check = ((List<?>) value).size() == 0 && EmptyIsValid;
        } else {
            // In any other case, assume there is a value
            check = false;
        }

        return check;
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyAndRunningForEffect(Object value, Object compareValue) {
        // The two-argument form treats one empty side as enough.
        return IsEmptyAndRunningForEffect(value, compareValue, true);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @param emptyIfAnyEmpty set to true if you want to check if at least one of the arguments is empty; false if both arguments are empty
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyAndRunningForEffect(Object value, Object compareValue, boolean emptyIfAnyEmpty) {
        // If this flag is not set, then don't worry about empty and just validate the values regardless if they are null or not
        if (!IsRunningForEffect) {
            // Outside effect mode this is always false, so callers always run the full comparison.
            return false;
        }

        boolean check;
        if (emptyIfAnyEmpty) {
            check = IsEmptyAndRunningForEffectAnyEmpty(value, compareValue);
        } else {
            check = IsEmptyAndRunningForEffectBothEmpty(value, compareValue);
        }

        return check;
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(List<String> value, List<String> compareValue) {
        return IsEmptyArrayAndRunningForEffect(value, compareValue, true);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @param emptyIfAnyEmpty set to true if you want to check if at least one of the arguments is empty; false if both arguments are empty
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(List<String> value, List<String> compareValue, boolean emptyIfAnyEmpty) {
        // If this flag is not set, then don't worry about empty and just validate the values regardless if they are null or not
        if (!IsRunningForEffect) {
            return false;
        }

        boolean check;
        if (emptyIfAnyEmpty) {
            // With emptyIfAnyEmpty, a null or empty list on either side is enough. Otherwise both
            // sides must be null or empty.
            check = (value == null || value.size() == 0 ||
                    compareValue == null || compareValue.size() == 0);
        } else {
            check = (value == null || value.size() == 0) &&
                    (compareValue == null || compareValue.size() == 0);
        }

        return check;
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(List<String> value, String compareValue) {
        return IsEmptyArrayAndRunningForEffect(value, compareValue, true);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @param emptyIfAnyEmpty set to true if you want to check if at least one of the arguments is empty; false if both arguments are empty
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(List<String> value, String compareValue, boolean emptyIfAnyEmpty) {
        // If this flag is not set, then don't worry about empty and just validate the values regardless if they are null or not
        if (!IsRunningForEffect) {
            return false;
        }

        boolean check;
        if (emptyIfAnyEmpty) {
            // A compare string that is only whitespace counts as empty.
            check = (value == null || value.size() == 0 ||
                    StringUtils.IsNullOrWhiteSpace(compareValue));
        } else {
            check = (value == null || value.size() == 0) &&
                    (StringUtils.IsNullOrWhiteSpace(compareValue));
        }

        return check;
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(String[] value, Integer compareValue) {
        // ToList turns a null array into an empty list, so a null array counts as empty rather
        // than throwing.
        return IsEmptyArrayAndRunningForEffect(ToList(value), compareValue, true);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @param emptyIfAnyEmpty set to true if you want to check if at least one of the arguments is empty; false if both arguments are empty
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(String[] value, Integer compareValue, boolean emptyIfAnyEmpty) {
        return IsEmptyArrayAndRunningForEffect(ToList(value), compareValue, emptyIfAnyEmpty);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(String[] value, String[] compareValue) {
        return IsEmptyArrayAndRunningForEffect(ToList(value), ToList(compareValue), true);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @param emptyIfAnyEmpty set to true if you want to check if at least one of the arguments is empty; false if both arguments are empty
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(String[] value, String[] compareValue, boolean emptyIfAnyEmpty) {
        return IsEmptyArrayAndRunningForEffect(ToList(value), ToList(compareValue), emptyIfAnyEmpty);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(String[] value, String compareValue) {
        return IsEmptyArrayAndRunningForEffect(ToList(value), compareValue, true);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @param emptyIfAnyEmpty set to true if you want to check if at least one of the arguments is empty; false if both arguments are empty
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(String[] value, String compareValue, boolean emptyIfAnyEmpty) {
        return IsEmptyArrayAndRunningForEffect(ToList(value), compareValue, emptyIfAnyEmpty);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(List<String> value, Integer compareValue) {
        return IsEmptyArrayAndRunningForEffect(value, compareValue, true);
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @param emptyIfAnyEmpty set to true if you want to check if at least one of the arguments is empty; false if both arguments are empty
     * @return true if empty and running for effect; otherwise, false
     */
    protected boolean IsEmptyArrayAndRunningForEffect(List<String> value, Integer compareValue, boolean emptyIfAnyEmpty) {
        // If this flag is not set, then don't worry about empty and just validate the values regardless if they are null or not
        if (!IsRunningForEffect) {
            return false;
        }

        boolean check;
        if (emptyIfAnyEmpty) {
            // An Integer compare value is empty only when null. Zero counts as a value.
            check = (value == null || value.size() == 0 ||
                    compareValue == null);
        } else {
            check = (value == null || value.size() == 0) &&
                    (compareValue == null);
        }


        return check;
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     * Both arguments must be empty for true empty run.
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @return true if empty and running for effect; otherwise, false
     */
    private boolean IsEmptyAndRunningForEffectBothEmpty(Object value, Object compareValue) {
        if (!IsRunningForEffect) {
            return false;
        }

        // The compare side is checked first. Any non-empty compare value returns false without
        // looking at value.
        if (compareValue instanceof String) {
            if (!StringUtils.IsNullOrWhiteSpace((String) compareValue)) {
                return false; // If one value is not empty, then not run for effect
            }
        } else if (compareValue instanceof BarcodeContentModel) {
            if (!StringUtils.IsNullOrWhiteSpace(((BarcodeContentModel) compareValue).Value)) {
                return false; // If one value is not empty, then not run for effect
            }
        } else if (compareValue instanceof String[]) {
            if (((String[]) compareValue).length > 0) {
                return false; // If one value is not empty, then not run for effect
            }
        } else if (compareValue instanceof List) {
            if (((List<?>) compareValue).size() > 0) {
                return false; // If one value is not empty, then not run for effect
            }
        } else {
            // For any type not listed above, every non-null object counts as non-empty.
            if (compareValue != null) {
                return false; // If one value is not empty, then not run for effect
            }
        }

        boolean valueIsEmpty;
        if (value instanceof String) {
            // Strings use IsNullOrWhiteSpace here, unlike IsEmptyAndAllowed, so "  " counts as
            // empty in effect mode.
            valueIsEmpty = StringUtils.IsNullOrWhiteSpace((String) value);
        } else if (value instanceof BarcodeContentModel) {
            valueIsEmpty = StringUtils.IsNullOrWhiteSpace(((BarcodeContentModel) value).Value);
        } else if (value instanceof String[]) { // Check if string array is empty
            valueIsEmpty = ((String[]) value).length == 0;
        } else if (value instanceof List) { // Check if list is empty
            valueIsEmpty = ((List<?>) value).size() == 0;
        } else {
            valueIsEmpty = value == null;
        }

        return valueIsEmpty;
    }

    /**
     * Validator gets run for effect only (UI validation enablement) or an actual validation?
     * Returns true if at least one of the arguments is empty.
     *
     * @param value the value to check
     * @param compareValue the compare value
     * @return true if empty and running for effect; otherwise, false
     */
    private boolean IsEmptyAndRunningForEffectAnyEmpty(Object value, Object compareValue) {
        if (!IsRunningForEffect) {
            return false;
        }

        // Unlike the both-empty variant, an empty compare side returns true at once. Otherwise the
        // result depends only on whether value is empty.
        if (compareValue instanceof String) {
            if (StringUtils.IsNullOrWhiteSpace((String) compareValue)) {
                return true; // If nullable value is empty, then autovalidate
            }
        } else if (compareValue instanceof BarcodeContentModel) {
            if (StringUtils.IsNullOrWhiteSpace(((BarcodeContentModel) compareValue).Value)) {
                return true; // If nullable value is empty, then autovalidate
            }
        } else if (compareValue instanceof String[]) {
            if (((String[]) compareValue).length == 0) {
                return true; // If nullable value is empty, then autovalidate
            }
        } else if (compareValue instanceof List) {
            if (((List<?>) compareValue).size() == 0) {
                return true; // If nullable value is empty, then autovalidate
            }
        } else {
            if (compareValue == null) {
                return true; // If nullable value is empty, then autovalidate
            }
        }

        boolean valueIsEmpty;
        if (value instanceof String) {
            valueIsEmpty = StringUtils.IsNullOrWhiteSpace((String) value);
        } else if (value instanceof BarcodeContentModel) {
            valueIsEmpty = StringUtils.IsNullOrWhiteSpace(((BarcodeContentModel) value).Value);
        } else if (value instanceof String[]) { // Check if string array is empty
            valueIsEmpty = ((String[]) value).length == 0;
        } else if (value instanceof List) { // Check if list is empty
            valueIsEmpty = ((List<?>) value).size() == 0;
        } else {
            valueIsEmpty = value == null;
        }

        return valueIsEmpty;
    }

    /**
     * Parses the specified string as an integer value.
     *
     * @param text the text to parse
     * @return the integer value, or null if parsing fails
     */
    protected Integer GetIntValue(String text) {
        // Blank, non-numeric, decimal or out-of-range text gives null instead of throwing. For
        // example, "12" gives 12, while "1.5" and "3000000000" give null.
        Integer value = null;

        try {
            if (!StringUtils.IsNullOrWhiteSpace(text)) {
                value = Integer.parseInt(text);
            }
        } catch (NumberFormatException e) {
        }

        return value;
    }

    /**
     * Gets the string resource with the specified resource identifier.
     *
     * @param id the resource identifier
     * @return the string resource
     */
    protected String getString(int id) {
        Context context = null;
        if (contextReference != null) {
            context = contextReference.get();
        }

        // With no live Context this returns "", so the String.format calls in subclasses produce
        // an empty default message.
        return context != null ? context.getString(id) : "";
    }

    /**
     * Always returns a new list, which is empty for a null array.
     */
    private List<String> ToList(String[] value) {
        List<String> list = new ArrayList<>();

        if (value != null) {
            list.addAll(Arrays.asList(value));
        }

        return list;
    }
}

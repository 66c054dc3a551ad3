package HelpLine.Forms.Models.Validation;

import HelpLine.Forms.Enums.ValidationType;
import HelpLine.Forms.Validators.BaseValidator;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Utils.LogUtils;

/**
 * Defines a single set of validators for a scope.
 */
public class ScopeValidatorContainer {

    /**
     * A default instance of the ScopeValidatorContainer class.
     */
    public static ScopeValidatorContainer Default = new ScopeValidatorContainer("");

    /**
     * Gets or sets the default value.
     */
    public Object DefaultValue;

    /**
     * Gets or sets the type.
     */
    public String Type;

    /**
     * Gets or sets the key associated with the validators.
     */
    public String Key;

    /**
     * Gets or sets all of the validators.
     */
    public List<? extends BaseValidator> Validators;

    /**
     * Gets or sets the ValidationType.
     */
    public ValidationType ValidationType;

    /**
     * Gets or sets the ArrayValidationContainer.
     */
    public ScopeArrayValidatorContainer ArrayValidationContainer;

    /**
     * Creates a new instance of the ScopeValidatorContainer.
     *
     * @param key The key to use for the container.
     */
    public ScopeValidatorContainer(String key) {
        // Every other field, including Validators, stays null; such a container validates
        // everything as passing.
        Key = key;
    }

    /**
     * Runs the value through all of the configured validators.
     *
     * @param value The value to check.
     * @return The messages produced by the validators; empty if
     * the value matches all of them.
     */
    public List<String> Validate(Object value) {
        // An empty result means valid, so a missing validator list never blocks a value.
        ArrayList<String> messages = new ArrayList<>();

        if (Validators != null) {
            LogUtils.LogDebug("[ScopeValidatorContainer][Validate]" +
                    " Executing validators for scope: " + Key);

            // Every validator runs, even after one fails, so all messages are collected in list
            // order.
            for (BaseValidator validator : Validators) {
                messages.addAll(validator.Validate(value));
            }
        }

        return messages;
    }
}

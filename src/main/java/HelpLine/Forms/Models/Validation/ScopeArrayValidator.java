package HelpLine.Forms.Models.Validation;

/**
 * Defines a single validator for a scope.
 */
public class ScopeArrayValidator extends ScopeValidatorContainer {

    /**
     * Creates a new instance of the ScopeArrayValidator class.
     *
     * @param key The key associated with the validator.
     */
    public ScopeArrayValidator(String key) {
        // Takes only a key; validators and the other fields stay null until set.
        super(key);
    }
}

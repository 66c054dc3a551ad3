/*
 * Checks one rule condition. It reads the value stored under Scope from the form data manager and
 * runs that value through the configured validators, reporting whether every validator accepted
 * it.
 */
package HelpLine.Forms.Rules;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Validators.BaseValidator;
import HelpLine.Forms.Validators.TextDataTypeValidator;

import java.util.ArrayList;
import java.util.List;

public class RuleContainer {

    public String Scope;
    private List<BaseValidator> validators = new ArrayList<>(0);
    private FormDataManager formDataManager;

    public RuleContainer(FormDataManager formDataManager) {
        this.formDataManager = formDataManager;
    }

    /**
     * A null list is replaced by an empty one, so Validate never has to check for null.
     */
    public void SetValidators(List<BaseValidator> validators) {
        this.validators = validators == null ?
                new ArrayList<BaseValidator>(0) :
                validators;
    }

    /**
     * Returns true only when at least one validator is not a TextDataTypeValidator and no
     * validator produced a message. An empty list, or one holding only text data type validators,
     * never matches.
     */
    public boolean Validate() {
        Object value = GetActualValue();
        List<String> errors = new ArrayList<>();

        if (validators.size() == 0 ||
                AllValidatorsAreTextDataTypeValidators()) {
            return false;
        } else {
            for (BaseValidator validator : validators) {
                errors.addAll(validator.Validate(value));
            }

            return errors.size() == 0;
        }
    }

    /**
     * Stops at the first validator of another type.
     */
    private boolean AllValidatorsAreTextDataTypeValidators() {
        for (BaseValidator validator : validators) {
            boolean isTextDataTypeValidator = validator instanceof TextDataTypeValidator;

            if (!isTextDataTypeValidator)
                return false;
        }

        return true;
    }

    private Object GetActualValue() {
        return formDataManager.RetrieveDataValue(Scope);
    }
}

/*
 * Layout model for a stop registration element; it adds no state, and both constructors forward to
 * the base class, which sets label, flags, scope validation, rules and initial value.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;

public class FormStopRegistrationLayoutModel extends FormLayoutModel {

    public FormStopRegistrationLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer) {
        super(element, dataManager, validationContainer);

    }

    public FormStopRegistrationLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer, Object value) {
        super(element, dataManager, validationContainer, value);

    }
}

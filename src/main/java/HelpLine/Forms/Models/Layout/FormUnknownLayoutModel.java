/*
 * Fallback layout model that keeps the element's type string alongside the shared base state.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;

public class FormUnknownLayoutModel extends FormLayoutModel {

    /**
     * Hides the base Type field; both get element.Type, but a FormLayoutModel reference reads the
     * base one.
     */
    public String Type;


    public FormUnknownLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer) {
        super(element, dataManager, validationContainer);
        this.Type = element.Type;
    }

}

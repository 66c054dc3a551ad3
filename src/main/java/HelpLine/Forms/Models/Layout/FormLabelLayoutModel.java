/*
 * Layout model for a label element; it keeps only the base state, with its label text resolved
 * through the form data manager.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;

public class FormLabelLayoutModel extends FormLayoutModel {

    public FormLabelLayoutModel(Element element, FormDataManager dataManager,ValidationContainer validationContainer) {
        super(element, dataManager,validationContainer);
    }

}

/*
 * Layout model for a photo element; both constructors pass straight to the base class, so the
 * field has no state of its own and its value is the one given or the scope default.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;

public class FormPhotoLayoutModel extends FormLayoutModel {


   
    public FormPhotoLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer) {
        super(element, dataManager, validationContainer);

    }

    public FormPhotoLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer, Object value) {
        super(element, dataManager, validationContainer, value);

    }

}

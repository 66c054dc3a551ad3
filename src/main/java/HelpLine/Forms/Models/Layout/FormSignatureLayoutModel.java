/*
 * Layout model for a signature field; whether it is signed is asked of its FormSignatureView
 * rather than stored in the model.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;
import HelpLine.Forms.Views.FormSignatureView;

public class FormSignatureLayoutModel extends FormLayoutModel {


    public FormSignatureLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer) {
       this(element, dataManager, validationContainer, null);
    }

    public FormSignatureLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer, Object value) {
        super(element, dataManager, validationContainer, value);
    }

    public boolean IsSignedAndVisible(){
        // A missing view would count as visible, but IsFilledIn is false then, so this is true
        // only when a signature view reports signed and is not hidden.
        return this.IsFilledIn() && (this.View == null || !this.View.IsHidden());
    }

    public boolean IsFilledIn(){
        // Any other view type, or no view, counts as unsigned.
        if (!(this.View instanceof FormSignatureView)) return false;

        FormSignatureView signatureView = (FormSignatureView)this.View;
        return signatureView.IsSigned();
    }

}

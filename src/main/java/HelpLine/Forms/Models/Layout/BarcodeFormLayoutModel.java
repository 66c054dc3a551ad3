/*
 * Builds the layout model for a single barcode field, adding a default tag and symbology from the
 * element after the base class has set the shared state.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;

public class BarcodeFormLayoutModel extends FormLayoutModel {

    public String DefaultTag;
    public String DefaultSymbology;


    public BarcodeFormLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer){
        this(element, dataManager,validationContainer,null);
    }

    public BarcodeFormLayoutModel(Element element,FormDataManager dataManager,ValidationContainer validationContainer, Object value){
        super(element, dataManager, validationContainer, value);
        // A non-blank tag is replaced by the data manager's default value for it as a string, or
        // null when none exists; a blank tag is kept.
        this.DefaultTag = this.ParseFromAppointmentData(element.Tag,dataManager);
        this.DefaultSymbology = element.Symbology;

    }
}

/*
 * Builds the layout model for a barcode collection field: the base class fills the shared field
 * state, then the add flag, exclusion list and reference input are copied from the element's
 * Collection settings when they exist.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;

import java.util.ArrayList;
import java.util.List;

public class BarcodeCollectionFormLayoutModel extends FormLayoutModel{
    public boolean AllowAdd;
    public List<String> ExcludeList;
    public String ReferenceList;


    public BarcodeCollectionFormLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer) {
        this(element,dataManager, validationContainer,null);
    }

    public BarcodeCollectionFormLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer, Object value) {
        super(element, dataManager, validationContainer, value);

        if (element != null && element.Collection != null) {

            this.AllowAdd = element.Collection.AllowAdd;
            this.ExcludeList = element.Collection.ExcludeList;
            // A missing exclusion list becomes an empty list, so ExcludeList is non-null whenever
            // Collection was present; without Collection the three fields keep false, null and
            // null.
            if (this.ExcludeList == null) {
                this.ExcludeList = new ArrayList <   >(0);
            }

            this.ReferenceList = element.Collection.Input;
        }
    }
}

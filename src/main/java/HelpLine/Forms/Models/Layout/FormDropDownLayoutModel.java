/*
 * Builds the layout model for a drop-down field: after the base constructor fills shared state,
 * the Value of every option element is appended to Options in element order, duplicates included.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;
import HelpLine.Forms.Serialization.OptionElement;

import java.util.ArrayList;
import java.util.List;

public class FormDropDownLayoutModel extends FormLayoutModel {

    public List<String> Options = new ArrayList<String>();

    public FormDropDownLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer, Object value) {
        super(element, dataManager, validationContainer, value);
        // With no options the list stays empty, since it is created at declaration, so callers can
        // iterate it without a null check.
        if (element.Options != null) {
            for (OptionElement optionElement : element.Options) {
                this.Options.add(optionElement.Value);
            }
        }
    }


    public FormDropDownLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer) {
        this(element, dataManager, validationContainer, null);
    }

}

/*
 * Builds the layout model for a text input, adding the multiline flag and a suggestion list from
 * the element after the base class sets the shared state.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;

import java.util.Arrays;
import java.util.List;

public class EditTextFormLayoutModel extends FormLayoutModel {


    public boolean MultiLine;
    public List<String> Suggestions;


    public EditTextFormLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer) {
        this(element, dataManager, validationContainer, null);
    }

    public EditTextFormLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer, Object value) {
        super(element, dataManager, validationContainer, value);
        this.MultiLine = element.Multiline;

        if (element.Suggestions != null)
            this.Suggestions = Arrays.asList(element.Suggestions);
    }
}

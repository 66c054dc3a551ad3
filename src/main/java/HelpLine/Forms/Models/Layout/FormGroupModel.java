/*
 * Holds the child models of a group of fields and exposes only the visible ones by position.
 * Children are appended through AddLayoutModel; RowsCount and Get rebuild the visible list on
 * every call, so an index counts visible children only and shifts when visibility changes. Dispose
 * tears down each child, then the group's own view, and leaves the child list null.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;

import java.util.ArrayList;
import java.util.List;

public class FormGroupModel extends FormLayoutModel {

    public List<FormLayoutModel> LayoutModels = new ArrayList<>();


    /**
     * Without a supplied container a new ValidationContainer is created, so the group does not use
     * its caller's validation state.
     */
    public FormGroupModel(Element element, FormDataManager dataManager) {
        this(element, dataManager, new ValidationContainer());
    }

    public FormGroupModel(Element element, FormDataManager dataManager,ValidationContainer validationContainer) {
        this(element, dataManager, validationContainer, null);
    }


    public FormGroupModel(Element element, FormDataManager dataManager,ValidationContainer validationContainer, Object value) {
        super(element, dataManager, validationContainer, value);

    }

    /**
     * Each child's Visible flag is read at call time; after Dispose the list is null and an empty
     * list comes back.
     */
    public List<FormLayoutModel> VisibleLayoutModels() {
        List<FormLayoutModel> result = new ArrayList<>(0);

        if (this.LayoutModels == null) return result;

        for (FormLayoutModel formLayoutModel :
                this.LayoutModels) {
            if (formLayoutModel.Visible)
                result.add(formLayoutModel);
        }

        return result;
    }

    public int RowsCount() {
        List<FormLayoutModel> models = VisibleLayoutModels();

        return models.size();
    }


    public void AddLayoutModel(FormLayoutModel layoutModel) {
        if (this.LayoutModels != null) {
            this.LayoutModels.add(layoutModel);
        }
    }

    public FormLayoutModel Get(int index) {
        List<FormLayoutModel> models = VisibleLayoutModels();
        // An index at or past the visible count returns null, while a negative one throws from
        // List.get; with 3 visible children, Get(3) returns null.
        if (models != null && index < models.size()) {
            return models.get(index);
        }
        return null;
    }

    public void Dispose() {
        this.DisposeModels();
        super.Dispose();
    }

    private void DisposeModels() {
        if (this.LayoutModels == null) return;

        for (FormLayoutModel formLayoutModel :
                this.LayoutModels) {
            if (formLayoutModel != null)
                formLayoutModel.Dispose();
        }

        this.LayoutModels.clear();
        this.LayoutModels = null;
    }
}

/*
 * Wraps the form's sections and exposes only the visible ones, both as a list and by position.
 */
package HelpLine.Forms.Models;

import HelpLine.Forms.Models.Layout.FormGroupModel;

import java.util.ArrayList;
import java.util.List;

public class FormLayoutContainer {

    public List<FormGroupModel> Sections;
    public int SectionCount;

    public FormLayoutContainer(){
        Sections = new ArrayList<>(0);
        // Runs against the empty list that was just created, so it is always 0 here. It is not
        // recomputed when Sections is later replaced.
        SectionCount = VisibleSections().size();
    }

    public List<FormGroupModel> VisibleSections(){
        List<FormGroupModel> result = new ArrayList<>();
        for (FormGroupModel fgm : Sections){
            if (fgm.Visible){
                result.add(fgm);
            }
        }
        return result;
    }

    /**
     * The index counts only visible sections; an index at or past their count returns null.
     */
    public FormGroupModel Get(int index){
        List<FormGroupModel> visibleSections = VisibleSections();
        if (visibleSections == null || index >= visibleSections.size()) return null;
        return visibleSections.get(index);
    }
}

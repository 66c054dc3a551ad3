/*
 * Renders one form model as a radio-button row in a table: setData triggers applyData, which
 * builds the row and appends it, and applyCommand then attaches a click listener to that button.
 */
package HelpLine.pdf.view.controltemplates;

import HelpLine.pdf.infrastructure.models.FormModel;
import HelpLine.pdf.view.commands.CommandBase;

import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

public class FormListEntry extends TableRowTemplateBase {

    private RadioButton radioButton;

    public FormListEntry(TableLayout template) {
        super(template);
    }

    /**
     * Each call appends another row instead of replacing one, so calling setData twice yields two
     * rows.
     */
    @Override
    public void applyData() {
        FormModel formModel = (FormModel) getData();
        TableRow rowView = new TableRow(((TableLayout)this.getElement()).getContext());
        radioButton = new RadioButton(((TableLayout)this.getElement()).getContext());
        radioButton.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The tag carries the model so a click handler can read back which form was chosen.
        radioButton.setTag(formModel);
        radioButton.setText(formModel.getFileName());
        rowView.addView(radioButton);
        rowView.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
        ));
        ((TableLayout)this.getElement()).addView(rowView);
    }

    /**
     * The radio button exists only after setData has run applyData, so setData must come first.
     */
    @Override
    public void applyCommand(CommandBase command) {
        super.applyCommand(command);
        radioButton.setOnClickListener(command);
    }
}

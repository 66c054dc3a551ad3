/*
 * Shows a dropdown field's items in a single-choice dialog and stores the tapped item as the
 * field's selection, then notifies the post-update handler. For required fields the first item is
 * hidden, and indexes are shifted by one in both directions.
 */
package HelpLine.pdf.view.radaee.fieldhandlers;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldDropdown;
import HelpLine.pdf.view.radaee.control.FieldHandler;
import HelpLine.pdf.view.radaee.control.PostUpdateHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import mch.careware.android.R;

public class DropdownFieldHandler extends FieldHandler {

	@Override
	public boolean onClick(Activity activity, Resources resources, final PdfFieldBase field, final PdfDocument document, final PostUpdateHandler onPostUpdateHandler) {
		
		final PdfFieldDropdown dropdownField = (PdfFieldDropdown) field.toSpecific();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(resources.getString(R.string.attachments_dropdown_pop_up));
		
		String[] choices = dropdownField.getItems();
		int selectedIndex = dropdownField.getSelectedIndex();
		
		// Example: items [X, A, B] with index 2 selected are shown as [A, B] with index 1 checked.
		// A stored index of 0 becomes -1, so no entry is checked.
		if (field.isRequired())
		{
			String[] newChoices = new String[choices.length - 1]; 
			for (int i = 1; i < choices.length; i++)
				newChoices[i - 1] = choices[i];
			choices = newChoices;
			
			dropdownField.getSelectedIndex();
    		selectedIndex = dropdownField.getSelectedIndex() - 1;
		}
				
		builder.setSingleChoiceItems(choices, selectedIndex, new DialogInterface.OnClickListener() {

            PdfFieldDropdown annot = dropdownField;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				int index = which;
				// Adds back the hidden first entry: tapping A (which = 0) in the example selects
				// stored index 1.
				if (annot.isRequired())
				{
					index++;
				}
					
				annot.selectItemByIndex(index);
				dialog.dismiss();
				
				onPostUpdateHandler.onUpdateField(field);
			}
        });
        
        builder.show();

		return true;
	}
	
	@Override
	public boolean isSuitableFor(PdfFieldBase field) {
		// Claims editable fields whose names begin with "Drpdwn".
		return field.getName().startsWith("Drpdwn") && !field.isReadonly();
	}

}

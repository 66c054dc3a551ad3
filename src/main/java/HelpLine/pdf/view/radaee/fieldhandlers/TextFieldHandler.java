/*
 * Edits a text field through a popup. A delegate is registered whose address is passed to the
 * popup; when it runs, it stores a non-null string result in the field and then notifies the
 * post-update handler. The popup starts with the field's value and takes its password, multiline
 * and character-limit settings from the text field.
 */
package HelpLine.pdf.view.radaee.fieldhandlers;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldText;
import HelpLine.pdf.view.radaee.control.FieldHandler;
import HelpLine.pdf.view.radaee.control.PostUpdateHandler;

import android.app.Activity;
import android.content.res.Resources;
import android.text.InputType;

import mch.careware.android.Popups.FieldPopup;
import mch.careware.android.R;
import mch.careware.android.Utils.CallbackDelegate;
import mch.careware.android.Utils.CallbackPointer;
import mch.careware.android.Utils.CallbackPointerStack;
import mch.careware.android.Utils.Nullable;

public class TextFieldHandler extends FieldHandler {

	/**
	 * Protected so that NumberFieldHandler can reuse it, and overwritten on each click.
	 */
	protected CallbackPointer pointer;
	
	@Override
	public boolean onClick(Activity activity, Resources resources,
			final PdfFieldBase field, PdfDocument document,
			final PostUpdateHandler onPostUpdateHandler) {
		
		pointer = CallbackPointerStack.CreatePointer(new CallbackDelegate() {

			PdfFieldBase annot = field;
			private PostUpdateHandler onPostUpdateHandler2 = onPostUpdateHandler;

			@Override
			public void process(Object value) {
				// A null result keeps the old text but still notifies the handler.
				if (value != null) {
					field.setValue((String) value);
				}

				onPostUpdateHandler2.onUpdateField(annot);
			}
		});

		PdfFieldText textField = (PdfFieldText) field.toSpecific();
		new FieldPopup()
				.Show(activity,
						resources
								.getString(R.string.attachments_text_pop_up),
						new Nullable<Integer>(InputType.TYPE_CLASS_TEXT), textField.getValue(),
						textField.isPassword(), textField.isMultiLine(),
						textField.getCharacterLimit(), Integer.toString(pointer.getAddress()));

		return true;
	}

	@Override
	public boolean isSuitableFor(PdfFieldBase field) {
		// Claims editable fields whose names begin with "Text".
		return field.getName().startsWith("Text") && !field.isReadonly();
	}
}

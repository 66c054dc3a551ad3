/*
 * Shows the value of a read-only field in a read-only popup. Fields whose value is empty or
 * whitespace get no popup. The registered delegate only notifies the post-update handler and never
 * changes the field.
 */
package HelpLine.pdf.view.radaee.fieldhandlers;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.view.radaee.control.FieldHandler;
import HelpLine.pdf.view.radaee.control.PostUpdateHandler;

import android.app.Activity;
import android.content.res.Resources;
import android.text.InputType;

import mch.careware.android.Popups.ReadOnlyPopup;
import mch.careware.android.R;
import mch.careware.android.Utils.CallbackDelegate;
import mch.careware.android.Utils.CallbackPointer;
import mch.careware.android.Utils.CallbackPointerStack;
import mch.careware.android.Utils.Nullable;
import mch.careware.android.Utils.StringUtils;

public class ReadOnlyFieldHandler extends FieldHandler {

	/**
	 * Replaced on every click that opens the popup.
	 */
	protected CallbackPointer pointer;
	
	@Override
	public boolean onClick(Activity activity, Resources resources,
			final PdfFieldBase field, PdfDocument document,
			final PostUpdateHandler onPostUpdateHandler) {
		// Nothing to show, but the click still counts as handled.
		if (StringUtils.IsNullOrWhiteSpace(field.getValueAsString()))
			return true;

		pointer = CallbackPointerStack.CreatePointer(new CallbackDelegate() {

			PdfFieldBase annot = field;
			private PostUpdateHandler onPostUpdateHandler2 = onPostUpdateHandler;

			@Override
			public void process(Object value) {
				onPostUpdateHandler2.onUpdateField(annot);
			}
		});

		new ReadOnlyPopup()
				.Show(activity,
						resources.getString(R.string.attachments_text_pop_up),
						new Nullable<Integer>(InputType.TYPE_CLASS_TEXT),
						field.getValueAsString(), Integer.toString(pointer.getAddress()));

		return true;
	}

	@Override
	public boolean isSuitableFor(PdfFieldBase field) {
		// Claims every read-only field except names starting with "Chkbx" or "Rdbtn".
		return field.isReadonly() && !field.getName().startsWith("Chkbx") && !field.getName().startsWith("Rdbtn");
	}
}

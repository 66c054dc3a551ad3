/*
 * Edits a time field through a time popup, which starts from the field's hours and minutes. A
 * delegate registered before the popup opens stores whatever value it receives into the field and
 * then notifies the post-update handler.
 */
package HelpLine.pdf.view.radaee.fieldhandlers;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldTime;
import HelpLine.pdf.view.radaee.control.FieldHandler;
import HelpLine.pdf.view.radaee.control.PostUpdateHandler;

import android.app.Activity;
import android.content.res.Resources;

import java.util.Date;

import mch.careware.android.Popups.TimePopup;
import mch.careware.android.R;
import mch.careware.android.Utils.CallbackDelegate;
import mch.careware.android.Utils.CallbackPointer;
import mch.careware.android.Utils.CallbackPointerStack;

public class TimeFieldHandler extends FieldHandler {
	
	private CallbackPointer pointer;

	@Override
	public boolean onClick(Activity activity, Resources resources,
			final PdfFieldBase field, final PdfDocument document, final PostUpdateHandler onPostUpdateHandler) {

		pointer = CallbackPointerStack.CreatePointer( new CallbackDelegate() {
			
			PdfFieldBase annot = field;
			private PostUpdateHandler onPostUpdateHandler2 = onPostUpdateHandler;

			@Override
			public void process(Object value) {
				// The value is passed through without a null check or cast.
				field.setValue(value);
				onPostUpdateHandler2.onUpdateField(field);
			}
			} );		
		
		// Both stay at -1 when the field has no time.
		int hours = -1;
		int minutes = -1;
		
		Date time = ((PdfFieldTime) field.toSpecific()).getValue();
		
		if(time != null){
			// Date.getHours and getMinutes read the time in the default time zone.
			hours = time.getHours();
			minutes = time.getMinutes();
		}
		
		new TimePopup().Show(activity, resources.getString(R.string.attachments_time_pop_up), hours, minutes , Integer.toString(pointer.getAddress()));
		return true;
	}
	
	@Override
	public boolean isSuitableFor(PdfFieldBase field) {
		// Claims editable fields whose names begin with "Time".
		return field.getName().startsWith("Time") && !field.isReadonly();
	}
}

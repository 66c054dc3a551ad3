/*
 * Opens a date picker for a date field, starting from the field's current date or from today. A
 * chosen date is written back to the field and reported to the post-update handler. A neutral
 * button, wired up once the dialog is shown, resets the date and reports the change in the same
 * way.
 */
package HelpLine.pdf.view.radaee.fieldhandlers;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldDate;
import HelpLine.pdf.view.radaee.control.FieldHandler;
import HelpLine.pdf.view.radaee.control.PostUpdateHandler;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

import mch.careware.android.Gui.Dialogs.DatePickerExtended;

public class DateFieldHandler extends FieldHandler {
	
	@Override
	public boolean onClick(Activity activity, Resources resources,
			PdfFieldBase field, final PdfDocument document, final PostUpdateHandler onPostUpdateHandler) {


		final PdfFieldDate dateField = (PdfFieldDate) field.toSpecific();

		// This one Calendar instance supplies the picker's start date and receives the chosen
		// date. Because only year, month and day are overwritten, the time of day carries over
		// from the field's old value or from the current time.
		final Calendar cal = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
			
			private Calendar calendar = cal;
			private PostUpdateHandler onPostUpdateHandler2 = onPostUpdateHandler;
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				// DatePicker months are zero-based like Calendar.MONTH, so January arrives as 0
				// and is stored without conversion.
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				dateField.setValue(cal.getTime());
				
				onPostUpdateHandler2.onUpdateField(dateField);
			}
		};
		
		// With no stored date the picker opens on today's date.
		if (dateField != null && dateField.getValue() != null) {
			cal.setTime(dateField.getValue());
		}
		
		final DatePickerExtended dp = new DatePickerExtended(activity, 
				callback, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		
		// Dialog buttons are looked up only after the dialog is shown; the null check covers a
		// dialog without a neutral button.
		dp.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
		         Button neutral = dp.getButton(DialogInterface.BUTTON_NEUTRAL);

	             if (neutral != null) {

	                 neutral.setOnClickListener(new View.OnClickListener() {

	                     PdfFieldDate internalDateField = dateField;
	                     private PostUpdateHandler onPostUpdateHandler2 = onPostUpdateHandler;
	                     
	                     @Override
	                     public void onClick(View v) {
	                             
	                             // The date is reset before the dialog is dismissed, and the
	                             // handler is notified last so it sees the cleared value.
	                             internalDateField.resetDate();
	                             dp.dismiss();
	                             
	                             onPostUpdateHandler2.onUpdateField(dateField);
	                     }
	                 });
	             }
				
			}
		});

		dp.show();

		return true;

	}

	@Override
	public boolean isSuitableFor(PdfFieldBase field) {
		// Claims editable fields whose names begin with "Date".
		return field.getName().startsWith("Date") && !field.isReadonly();
	}
}

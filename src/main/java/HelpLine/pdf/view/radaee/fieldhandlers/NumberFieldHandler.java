/*
 * Edits a numeric field through the text popup with a signed decimal keypad, reusing the pointer
 * field inherited from the text handler. The current value is formatted into a starting string,
 * and the registered delegate parses the popup's reply as a float before storing it and notifying
 * the post-update handler.
 */
package HelpLine.pdf.view.radaee.fieldhandlers;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldNumber;
import HelpLine.pdf.view.radaee.control.PostUpdateHandler;

import android.app.Activity;
import android.content.res.Resources;
import android.text.InputType;

import java.text.DecimalFormat;

import mch.careware.android.Popups.FieldPopup;
import mch.careware.android.R;
import mch.careware.android.Utils.CallbackDelegate;
import mch.careware.android.Utils.CallbackPointerStack;
import mch.careware.android.Utils.Nullable;

public class NumberFieldHandler extends TextFieldHandler {

	@Override
	public boolean onClick(Activity activity, Resources resources,
			PdfFieldBase field, final PdfDocument document,
			final PostUpdateHandler onPostUpdateHandler) {

		final PdfFieldNumber numberField = (PdfFieldNumber) field.toSpecific();

		// The delegate is registered first so that its address can be handed to the popup below.
		pointer = CallbackPointerStack.CreatePointer(new CallbackDelegate() {

			PdfFieldNumber annot = numberField;
			private PostUpdateHandler onPostUpdateHandler2 = onPostUpdateHandler;
			

			@Override
			public void process(Object value) {
				// A null reply stores nothing but still notifies the handler.
				if (value != null) {
					float parsedValue;
					try {
						// Unparsable text such as "1,5" returns without storing or notifying, so
						// the old value stays.
						parsedValue = Float.parseFloat(value.toString());
					} catch (NumberFormatException e) {
						// We cant parse, so dont use new value

						return;
					}

					// Overflowing input such as "1e40" parses to Infinity and is discarded the
					// same way.
					if (Float.isInfinite(parsedValue))
						return;

					annot.setValue(parsedValue);

				}

				onPostUpdateHandler2.onUpdateField(annot);
			}
		});

		Float value = numberField.getValue();
		// At most four decimals are kept, for example 3.14159 becomes "3.1416".
		String stringValue = value != null ? new DecimalFormat("#.####").format(value) : "";
		
		// A locale comma separator is turned into a dot so the text parses again with
		// Float.parseFloat. A value of zero opens as an empty box, just like a missing value.
		if (value != null && value != 0)
		{			
        	if (stringValue.contains(","))
        		stringValue = stringValue.replace(",", ".");
		}
		else
			stringValue = "";
		
		new FieldPopup()
				.Show(activity,
						resources
								.getString(R.string.attachments_number_pop_up),
						new Nullable<Integer>(InputType.TYPE_CLASS_NUMBER
								| InputType.TYPE_NUMBER_FLAG_SIGNED
								| InputType.TYPE_NUMBER_FLAG_DECIMAL),
						stringValue, numberField.isPassword(), numberField.isMultiLine(),
						numberField.getCharacterLimit(), Integer.toString(pointer.getAddress()));

		return true;
	}

	@Override
	public boolean isSuitableFor(PdfFieldBase field) {
		// Claims editable fields whose names begin with "Nmbr".
		return field.getName().startsWith("Nmbr") && !field.isReadonly();
	}
}

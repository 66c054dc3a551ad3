/*
 * Shows a single-choice dialog listing phone numbers and opens the dialer for the chosen one. The
 * instance keeps the shown list and the selected index in fields, so the dialog's click listeners,
 * which run after showPopup returns, can read them.
 */
package mch.careware.android.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import mch.careware.android.Control.phoneItem;
import mch.careware.android.R;

public class PhoneNumberUtils {

	private AlertDialog alertDialog;
	private List<phoneItem> shownPhoneNumbers;
	/**
	 * Starts at 0 to match the first item, which showPopup pre-checks; each tap on a list item
	 * updates it.
	 */
	private int selectedPhone = 0;

	// Alert dialog when clicking on the phone of a client
	public void showPopup(List<phoneItem> phoneNumbers, final Context context) {
		showPopup(phoneNumbers, context, false);
	}

	public void showPopup(List<phoneItem> phoneNumbers, final Context context, final boolean buildFromContext) {
		CharSequence[] choits = new CharSequence[phoneNumbers.size()];
		shownPhoneNumbers = phoneNumbers;
		
		// Show each phone number with its title, if any, in the order of the list
		for(int i = 0; i < choits.length; i ++) {
			// Each item shows the number followed by its title in brackets, so 0123 and Home give
			// "0123 (Home)". A null or empty title leaves just the number.
			String title = StringUtils.IsNullOrEmpty(phoneNumbers.get(i).getTitle()) ? "" : " (" + phoneNumbers.get(i).getTitle() + ")";
			choits[i] = phoneNumbers.get(i).getNumber() + title;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dial_choose);
		builder.setIcon(R.drawable.receiver2_dial);
		builder.setCancelable(true);

		builder.setSingleChoiceItems(choits, 0,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int index) {
					selectedPhone = index;
				}
			});

		builder.setNeutralButton(R.string.dial, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Build phone dial intent
				if (selectedPhone >= 0) {
					// Surrounding whitespace is trimmed from the number before the tel: URI is
					// built. ACTION_DIAL only opens the dialer with the number filled in; it does
					// not place the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + shownPhoneNumbers.get(selectedPhone).getNumber().trim()));

					// Needed when the context is not an Activity, because starting an activity
					// from such a context requires a new task.
					if(buildFromContext)
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(intent);
				}
				else
					Toast.makeText(context, R.string.login_chooselanguage, Toast.LENGTH_SHORT).show();
			}
		});
			
		alertDialog = builder.create();
		// Marks item 0 as checked in the created dialog's list, so the visible selection matches
		// selectedPhone.
		alertDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		alertDialog.getListView().setItemChecked(0, true);
		alertDialog.show();
	}
}

/*
 * Lets the user pick one of several email entries in a single-choice dialog, then opens a send
 * intent addressed to that entry. showPopup keeps the list and the chosen index in fields, so the
 * dialog listeners can still read them after it returns. The OK button passes the trimmed address
 * to EmailAddress, which builds an ACTION_SEND intent of type text/plain.
 */
package mch.careware.android.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import mch.careware.android.Control.EmailItem;
import mch.careware.android.R;

public class EmailUtils {

    private AlertDialog alertDialog;
    private List<EmailItem> emailItems;
    /**
     * Starts at 0 to match the first row, which is checked when the dialog opens.
     */
    private int selectedEmail = 0;

    /*
     * Show a dialog containing the email addresses from the provided List.
     */
    public void showPopup(List<EmailItem> list, final Context context) {
        showPopup(list, context, false);
    }

    public void showPopup(List<EmailItem> list, final Context context, boolean startNewTask) {

        final CharSequence[] items = new CharSequence[list.size()];
        emailItems = list;
        int i = 0;
        for (i = 0; i < items.length; i++) {
            // Each row shows the address, followed by the title in parentheses when one is set,
            // for example "address (Office)".
            items[i] = list.get(i).getAddress() + (StringUtils.IsNullOrEmpty(list.get(i).getTitle()) ? "" : " (" + list.get(i).getTitle() + ")");
        }

        final boolean newTask = startNewTask;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.email_choose);
        builder.setIcon(R.drawable.mail);
        builder.setCancelable(true);

        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                selectedEmail = item;
            }
        });

        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (selectedEmail >= 0) {
                    EmailAddress(emailItems.get(selectedEmail).getAddress().trim(), context, newTask);
                } else {
                    Toast.makeText(context, R.string.login_chooselanguage, Toast.LENGTH_SHORT).show();
                }
            }
        });

        alertDialog = builder.create();
        // Row 0 is checked explicitly, so the list shows the same default that selectedEmail
        // holds.
        alertDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        alertDialog.getListView().setItemChecked(0, true);
        alertDialog.show();

    }

    public void EmailAddress(String address, Context context) {
        EmailAddress(address, context, false);
    }

    public void EmailAddress(String address, Context context, boolean startNewTask) {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.setType("text/plain");

        String emailAddress = address.trim();

        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity.
        if (startNewTask)
            email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(email);
    }

}

/*
 * Binds a list of phoneItem contacts to rows showing a title, a subtitle and a dial button.
 * Tapping the button opens the phone dialer prefilled with that contact's number, without placing
 * the call.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.Control.phoneItem;
import mch.careware.android.R;

/**
 * The Adapter that inflates {@link R.layout#phoneitem} using {@link phoneItem}
 *
 */
public class PhoneContactAdapter extends BaseAdapter {


    private Context mContext;
    private LayoutInflater mInflater;
    private List<phoneItem> contacts;

    /**
     * Constructs an instance of PhoneContactAdapter.
     * @param context Context
     */
    public PhoneContactAdapter(Context context, List<phoneItem> contacts) {
        mContext = context;
        this.contacts = contacts;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * The row count follows the list passed to the constructor, which is held by reference rather
     * than copied.
     */
    public int getCount() {
        return contacts.size();
    }

    public Object getItem(int position) {
        return contacts.get(position);
    }

    /**
     * Every row reports id 0, so the adapter offers no per-row ids.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View view, ViewGroup viewgroup) {
        // A new row is inflated on every call and the passed-in recycled view is ignored.
        view = mInflater.inflate(R.layout.phoneitem, null);

        TextView title = (TextView) view.findViewById(R.id.phoneItemTitle);
        TextView subTitle = (TextView) view.findViewById(R.id.phoneItemSubTitle);
        ImageButton dial = (ImageButton) view.findViewById(R.id.dialContactButton);

        // The listener captures this row's position and reads the number only when the button is
        // tapped.
        dial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try
                {
                    // Any failure, such as no app able to handle the dial intent, is silently
                    // ignored.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contacts.get(position).getNumber()));
                    mContext.startActivity(intent);
                } catch (Exception ex)
                {
                }
            }
        });

        title.setText(contacts.get(position).getTitle());
        subTitle.setText(contacts.get(position).getSubTitle());

        return view;
    }
}

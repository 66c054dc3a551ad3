/*
 * Shows service schedule moment resources in a list in one of two modes. Checkbox mode uses a
 * layout with times, team, reference, contractor and description; radio mode uses a layout with
 * only a caption and a selection mark. The layout is picked only when no convertView is supplied,
 * while the fill logic follows the current mode on every call, so SetRadioButton or SetCheckBox
 * should be called before rows are built. Row ids come from each resource's getId2 and are
 * declared stable.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.ServiceScheduleMomentResourceViewModel;

public class ServiceScheduleMomentResourceListAdapter extends ArrayAdapter<ServiceScheduleMomentResourceViewModel> {
    private Boolean isCheckBox = true;
    private LayoutInflater li;
    private Context mContext;

    /**
     * Defaults to 0, so in radio mode the first row is marked until a caller changes this and
     * refreshes the list.
     */
    public int SelectedPosition;


    public ServiceScheduleMomentResourceListAdapter(Context context, List<ServiceScheduleMomentResourceViewModel> objects) {
        // Resource id 0 is passed because getView inflates its own layouts.
        super(context, 0, objects);
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    public void SetRadioButton() {
        isCheckBox = false;
    }

    public void SetCheckBox() {
        isCheckBox = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServiceScheduleMomentResourceViewModel item = getItem(position);

        if (convertView == null) {
            if(isCheckBox) {
                convertView = li.inflate(R.layout.serviceschedulemomentresourcecheckboxitem, null);
            } else {
                convertView = li.inflate(R.layout.radiobuttonitem, null);
            }
        }
        TextView text = (TextView) convertView.findViewById(R.id.itemCaption);
        if (text != null) {
            text.setText(item.getTitle());
        }


        // Both branches set a colour because recycled views may carry another row's background.
        if (position % 2 != 0) {
            View back = convertView.findViewById(R.id.itemBack);
            back.setBackgroundColor(ColorHelper.getColor(mContext, R.color.supportive_light_blue));
        } else {
            convertView.findViewById(R.id.itemBack).setBackgroundColor(ColorHelper.getColor(mContext, R.color.white));
        }
        if (!isCheckBox) {
            // Only the row whose position equals SelectedPosition is marked selected.
            convertView.findViewById(R.id.itemRadioButton).setSelected((SelectedPosition == position));
        } else {
            TextView times = (TextView) convertView.findViewById(R.id.itemTimes);
            if (times != null) {
                times.setText(item.getTimesText());
            }
            TextView resourceTeamName = (TextView) convertView.findViewById(R.id.itemTeam);
            if (resourceTeamName != null) {
                resourceTeamName.setText(item.getTeamText());
            }
            TextView reference = (TextView) convertView.findViewById(R.id.itemReference);
            if (reference != null) {
                // A null reference hides the view, but an empty string still leaves it visible and
                // blank.
                if (item.getReferenceText() != null) {

                    // Matching references are bold in medium blue; others are reset to normal text
                    // so a recycled view does not keep the highlight.
                    if (item.IsMatchId()) {
                        reference.setTypeface(null, Typeface.BOLD);
                        reference.setTextColor(ColorHelper.getColor(mContext, R.color.content_medium_blue));
                    } else {
                        reference.setTypeface(null, Typeface.NORMAL);
                        reference.setTextColor(ColorHelper.getColor(mContext, R.color.default_text));
                    }


                    reference.setText(item.getReferenceText());
                    reference.setVisibility(View.VISIBLE);
                } else {
                    reference.setText("");
                    reference.setVisibility(View.GONE);
                }

            }

            TextView contractor = (TextView) convertView.findViewById(R.id.itemContractor);
            if (contractor != null) {
                if (item.getContractorText() != null) {
                    contractor.setText(item.getContractorText());
                    contractor.setVisibility(View.VISIBLE);
                } else {
                    contractor.setText("");
                    contractor.setVisibility(View.GONE);
                }
            }

            TextView description = (TextView) convertView.findViewById(R.id.itemDescription);
            if (description != null) {
                // Description uses a null-or-empty test, so unlike reference and contractor, an
                // empty string hides the view.
                if (!StringUtils.IsNullOrEmpty(item.getDescriptionText())) {
                    description.setText(item.getDescriptionText());
                    description.setVisibility(View.VISIBLE);
                } else {
                    description.setText("");
                    description.setVisibility(View.GONE);
                }
            }

        }
        return convertView;

    }

    @Override
    public long getItemId(int position) {
        // Uses getId2 of the item's resource; hasStableIds below relies on these staying fixed for
        // each item.
        return getItem(position).getResource().getId2();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}

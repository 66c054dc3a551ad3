/*
 * Renders resource options as rows with a title and an optional block of subtitle lines, and
 * reports each row's id as the option's appointment resource id, declaring those ids stable. Every
 * row is inflated afresh, and the public SelectedRows list is neither read nor written inside this
 * class.
 */
package HelpLine.Forms.ListAdapters;

import HelpLine.Forms.ViewModels.ResourceOptionViewModel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Entities.Gui.CheckBoxList;
import mch.careware.android.R;

public class FormResourceListAdapter extends ArrayAdapter<ResourceOptionViewModel> {

    private LayoutInflater li;

    public List<Integer> SelectedRows = new ArrayList<>();

    public FormResourceListAdapter(Context context, List<ResourceOptionViewModel> checkBoxItems) {
        super(context, 0, checkBoxItems);
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(int index, View convertView, @Nullable ViewGroup parent) {

        ResourceOptionViewModel option = getItem(index);
        // convertView is ignored, so each call builds a new row; a null option returns it with no
        // text filled in.
        CheckBoxList v = (CheckBoxList) li.inflate(R.layout.formresourceitemview, null);
        if (option == null) return v;

        TextView titleView = v.findViewById(R.id.formResourceItemTitle);
        if (titleView != null) {
            titleView.setText(option.Title);
        }

        // SubItems

        setSubTitleView(option, v);

        return v;
    }

    private void setSubTitleView(ResourceOptionViewModel option, View view) {
        TextView subTitlesTextView = view.findViewById(R.id.formResourceItemSubTitles);
        if (subTitlesTextView != null) {
            // A null or empty list hides the view so no blank line takes space.
            if (option.SubItems == null || option.SubItems.size() == 0) {
                subTitlesTextView.setVisibility(View.GONE);
            } else {
                subTitlesTextView.setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder();
                for (String item : option.SubItems) {
                    // Separators go only between items, e.g. ["Room 1", "Floor 2"] gives two lines
                    // with no trailing newline.
                    if (builder.length() > 0) builder.append("\n");
                    builder.append(item);
                }
                subTitlesTextView.setText(builder.toString());
            }
        }
    }

    public void Dispose() {
        // getView dereferences li, so rows must not be drawn after this call.
        li = null;
    }

    @Override
    public long getItemId(int position) {
        ResourceOptionViewModel option = getItem(position);
        // Rows without an option or resource all report id 0.
        if(option == null || option.Resource == null) return 0;
        return option.Resource.getAppointmentresource_id();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}

/*
 * Renders attachment view models as list rows showing file name, size and a progress bar, greying
 * rows whose attachment is unavailable. updateCollection replaces the whole backing list, and
 * getView builds each row from the current item without reusing recycled views.
 */
package HelpLine.Forms.ListAdapters;

import HelpLine.Forms.ViewModels.AttachmentViewModel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.ColorHelper;

public class FormAttachmentListAdapter extends ArrayAdapter<AttachmentViewModel> {

    public FormAttachmentListAdapter(Context context, List<AttachmentViewModel> values) {
        super(context, 0, values);
    }

    /**
     * Clears then appends, so the adapter ends up holding exactly the given models in their order.
     */
    public void updateCollection(List<AttachmentViewModel> models) {
        this.clear();
        this.addAll(models);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated for every call; convertView is never reused, so no state carries
        // over from another position.
        final View itemView = layoutInflater.inflate(R.layout.form_photolistview_item, null);
        itemView.setTag(position);

        int count = getCount();
        // Out-of-range positions or null items yield the inflated layout with nothing filled in.
        if (count == 0 || position >= count) return itemView;
        AttachmentViewModel attachmentViewModel = getItem(position);
        if (attachmentViewModel == null) return itemView;

        TextView fileNameTextView = itemView.findViewById(R.id.formAttachmentFileName);
        TextView fileSizeTextView = itemView.findViewById(R.id.formAttachmentFileSize);
        ProgressBar progressBar = itemView.findViewById(R.id.formAttachmentProgressBar);

        if (fileNameTextView != null) {
            fileNameTextView.setText(attachmentViewModel.FileName);
        }

        if (fileSizeTextView != null) {
            // Size appears only when positive and no processing is running; e.g. Size 0 or
            // IsProcessing true hides the size view.
            if (attachmentViewModel.Size > 0 && !attachmentViewModel.IsProcessing) {
                fileSizeTextView.setVisibility(View.VISIBLE);
                fileSizeTextView.setText(AttachmentUtils.FileSize(attachmentViewModel.Size));
            } else {
                fileSizeTextView.setVisibility(View.GONE);
            }
        }

        if (progressBar != null) {
            if (attachmentViewModel.IsProcessing) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        // Runs after the size step, so the unavailable label replaces any size text, while the
        // size view keeps whatever visibility that step gave it.
        if (!attachmentViewModel.IsAvailable) {
            if (fileNameTextView != null) {
                fileNameTextView.setTextColor(ColorHelper.getColor(getContext(), R.color.supportive_light_grey));
            }
            if (fileSizeTextView != null) {
                fileSizeTextView.setText(R.string.dynamicforms_attachment_unavailable);
                fileSizeTextView.setTextColor(ColorHelper.getColor(getContext(), R.color.supportive_light_grey));
            }
        }

        return itemView;
    }

    public void Dispose() {
    }
}

/*
 * Callbacks a photo list view raises to open or delete an attachment or to add a photo; the delete
 * and add callbacks also pass the calling list view.
 */
package HelpLine.Forms.Events;

import HelpLine.Forms.ViewModels.AttachmentViewModel;
import HelpLine.Forms.Views.FormPhotoListView;

import android.view.View;

public interface FormPhotoListViewClickListener {

    void onOpenPhotoRequested(AttachmentViewModel attachment);

    void onOpenDeleteRequested(AttachmentViewModel attachment, FormPhotoListView callingView);

    void onAddPhotoRequested(FormPhotoListView listView, View view);
}

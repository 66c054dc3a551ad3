/*
 * Lets a form field hold a list of photo attachments, shown as list rows with a per-row context
 * menu and an add button. BindData parses the field's stored value (a JSON string, array, list or
 * JSONArray) into content models kept in Photos. It then maps them to view models for the adapter
 * and marks each row's status by matching it against stored Attachment records. Adding, removing
 * or replacing photos keeps Photos and the adapter rows in step, and add and remove report the
 * list back as JSON through the base view's data-changed hook. Opening, adding and deleting stored
 * attachments are handed to the registered click listener rather than done here.
 */
package HelpLine.Forms.Views;

import HelpLine.Forms.Controls.FullHeightListView;
import HelpLine.Forms.Events.FormPhotoListViewClickListener;
import HelpLine.Forms.ListAdapters.FormAttachmentListAdapter;
import HelpLine.Forms.Models.Content.AttachmentContentModel;
import HelpLine.Forms.Models.Layout.FormPhotoLayoutModel;
import HelpLine.Forms.Serialization.GsonUtils;
import HelpLine.Forms.ViewModels.AttachmentViewModel;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Classes.Attachment;
import mch.careware.android.R;
import mch.careware.android.Utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormPhotoListView extends FormView {

    /**
     * Menu item ids. handleMenuClicked switches on these, so each must stay distinct.
     */
    private static final int ACTION_OPEN = 1;
    private static final int ACTION_DELETE = 2;
    private static final int ACTION_DELETE_FROM_FORM = 3;

    private Button addPhotoButton;
    private FullHeightListView listView;
    private FormAttachmentListAdapter listAdapter;
    /**
     * Content models that make up the field value, kept parallel to the adapter's view models and
     * serialized by HandleDataChanged. BindData creates it, and addPhoto appends to it.
     */
    private List<AttachmentContentModel> Photos;
    private Gson gson = GsonUtils.BuildGson();
    /**
     * Receives add, open and delete requests. While it is null, those actions do nothing.
     */
    private FormPhotoListViewClickListener photoClickListener;

    public FormPhotoListView(Context context, LinearLayout layout) {
        this.CreateView(context, layout);
    }

    public void setOnPhotoListViewClickListener(FormPhotoListViewClickListener listener) {
        this.photoClickListener = listener;
    }

    /**
     * Binds specified <paramref name="photoModel"/> and <paramref name="attachments"/> to the view
     *
     * @param photoModel - view model of attachments that were added to the list
     * @param attachments - list of already present Attachment entries in the database (stored attachments)
     */
    public void BindData(FormPhotoLayoutModel photoModel, List<Attachment> attachments) {

        SetInitialView(photoModel);
        SetTitle(photoModel.Label);

        Photos = new ArrayList<>();
        // Only when ReadValue recognises the stored type does the parsed list replace the model's
        // value and get passed on. An unrecognised type, including null, leaves the value as it
        // was and Photos empty.
        if (ReadValue(Photos, photoModel.Value))
            OnDataChanged(photoModel.Value = Photos, false);

        // New view models start as unavailable and processing. UpdateAttachmentStatus below
        // corrects them, so it must run after the adapter holds the rows.
        List<AttachmentViewModel> viewModels = Map(Photos);
        listAdapter.updateCollection(viewModels);

        UpdateAttachmentStatus(attachments);
        // Runs after the rows are loaded, because the button's text and visibility depend on
        // whether any rows exist.
        UpdateView();
    }

    public List<AttachmentViewModel> getAttachments() {
        return getAttachments(false);
    }

    /**
     * With onlyUnavailable true, keeps only rows that found no stored attachment. For example,
     * rows A (matched) and B (unmatched) yield just B.
     */
    public List<AttachmentViewModel> getAttachments(boolean onlyUnavailable) {
        List<AttachmentViewModel> all = getAttachmentsInList();
        if (!onlyUnavailable)
            return all;
        List<AttachmentViewModel> unavailableItems = new ArrayList<>(0);
        for (AttachmentViewModel model : all)
            if (model != null && !model.IsAvailable)
                unavailableItems.add(model);
        return unavailableItems;
    }

    /**
     * Copies the non-null adapter items into a new list. Without an adapter the result is an empty
     * list, not null.
     */
    private List<AttachmentViewModel> getAttachmentsInList() {
        List<AttachmentViewModel> all = new ArrayList<>(0);
        if (listAdapter == null)
            return new ArrayList<>(0);
        int count = listAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            AttachmentViewModel item = listAdapter.getItem(i);
            if (item != null)
                all.add(item);
        }
        return all;
    }

    @Override
    public void UpdateRules(FormViewState state) {
        // Refreshes the button only when the view state differs. Base rule handling and the
        // rule-based value reset still run in every case.
        boolean changed = ViewStateChanged(state);
        if (changed) {
            UpdateView();
        }
        // continue as normal
        super.UpdateRules(state);

        ResetValueBasedOnRule(state);
    }

    private void CreateView(Context context, LinearLayout layout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.form_photolistview, layout, false);
        SetView(view);

        // save the density for later
        this.density = context.getResources().getDisplayMetrics().density;

        // set label references
        SetHeaderLabel((TextView) view.findViewById(R.id.formHeaderLabel));
        SetWarningLabel((TextView) view.findViewById(R.id.formWarningLabel));
        // we're interested in clicking add photo button
        addPhotoButton = view.findViewById(R.id.formAddPhotoButton);
        // set all listeners for the component
        SetListeners();
        // set up the list view
        SetListView(view, context);
    }

    private void SetListView(View container, Context context) {
        listView = container.findViewById(R.id.formPhotoListView);
        if (listView == null)
            return;
        // initialize with default item list adapter
        listAdapter = new FormAttachmentListAdapter(context, new ArrayList<>(0));
        // set up listeners
        listView.setOnItemClickListener((parent, view, position, rowId) ->
                // use the context menu
                parent.showContextMenuForChild(view));
        // choice mode only for context menu
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // set context menu creation
        listView.setOnCreateContextMenuListener((contextMenu, view, menuInfo) ->
                CreateMenu(contextMenu, view, menuInfo));
        // set adapter
        listView.setAdapter(listAdapter);
    }

    private void SetListeners() {
        if (addPhotoButton != null) {
            addPhotoButton.setOnClickListener(view -> RequestAddPhoto());
        }
    }

    private void RequestAddPhoto() {
        if (IsReadOnly())
            return;
        if (photoClickListener != null)
            photoClickListener.onAddPhotoRequested(this, this.addPhotoButton);
    }

    /**
     * Row chosen by the last CreateMenu. Menu item clicks carry no row here, so handleMenuClicked
     * acts on this field instead.
     */
    private AttachmentViewModel selectedPhoto;

    /**
     * Takes the row index from the Integer tag on the tapped row view and builds a menu that
     * depends on the row's state. Open appears only when the file is downloaded. In editable
     * forms, Remove from form always appears and Delete appears only when a stored attachment
     * matched.
     */
    private void CreateMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        final Integer index;

        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            View targetView = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
            index = (targetView != null) ? getSelectedPosition(targetView) : null;
        } else {
            index = null;
        }
        // cannot create menu if position does not exist
        if (index == null)
            return;

        // Guards against a stale tag: with index 5 and only 3 rows, no menu is built.
        if (listAdapter == null || listAdapter.getCount() <= index)
            return;

        selectedPhoto = listAdapter.getItem(index);
        if (selectedPhoto == null)
            return;

        menu.setHeaderTitle(selectedPhoto.FileName);
        if (selectedPhoto.IsDownloaded)
            menu.add(1, ACTION_OPEN, 0, getString(R.string.attachment_open));
        // only add if the form is editable
        if (!IsReadOnly()) {
            menu.add(1, ACTION_DELETE_FROM_FORM, 1, getString(R.string.dynamicforms_attachment_remove_from_form));
            if (selectedPhoto.IsAvailable)
                menu.add(1, ACTION_DELETE, 2, getString(R.string.attachment_delete));
        }
        // Each item gets its own click handler, which returns true to mark the click as consumed.
        registerMenuClickListener(menu);
    }

    private Integer getSelectedPosition(View targetView) {
        // only return integer
        if (!(targetView.getTag() instanceof Integer))
            return null;
        return (Integer) targetView.getTag();
    }

    private void registerMenuClickListener(ContextMenu menu) {
        for (int i = 0, count = menu.size(); i < count; ++i) {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(menuItem -> {
                handleMenuClicked(menuItem);
                return true;
            });
        }
    }

    /**
     * If no row was selected, the click is ignored. Unknown item ids fall through the switch and
     * do nothing.
     */
    private void handleMenuClicked(MenuItem item) {
        // another check if there's any selected item
        if (selectedPhoto == null)
            return;
        // handle cases
        switch (item.getItemId()) {
            case ACTION_OPEN:
                RequestOpenPhoto(selectedPhoto);
                break;
            case ACTION_DELETE_FROM_FORM:
                this.deletePhotoFromForm(selectedPhoto);
                break;
            case ACTION_DELETE:
                this.requestDeletePhotoFromRegistration(selectedPhoto);
                break;
        }
    }

    private void RequestOpenPhoto(AttachmentViewModel model) {
        if (photoClickListener != null)
            photoClickListener.onOpenPhotoRequested(model);
    }

    /**
     * Removes the photo only from this form's list. The stored attachment record is untouched.
     */
    private void deletePhotoFromForm(AttachmentViewModel model) {
        removePhoto(model.AttachmentId);
    }

    /**
     * Deleting the stored record is left to the listener, which also receives this view.
     */
    private void requestDeletePhotoFromRegistration(AttachmentViewModel model) {
        if (photoClickListener != null)
            photoClickListener.onOpenDeleteRequested(model, this);
    }

    private List<AttachmentViewModel> Map(List<AttachmentContentModel> photoModels) {
        if (photoModels == null)
            return new ArrayList<>(0);
        List<AttachmentViewModel> models = new ArrayList<>(photoModels.size());
        for (AttachmentContentModel item : photoModels)
            models.add(Map(item));
        return models;
    }

    /**
     * Only id, name and size come from the stored value. Status fields get placeholder values
     * until UpdateAttachmentStatus matches the row.
     */
    private AttachmentViewModel Map(AttachmentContentModel model) {
        AttachmentViewModel viewModel = new AttachmentViewModel();

        viewModel.Size = model.Size;
        viewModel.AttachmentId = model.AttachmentId;
        viewModel.FileName = model.FileName;
        viewModel.IsAvailable = false;
        viewModel.IsProcessing = true;

        return viewModel;
    }

    /**
     * Null attachments are treated as an empty list, so every row becomes unavailable and not
     * processing.
     */
    public void UpdateAttachmentStatus(List<Attachment> attachments) {
        if (attachments == null)
            // prevent null exception
            attachments = new ArrayList<>(0);
        if (listAdapter == null || listAdapter.getCount() == 0)
            return;
        // update all attachment items from list view
        for (int i = 0, last = listAdapter.getCount(); i < last; ++i) {
            AttachmentViewModel model = listAdapter.getItem(i);
            if (model == null)
                continue;
            Attachment attachment = FindMatchingAttachment(model.AttachmentId, attachments);
            if (attachment == null) {
                // no matching attachment - mark as unavailable
                model.IsAvailable = false;
                model.IsProcessing = false;
                model.IsDownloaded = false;
            } else {
                // a matching attachment - update all fields
                model.IsAvailable = true;
                // A matched row counts as processing while the attachment is syncing or
                // downloading.
                model.IsProcessing = attachment.IsSyncing() || attachment.IsDownloading();
                model.IsDownloaded = attachment.HasDownload();
                // Copies the local identifiers. removePhoto also matches on MobileAttachmentId, so
                // a row can be removed by either id.
                model.InternalId = attachment.getInternalItemID();
                model.MobileAttachmentId = attachment.getInternalIdentifier();
                model.Size = attachment.getFileSize();
            }
        }
        // Notifies once, after every row has been updated, so the list redraws a single time.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces both Photos and the adapter rows with the given list, but does not call
     * HandleDataChanged, so no new value is reported from here.
     */
    public void updateAvailableAttachments(List<AttachmentViewModel> attachments) {
        // store the attachments that are being applied
        this.Photos = mapToContentModels(attachments);
        // update attachments
        if (this.listAdapter != null)
            this.listAdapter.updateCollection(attachments);
    }

    /**
     * Linear search by identifier. The first match wins, and attachments with a null identifier
     * are skipped.
     */
    private static Attachment FindMatchingAttachment(UUID attachmentId, List<Attachment> attachments) {
        if (attachments == null || attachments.size() == 0)
            return null;
        // find from attachments by Id
        for (Attachment item : attachments)
            if (item.getIdentifier() != null && item.getIdentifier().equals(attachmentId))
                return item;
        return null;
    }

    /**
     * Returns true whenever the value's type is recognised, even if nothing parsed. For example,
     * an unparseable JSON string returns true with result unchanged. Items of other types inside a
     * list or JSONArray are dropped, and a JSONArray entry that throws is skipped.
     */
    private boolean ReadValue(List<AttachmentContentModel> result, final Object value) {
        // handle strings
        if (value instanceof String) {
            List<AttachmentContentModel> photos = CollectionFromString((String) value);
            if (photos != null)
                result.addAll(photos);
        } else if (value instanceof AttachmentContentModel[]) {
            result.addAll(Arrays.asList((AttachmentContentModel[]) value));
        } else if (value instanceof List) {
            for (Object item : (List) value)
                if (item instanceof AttachmentContentModel)
                    result.add((AttachmentContentModel) item);
        } else if (value instanceof JSONArray) {
            JSONArray photos = (JSONArray) value;
            for (int i = 0; i < photos.length(); ++i) {
                try {
                    Object item = photos.get(i);
                    AttachmentContentModel photo;
                    if (item instanceof JSONObject) {
                        // mapping is needed
                        photo = fromJSONObject((JSONObject) item);
                        if (photo != null)
                            result.add(photo);
                    } else if (item instanceof AttachmentContentModel)
                        // manually added
                        result.add((AttachmentContentModel) item);
                } catch (JSONException ignored) {
                }
            }
        } else {
            // can't handle the object type
            return false;
        }
        return true;
    }

    /**
     * Appends to both the adapter and Photos, then reports the whole list as the new JSON value. A
     * null model is ignored.
     */
    public void addPhoto(AttachmentViewModel model) {
        if (model == null)
            return;
        if (listAdapter != null)
            listAdapter.add(model);
        AttachmentContentModel contentModel = mapToContentModel(model);
        Photos.add(contentModel);
        HandleDataChanged();
    }

    /**
     * Keeps every row whose AttachmentId and MobileAttachmentId both differ from the given id;
     * null rows are dropped too. Photos is then rebuilt from the kept rows so it matches the
     * adapter. With no rows or a null id, nothing changes and nothing is reported.
     */
    public void removePhoto(UUID attachmentId) {
        if (!hasPhotos() || attachmentId == null)
            return;
        List<AttachmentViewModel> models = new ArrayList<>();
        AttachmentViewModel item;
        for (int i = 0, last = listAdapter.getCount(); i < last; ++i) {
            item = listAdapter.getItem(i);
            if (item == null || (item.AttachmentId != null && item.AttachmentId.equals(attachmentId)) ||
                    (item.MobileAttachmentId != null && item.MobileAttachmentId.equals(attachmentId)))
                continue;
            models.add(item);
        }
        // updated photos list
        listAdapter.updateCollection(models);
        Photos = mapToContentModels(models);
        // save changes
        HandleDataChanged();
    }

    /**
     * Reports the given models as the value without changing Photos or the adapter rows.
     */
    public void updatePhotosValue(List<AttachmentContentModel> models) {
        OnDataChanged(models, false);
    }

    /**
     * A null list maps to null, and a null item maps to a null entry.
     */
    private List<AttachmentContentModel> mapToContentModels(List<AttachmentViewModel> viewModels) {
        if (viewModels == null)
            return null;
        List<AttachmentContentModel> models = new ArrayList<>(viewModels.size());
        for (AttachmentViewModel item : viewModels)
            models.add(mapToContentModel(item));
        return models;
    }

    /**
     * Copies only id, name and size. Availability and download status are not part of the stored
     * value.
     */
    private AttachmentContentModel mapToContentModel(AttachmentViewModel viewModel) {
        if (viewModel == null)
            return null;
        AttachmentContentModel model = new AttachmentContentModel();
        model.AttachmentId = viewModel.AttachmentId;
        model.FileName = viewModel.FileName;
        model.Size = viewModel.Size;
        return model;
    }

    private AttachmentContentModel fromJSONObject(JSONObject jsonObject) {
        try {
            String photoStr = jsonObject.toString();
            return gson.fromJson(photoStr, AttachmentContentModel.class);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Any failure, including a parse error, is logged and yields null. ReadValue treats that as no
     * photos.
     */
    private List<AttachmentContentModel> CollectionFromString(String value) {
        try {
            AttachmentContentModel[] photos = gson.fromJson(value, AttachmentContentModel[].class);
            List<AttachmentContentModel> models = new ArrayList<>(photos.length);
            models.addAll(Arrays.asList(photos));
            return models;
        } catch (Exception e) {
            LogUtils.LogError("[FormPhotoListView][CollectionFromString] error converting from String to collection: ", e);
        }
        return null;
    }

    /**
     * In read-only mode the button is disabled. It is hidden when rows exist, or else shown with
     * the empty-state text. In editable mode it is always visible and enabled with the action
     * text.
     */
    private void UpdateView() {
        boolean readOnly = IsReadOnly();
        boolean hasPhotos = hasPhotos();

        if (readOnly) {
            addPhotoButton.setEnabled(false);
            if (hasPhotos) {
                addPhotoButton.setVisibility(View.GONE);
            } else {
                addPhotoButton.setVisibility(View.VISIBLE);
                addPhotoButton.setText(R.string.dynamicforms_attachment_photo_button_empty);
            }
        } else {
            addPhotoButton.setText(R.string.dynamicforms_attachment_photo_button_action);
            addPhotoButton.setVisibility(View.VISIBLE);
            addPhotoButton.setEnabled(true);
        }
    }

    /**
     * An empty or null Photos list is reported as null rather than as an empty JSON array. For
     * example, removing the last photo yields null.
     */
    private void HandleDataChanged() {
        // save the changes and notify
        final String value;
        if (Photos != null && Photos.size() != 0)
            value = gson.toJson(Photos);
        else
            value = null;
        OnDataChanged(value);
    }

    private boolean hasPhotos() {
        return this.listAdapter != null && this.listAdapter.getCount() > 0;
    }

    @Override
    public void UpdateValue(Object value) {

    }

    /**
     * Disposes the adapter and drops references before the base Dispose. Afterwards getAttachments
     * returns an empty list and hasPhotos is false.
     */
    @Override
    public void Dispose() {
        if (listAdapter != null)
            listAdapter.Dispose();

        listView = null;
        listAdapter = null;
        photoClickListener = null;
        selectedPhoto = null;
        gson = null;

        super.Dispose();
    }

}

/*
 * Base class for form field views. It holds the inflated view, the header and warning labels, the
 * bound value and two layers of FormViewState. Subclasses call SetView, SetHeaderLabel and
 * SetWarningLabel while building their layout, then SetInitialView and SetTitle in BindData.
 * IsReadOnly, IsHidden and IsRequired read the current ViewState first, fall back to
 * InitialViewState built from the layout model, and default to false. OnDataChanged forwards value
 * changes to the FormViewEventListener under the scope key, and UpdateRules re-applies visibility
 * and the required '*' marker when the state changes.
 */
package HelpLine.Forms.Views;

import HelpLine.Forms.Events.FormViewEventListener;
import HelpLine.Forms.Models.Layout.FormLayoutModel;
import HelpLine.Forms.Utils.BindingUtils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Global;
import mch.careware.android.Utils.StringUtils;

public class FormView {
    private FormViewEventListener listener;
    private TextView warningLabel;
    private TextView headerLabel;
    private View view;
    /**
     * Title without the '*'; UpdateRequiredLabel rebuilds the header text from it.
     */
    private String originalHeader;
    public String Scope;
    public FormViewState ViewState;
    public FormViewState InitialViewState;
    /**
     * When true, every view except a FormSignatureView reports read-only, whatever its view states
     * say.
     */
    public boolean LockedBySignature;
    protected float density;

    public boolean ValueHasChanged;
    /**
     * Last bound or changed value, checked by ResetValueBasedOnRule before clearing.
     */
    private Object value;

    public void setFormViewEventListener(FormViewEventListener listener) {
        this.listener = listener;
    }

    public boolean ShouldClearValueWhenHidden() {
        //most of the time this is the same. Only for readonly we have an exception
        return !IsReadOnly();
    }

    /**
     * Order of precedence: the signature lock first, then a non-null ViewState.ReadOnly alone, and
     * only when that is null, InitialViewState. So ViewState false overrides InitialViewState true
     * and gives false.
     */
    public boolean IsReadOnly() {
        if (this.LockedBySignature && !(this instanceof FormSignatureView)) {
            //do not ask signaturefield specific settings from a field who is locked by a signature
            return true;
        }
        if (this.ViewState != null && this.ViewState.ReadOnly != null) {
            if (this.ViewState.ReadOnly == true)
                return true;
        } else if (this.InitialViewState != null && this.InitialViewState.ReadOnly != null) {
            if (this.InitialViewState.ReadOnly == true)
                return true;
        }

        return false;
    }

    /**
     * Example: ViewState.Hidden null and InitialViewState.Hidden true gives true; setting
     * ViewState.Hidden to false then gives false.
     */
    public boolean IsHidden() {
        return (this.ViewState != null && this.ViewState.Hidden != null) ? this.ViewState.Hidden
                : this.InitialViewState != null && this.InitialViewState.Hidden != null ? this.InitialViewState.Hidden
                : false;
    }

    public boolean IsRequired() {
        return (this.ViewState != null && this.ViewState.Required != null) ? this.ViewState.Required
                : this.InitialViewState != null && this.InitialViewState.Required != null ? this.InitialViewState.Required
                : false;
    }

    public void UpdateValue(Object value) {
        //This method can be overridden
    }

    /**
     * This must run before the state queries can answer from the layout. It builds
     * InitialViewState from the model and hides the root view when Visible is false. Hidden is
     * stored as the negation of Visible, so it is never null in the initial state.
     */
    protected void SetInitialView(FormLayoutModel layoutModel) {
        // set view and value
        SetHidden(!layoutModel.Visible);
        this.value = layoutModel.Value;

        FormViewState initialViewState = new FormViewState();
        initialViewState.Hidden = !layoutModel.Visible;
        initialViewState.ReadOnly = layoutModel.Readonly;
        initialViewState.Required = layoutModel.Required;
        this.InitialViewState = initialViewState;
        this.Scope = layoutModel.Scope;
    }

    private void SetHidden(boolean hidden) {
        if (this.view != null) {
            this.view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    protected void SetView(View view) {
        this.view = view;
    }

    public View GetView() {
        return this.view;
    }

    protected void SetWarningLabel(TextView warningLabel) {
        this.warningLabel = warningLabel;
        ClearValidationMessage();
    }

    protected void SetHeaderLabel(TextView headerLabel) {
        this.headerLabel = headerLabel;
        //Update the header so the *-sign can be added if required
        UpdateRequiredLabel(new FormViewState());
    }

    protected void SetTitle(String title) {
        if (this.headerLabel == null) {
            return;
        }
        this.originalHeader = title;
        this.headerLabel.setText(title);
        this.headerLabel.setVisibility(StringUtils.IsNullOrWhiteSpace(title) ? View.GONE : View.VISIBLE);

        // An empty FormViewState has Required null, so UpdateRequiredLabel skips its early return
        // and appends '*' whenever IsRequired is true.
        UpdateRequiredLabel(new FormViewState());
    }

    protected String getTitle() {
        return getTitle(false);
    }

    /**
     * Returns the title of the view if there is one.
     * @param raw If set to true, the original value is returned. If false the current value
     * displayed in the header is returned.
     *  @return The title of the view, or null if there is none.
     */
    protected String getTitle(boolean raw) {
        if (raw) {
            return this.originalHeader;
        }
        return this.headerLabel != null ? this.headerLabel.getText().toString() : null;
    }

    /**
     * A warning counts only if the label exists, is visible and shows non-blank text.
     */
    public boolean HasWarning() {
        return warningLabel != null && warningLabel.getVisibility() == View.VISIBLE
                && !StringUtils.IsNullOrWhiteSpace(warningLabel.getText().toString());
    }

    public boolean ViewIsVisibleWithSuperview() {
        return ViewIsVisibleWithSuperview(this.view);
    }

    /**
     * Walks up the parent chain, and any non-visible view on the way gives false. Reaching a
     * SwipeRefreshLayout, a null parent or a parent that is not a View ends the walk with true.
     */
    public boolean ViewIsVisibleWithSuperview(View view) {
        if (view == null) {
            return false;
        }
        if (view instanceof SwipeRefreshLayout) {
            return true;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.getParent() == null) {
            return true;
        }
        if (view.getParent() instanceof View) {
            return ViewIsVisibleWithSuperview((View) view.getParent());
        }
        return true;
    }

    public void HandleValidationResult(java.util.List<String> messages){
        SetValidationMessages(messages);
    }

    protected void ClearValidationMessage() {
        SetValidationMessages(new ArrayList<String>(0));
    }

    //Displays a specific message
    protected void SetValidationMessage(String message) {
        List<String> messages = new ArrayList<String>(1);
        messages.add(message);
        SetValidationMessages(messages);
    }

    /**
     * A missing label, or a list whose entries are all null or blank, hides the label; otherwise
     * the joined text is shown.
     */
    protected void SetValidationMessages(List<String> messages) {
        if (warningLabel == null || AllMessageEmpty(messages)) {
            if (warningLabel != null) {
                warningLabel.setVisibility(View.GONE);
            }
            return;
        }
        String message = JoinMessages(messages);
        warningLabel.setText(message);
        warningLabel.setVisibility(View.VISIBLE);
    }

    private static boolean AllMessageEmpty(List<String> messages) {
        if (messages == null || messages.size() == 0) {
            return true;
        }

        for (String message : messages) {
            if (!StringUtils.IsNullOrWhiteSpace(message)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A newline is added only once the builder holds text, so leading empty strings add nothing:
     * ["", "a", "", "b"] gives "a\n\nb".
     */
    private static String JoinMessages(List<String> messages) {
        if (messages == null || messages.size() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (String message : messages) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(message);
        }
        return builder.toString();
    }

    /**
     * Alias for OnDataChanged(value, true)
     */
    protected void OnDataChanged(Object value) {
        OnDataChanged(value, true);
    }

    /**
     * If update is set to true, the listener will be notified of the change.
     * Set to false if the change was made from the library and should not be manually changed by the user (e.g. clear hidden values)
     */
    protected void OnDataChanged(Object value, boolean update) {
        // The value is stored even when no event follows. A blank Scope also skips setting
        // ValueHasChanged, because the event is keyed by scope.
        this.value = value;

        //only notify if updating is requested
        if(!update) {
            return;
        }

        if (StringUtils.IsNullOrWhiteSpace(this.Scope)) {
            return;
        }

        this.ValueHasChanged = true;
        if (this.listener == null) {
            return;
        }
        this.listener.onDataChanged(BindingUtils.GetScopeKey(this.Scope), value);
    }

    public void UpdateRules(FormViewState newViewState) {
        if (ViewStateChanged(newViewState)) {
            UpdateHidden();
            UpdateRequiredLabel(newViewState);
        }
    }

    /**
     * Exactly one null state counts as a change. Otherwise Hidden and Required are compared with
     * the current ViewState, while ReadOnly is compared with IsReadOnly, which also reflects the
     * signature lock and InitialViewState.
     */
    protected boolean ViewStateChanged(FormViewState newViewState) {
        if (newViewState == null && this.ViewState == null) {
            return false;
        }
        if (newViewState == null || this.ViewState == null) {
            return true;
        }

        return newViewState.Hidden != this.ViewState.Hidden
                || newViewState.ReadOnly != new Boolean(IsReadOnly())
                || newViewState.Required != this.ViewState.Required;
    }

    protected void UpdateHidden() {
        if (this.view == null) {
            return;
        }
        int visibility = IsHidden() ? View.GONE : View.VISIBLE;
        if (visibility != this.view.getVisibility()) {
            this.view.setVisibility(visibility);
        }
    }

    /**
     * Returns early when the new state's Required is set and already equals IsRequired; otherwise
     * the header becomes the original title, plus '*' if required.
     */
    private void UpdateRequiredLabel(FormViewState newViewState) {
        if (this.headerLabel == null || StringUtils.IsNullOrWhiteSpace(this.originalHeader)) {
            return;
        }
        if (newViewState.Required != null && IsRequired() == newViewState.Required) {
            return;
        }
        this.headerLabel.setText(this.originalHeader + (IsRequired() ? "*" : ""));
    }

    /**
     * Copies ViewState only, not InitialViewState; with no ViewState all three flags are null.
     */
    public FormViewState CopyCurrentViewState() {
        FormViewState copy = new FormViewState();
        copy.ReadOnly = this.ViewState != null ? this.ViewState.ReadOnly : null;
        copy.Hidden = this.ViewState != null ? this.ViewState.Hidden : null;
        copy.Required = this.ViewState != null ? this.ViewState.Required : null;

        return copy;
    }

    protected void showToast(WeakReference<FragmentActivity> reference, String message) {
        showToast(reference, message, Toast.LENGTH_LONG);
    }

    /**
     * Nothing is shown when the reference is null or its activity has been collected.
     */
    protected void showToast(WeakReference<FragmentActivity> reference, String message, int duration) {
        FragmentActivity activity = null;
        if (reference != null) {
            activity = reference.get();
        }
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, message, duration).show();
    }

    /**
     * This acts only while a ViewState exists whose Hidden is null. If the field started hidden,
     * the new state shows it and a value is present, then the value is cleared and null is
     * reported through OnDataChanged.
     */
    protected void ResetValueBasedOnRule(FormViewState newViewState) {
        if (this.InitialViewState == null || this.ViewState == null || this.ViewState.Hidden != null) {
            return;
        }

        if (this.InitialViewState.Hidden != null &&
                this.InitialViewState.Hidden == true &&
                newViewState != null &&
                newViewState.Hidden != null &&
                newViewState.Hidden == false &&
                this.value != null) {
            this.value = null;
            OnDataChanged(null);
        }
    }

    /**
     * Returns an empty string instead of null when there is no global application context.
     */
    protected String getString(int resid) {
        Context context = Global.getGlobalApplicationContext();
        if (context != null) {
            return context.getString(resid);
        }
        return "";
    }

    /**
     * With every flag null, the state queries fall back to InitialViewState again.
     */
    public void ResetViewState() {
        this.ViewState = new FormViewState();
    }

    /**
     * After this, GetView returns null, SetTitle does nothing and validation messages are no
     * longer shown.
     */
    public void  Dispose() {
        this.listener = null;
        this.view = null;
        this.warningLabel = null;
        this.headerLabel = null;
    }
}

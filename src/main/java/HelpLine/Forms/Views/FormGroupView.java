package HelpLine.Forms.Views;

import HelpLine.Forms.Models.Layout.FormGroupModel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

/**
 * Container that lays out child form views under an optional header. Binding sets only the header;
 * children come in through AddView or GetContainer.
 */
public class FormGroupView extends FormView {

    /**
     * Defines the label used to display this groups header information
     */
    private TextView groupHeader;

    /**
     * Defines the layout in which child items should be added
     */
    private LinearLayout groupContainer;

    /**
     * Constructor
     *
     * @param viewParent The layout were to add the view
     */
    public FormGroupView(Context context, LinearLayout viewParent) {
        super();

        CreateView(context, viewParent);
    }

    /**
     * Creates the view for this instance
     *
     * @param viewParent The layout were to add the view
     */
    private void CreateView(Context context, LinearLayout viewParent) {
        // inflate the view from the layout resource
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.form_groupview, viewParent, false);

        SetView(view);

        groupHeader = view.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(groupHeader);

        groupContainer = view.findViewById(R.id.formGroupContainer);

        // Removes any children declared in the layout, so the group starts empty.
        if (groupContainer != null)
            groupContainer.removeAllViews();
    }

    /**
     * Binds the given model to the view
     *
     * @param model The model to bind
     */
    public void BindData(FormGroupModel model) {
        SetInitialView(model);

        if (groupHeader != null) {
            groupHeader.setText(model.Label);
            groupHeader.setVisibility(StringUtils.IsNullOrWhiteSpace(model.Label) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Adds the given view into the layout zone of group view
     *
     * @param viewToAdd The view to add.
     */
    public void AddView(FormView viewToAdd) {
        // A missing container, a null view or a view without an inflated root are ignored without
        // error.
        if (groupContainer == null || viewToAdd == null) return;

        View container = viewToAdd.GetView();

        if (container != null) {
            // Child roots are inflated without a parent, so addView accepts them. A view that is
            // already in a parent would make addView throw IllegalStateException.
            groupContainer.addView(container);
        }
    }

    /**
     * Returns the container
     *
     * @return The container for this group
     */
    public LinearLayout GetContainer() {
        // Returns the live layout; views added to it directly bypass the checks in AddView.
        return groupContainer;
    }

    /**
     * Updates the views based on current rules, binds new rules
     *
     * @param state The updated state to work upon.
     */
    @Override
    public void UpdateRules(FormViewState state) {
        super.UpdateRules(state);

        ResetValueBasedOnRule(state);
    }
}

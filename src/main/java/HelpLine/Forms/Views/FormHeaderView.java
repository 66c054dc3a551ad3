package HelpLine.Forms.Views;

import HelpLine.Forms.Models.Layout.FormHeaderLayoutModel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mch.careware.android.R;

/**
 * Label-only form view that shows a section title and holds no value and no input.
 */
public class FormHeaderView extends FormView {

    /**
     * Defines the header label
     */
    private TextView header;


    // region view logic

    /**
     * Constructor
     *
     * @param viewParent The layout were to add the view
     */
    public FormHeaderView(Context context, LinearLayout viewParent) {
        super();

        CreateView(context, viewParent);
    }

    /**
     * Creates the view for this instance
     *
     * @param viewParent The layout were to add the view
     * @param context    The context to use to create the view.
     */
    private void CreateView(Context context, LinearLayout viewParent) {
        // inflate the view from the layout resource
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false, so the owner adds GetView() to a parent itself.
        View view = inflater.inflate(R.layout.form_headerview, viewParent, false);

        SetView(view);

        header = view.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(header);

        // Density is the pixel count per dp, for example 2.0 on a 320 dpi screen.
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Binds the given model to the view
     *
     * @param model The model to bind
     */
    public void BindData(FormHeaderLayoutModel model) {
        SetInitialView(model);

        SetTitle(model.Label);
    }

    // endregion view logic
}

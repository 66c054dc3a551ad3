/*
 * Shows a form label. The constructor inflates the label layout and registers its header text view
 * with the base form view. BindData then applies the layout model's initial settings and uses its
 * Label text as the title.
 */
package HelpLine.Forms.Views;

import HelpLine.Forms.Models.Layout.FormLabelLayoutModel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mch.careware.android.R;

public class FormLabelView extends FormView {

    private TextView header;

    public FormLabelView(Context context, LinearLayout layout) {
        CreateView(context, layout);
    }

    private void CreateView(Context context, LinearLayout layout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false for attachToRoot means the parent only supplies layout parameters, and
        // adding the view to it is left to the caller.
        View view = inflater.inflate(R.layout.form_labelview, layout, false);
        SetView(view);

        header = view.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(header);

        // save the density for later
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void BindData(FormLabelLayoutModel labelModel) {
        SetInitialView(labelModel);
        SetTitle(labelModel.Label);
    }
}

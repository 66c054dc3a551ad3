/*
 * Shows a placeholder for a layout model by naming its Type in an italic message on a light blue
 * panel. It builds the same header and warning labels as the other FormView subclasses. BindData
 * applies visibility, initial state and title through the base class before setting the message.
 */
package HelpLine.Forms.Views;

import HelpLine.Forms.Models.Layout.FormUnknownLayoutModel;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;

public class FormUnknownView extends FormView {
    private TextView unknownTextView;

    public FormUnknownView(Context context, LinearLayout viewContainer) {
        CreateView(context, viewContainer);
    }

    private void CreateView(final Context context, LinearLayout viewContainer) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.form_unknownview, viewContainer, false);
        SetView(view);

        unknownTextView = (TextView) view.findViewById(R.id.formUnknownText);
        view.findViewById(R.id.formUnknownBackGround).setBackgroundColor(ColorHelper.getColor(context,R.color.supportive_light_blue));

        TextView textView = (TextView) view.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(textView);

        TextView warningLabel = (TextView) view.findViewById(R.id.formWarningLabel);
        SetWarningLabel(warningLabel);

        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void BindData(FormUnknownLayoutModel layoutModel) {
        SetInitialView(layoutModel);
        SetTitle(layoutModel.Label);
        // The localized string is a format pattern whose placeholder receives the Type wrapped in
        // bold tags, and Html.fromHtml turns the tags into text styling.
        this.unknownTextView.setText(Html.fromHtml("<i>" + String.format(getString(R.string.dynamicforms_unknown_element), "<b>" + layoutModel.Type + "<b/></i>")));
    }
}

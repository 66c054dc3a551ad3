/*
 * Relays a drop-down selection message to a weakly held form view model, tagged with the scope set
 * beforehand through setScope; Dispose drops the view model so later messages are ignored.
 */
package HelpLine.Forms.Handlers;

import HelpLine.Forms.ViewModels.FormViewModel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import mch.careware.android.Utils.StringUtils;

public class FormDropDownPickerHandler extends Handler {

    private WeakReference<FormViewModel> viewModelWeakReference;
    /**
     * Passed unchanged with each selection; stays null until setScope is called.
     */
    private String scope;

    public FormDropDownPickerHandler(FormViewModel viewModel) {
        viewModelWeakReference = new WeakReference<>(viewModel);
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public void handleMessage(Message msg) {

        Bundle bundle = msg.getData();
        if (bundle == null) return;
        if (!bundle.containsKey("selected_option")) return;

        String selectedOption = bundle.getString("selected_option");

        if (viewModelWeakReference == null) return;
        FormViewModel viewModel = viewModelWeakReference.get();
        if (viewModel == null) return;
        // A blank or whitespace-only selection is reported as null, e.g. "  " becomes null.
        viewModel.HandleOptionSelected(scope, StringUtils.IsNullOrWhiteSpace(selectedOption) ? null : selectedOption);

    }

    public void Dispose() {
        viewModelWeakReference = null;
    }
}

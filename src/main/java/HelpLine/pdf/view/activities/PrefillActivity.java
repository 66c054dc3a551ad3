/*
 * Screen for entering prefill values. It attaches date and time pickers to the start date and
 * start time fields and binds a PrefillViewModel as its data context. It takes its close handler
 * from the PrefillActivityModel it was started with. Pressing back asks for confirmation. On yes,
 * the data context is parsed and the close handler is notified before the screen finishes.
 */
package HelpLine.pdf.view.activities;

import HelpLine.pdf.infrastructure.ActivityBase;
import HelpLine.pdf.infrastructure.generic.OnCloseHandler;
import HelpLine.pdf.infrastructure.models.PrefillActivityModel;
import HelpLine.pdf.view.controls.DateControlHandler;
import HelpLine.pdf.view.controls.DialogWindow;
import HelpLine.pdf.view.controls.TimeControlHandler;
import HelpLine.pdf.view.viewmodels.PrefillViewModel;

import android.os.Bundle;
import android.widget.EditText;

import mch.careware.android.R;

public class PrefillActivity extends ActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefill);

        // The handlers are not kept here; they work through the listeners they attach to the
        // fields.
        new DateControlHandler(this, (EditText)withId(R.id.txtStartDate));
        new TimeControlHandler(this, (EditText)withId(R.id.txtStartTime));

        // The model this activity was started with must be a PrefillActivityModel, or this cast
        // throws ClassCastException.
        closeHandler = ((PrefillActivityModel)getModel()).getCloseHandler();

        setDataContext(PrefillViewModel.class);
    }

    private OnCloseHandler closeHandler;
    public void processOnCloseHandler() {
        getDataContext().parse();
        getCloseHandler().onClose(this);
    }

    public OnCloseHandler getCloseHandler() { return closeHandler; }

    @Override
    public void onBackPressed() {
        final PrefillActivity me = this;
        new DialogWindow(this, new DialogWindow.Callback() {
            @Override
            public void execute(int dialogResult) {
                // 1: "yes" was chosen
                if (dialogResult == 1)
                    me.processOnCloseHandler();

                // DialogWindow only sends 1 or -1, so either button closes the screen, and only
                // yes runs the close handler first.
                if (dialogResult != 0)
                    me.finish();
            }
        }).show();
    }
}

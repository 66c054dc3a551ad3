/*
 * Opens the prefill screen for a shared prefill model and keeps the model that comes back. The
 * command passes itself into the PrefillActivityModel as the close handler. onClose then receives
 * the closing activity and copies its prefill model into the shared field that getResult returns.
 */
package HelpLine.pdf.view.commands.editforms;

import HelpLine.pdf.infrastructure.ActivityBase;
import HelpLine.pdf.infrastructure.generic.OnCloseHandler;
import HelpLine.pdf.infrastructure.models.DocumentModel;
import HelpLine.pdf.infrastructure.models.ModelBase;
import HelpLine.pdf.infrastructure.models.PrefillActivityModel;
import HelpLine.pdf.view.activities.PrefillActivity;
import HelpLine.pdf.view.commands.ResultCommand;

import android.view.View;

public class OpenPrefillingCommand extends ResultCommand implements OnCloseHandler {
    /**
     * Static, so every instance shares one model: a result stored through any command is what all
     * of them open and return next.
     */
    private static ModelBase prefillModel = new DocumentModel();

    public OpenPrefillingCommand(ActivityBase context)
    {
        super(context);
    }

    @Override
    public Object getResult() { return prefillModel; }

    @Override
    public void onClick(View view) {
        ModelBase model = new PrefillActivityModel(this, prefillModel);
        getContext().start(PrefillActivity.class, model);
    }

    @Override
    public void onClose(ActivityBase sender) {
        prefillModel = ((PrefillActivityModel) sender.getModel()).getPrefillModel();
    }


}

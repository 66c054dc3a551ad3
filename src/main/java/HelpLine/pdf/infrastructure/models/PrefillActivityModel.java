/*
 * Model pairing a close handler with a prefill document model.
 */
package HelpLine.pdf.infrastructure.models;

import HelpLine.pdf.infrastructure.generic.OnCloseHandler;

public class PrefillActivityModel extends ModelBase {

    private final OnCloseHandler closeHandler;
    private final DocumentModel prefillModel;

    public PrefillActivityModel(OnCloseHandler closeHandler, ModelBase prefillModel) {
        this.closeHandler = closeHandler;
        // Any ModelBase is accepted but cast to DocumentModel, so another type throws
        // ClassCastException; null passes the cast.
        this.prefillModel = (DocumentModel) prefillModel;
    }

    public OnCloseHandler getCloseHandler() {
        return closeHandler;
    }

    public DocumentModel getPrefillModel() {
        return prefillModel;
    }
}

package HelpLine.Forms.Events;

import HelpLine.Forms.Views.FormBarcodeArrayView;

import java.util.UUID;

/**
 * Listener to interact with the main form ui to add/replace barcodes in a list
 */

public interface FormBarcodeArrayRequestListener {

    /**
     * Asks for several barcodes to be scanned into this view. requestId identifies this request.
     */
    void onScanMultipleBarCodesRequested(FormBarcodeArrayView formBarcodeArrayView, int minimumCount, boolean strictSequence, boolean ignoreDuplicates, UUID requestId);

    void onBarCodeAddRequested(FormBarcodeArrayView formBarcodeArrayView, boolean scanByCamera);

    /**
     * barcodeId names the entry in the view to be replaced.
     */
    void onReplaceBarCodeRequested(FormBarcodeArrayView formBarcodeArrayView, UUID barcodeId);

}

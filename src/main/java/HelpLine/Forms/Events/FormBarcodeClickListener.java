package HelpLine.Forms.Events;

/**
 * Interface for callback to form container / main activity where the barcode is requested to be scanned
 */

public interface FormBarcodeClickListener {

    /**
     * fieldId and metadata identify the field the scan is for.
     */
    void onBarcodeScanRequested(String fieldId, String metadata);

}

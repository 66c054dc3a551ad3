package HelpLine.Forms.Events;

import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;
import HelpLine.Forms.Models.Results.BarcodeScanMatchResult;

import java.util.List;

/**
 * Listener for live barcode validation during the barcode collection scanning process
 */

public interface FormBarcodeScanValidationListener {

    /**
     * Called for each scanned code while scanning continues.
     */
    BarcodeScanMatchResult onRequestMatchBarCode(String code, String pattern);

    /**
     * Receives the whole list once scanning ends.
     */
    void onBarCodeScanFinished(List<BarcodeArrayContentModel> scanResult);

}

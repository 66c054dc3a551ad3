package HelpLine.Forms.Events;

import android.view.View;

/**
 * Interface for callback to form container / main activity where a barcode is selected
 */

public interface FormBarcodeArrayListClickListener {

    /**
     * barcodeIndex is the position of the selected barcode in the list.
     */
    void onBarcodeSelected(View view, int barcodeIndex);

}

/*
 * Holds one barcode's value, type, symbology, tag code and tag name, and its timestamp.
 */
package mch.careware.android.ViewModels.Forms.Data;

import java.util.Date;

public class FormBarcodeViewModel {
    public String BarcodeValue;
    public String BarcodeType;
    public String BarcodeSymbology;
    public String BarcodeTagCode;
    public String BarcodeTagName;
    public Date BarcodeDateTime;
}

/*
 * Lists the barcode types the app can handle, with Unsupported as the catch-all.
 */
package HelpLine.Barcodes;

public enum Symbology
{
    Code128,
    Code39,
    Code93,
    ITF,
    QR,
    EAN13,
    EAN8,
    UPCA,
    UPCE,
    PDF417,
    CODABAR,
    Unsupported
}

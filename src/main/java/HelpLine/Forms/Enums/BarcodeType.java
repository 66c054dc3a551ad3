package HelpLine.Forms.Enums;

/**
 * Enumeration of mode types for barcodes:
 * Single      | barcode column with a single barcode value or field containing a single barcode string
 * Collection  | containing a array of barcode values
 */

public enum BarcodeType {
    Single(0),
    Collection(1);
    private int mode;
    BarcodeType(int i) {
        this.mode = i;
    }
    /**
     * This number is what fromInteger reads back, so keep the two in sync.
     */
    public int GetMode() {
        return this.mode;
    }
    /**
     * Any value other than 0 or 1 falls back to Single.
     */
    public static BarcodeType fromInteger(int x) {
        switch(x) {
            case 0:
                return Single;
            case 1:
                return Collection;
        }
        return Single;
    }
}

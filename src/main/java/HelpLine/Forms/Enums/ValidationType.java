package HelpLine.Forms.Enums;

/**
 * Enumeration of the possible validation types
 * Text                         | normal text
 * Integer                      | only integers
 * Decimal                      | only decimals / floating points
 * BarcodeSingle                | only a single barcode
 * BarcodeCollection            | barcode scanner is used for scanning barcode collections
 * Date                         | only date part
 * Time                         | only time part
 * DateTime                     | time and date part both
 */

public enum ValidationType {
    /**
     * These numbers differ from TextType's, e.g. Integer is 4 here and 3 there. Never map one enum
     * to the other by number.
     */
    Text(0),
    Date(1),
    Time(2),
    DateTime(3),
    Integer(4),
    Decimal(5),
    BarcodeSingle(6),
    BarcodeCollection(7);


    private int mode;

    ValidationType(int i) {
        this.mode = i;
    }

    public int GetMode() {
        return this.mode;
    }


    /**
     * There is no case 0, so zero and any unknown value both return Text.
     */
    public static ValidationType fromInteger(int x) {
        switch (x) {
            case 1:
                return Date;
            case 2:
                return Time;
            case 3:
                return DateTime;
            case 4:
                return Integer;
            case 5:
                return Decimal;
            case 6:
                return BarcodeSingle;
            case 7:
                return BarcodeCollection;
        }
        return Text;
    }
}

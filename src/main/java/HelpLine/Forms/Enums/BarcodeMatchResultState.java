package HelpLine.Forms.Enums;

/**
 * Flags which contain states when a barcode is scanned in a collection
 * If every scanned barcode is contained in the collection pattern, AllMatched is set
 * If some barcodes are not matched, but the array is not yet full, PartialMatch is set
 * If none of the barcodes is matched but some format is scanned, then AddedToExtras is set
 * If the barcode does not fit any of the appearing pattern, then Rejected is set
 */

public class BarcodeMatchResultState {

    /**
     * Each value is a distinct bit, so states can be combined with a bitwise or.
     */
    public static final int Unknown = 0;
    public static final int AllMatched = 1;
    public static final int PartialMatch = 2;
    public static final int AddedToExtras = 4;

    public static final int Rejected = 8;


    /**
     * True when every bit of flag is set. With Unknown (0) it is always true.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

}

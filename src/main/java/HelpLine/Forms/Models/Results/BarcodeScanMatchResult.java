package HelpLine.Forms.Models.Results;

/**
 * Contains the result of matching a single barcode scan to barcode targets.
 */
public class BarcodeScanMatchResult {
    public int State;
    /**
     * Boxed so it can be null when no count applies.
     */
    public Integer RemainingScanCount;
    public boolean WasAdded;
    public boolean WasRejected;
}

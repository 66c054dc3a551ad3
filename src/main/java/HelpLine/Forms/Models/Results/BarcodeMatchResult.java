package HelpLine.Forms.Models.Results;

import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the result of matching barcodes to barcode targets.
 */
public class BarcodeMatchResult {
    /**
     * Meaning of the numeric states is not defined here; callers compare raw values.
     */
    public int State;
    /**
     * Starts empty rather than null, so callers can iterate without a check.
     */
    public List<BarcodeArrayContentModel> RejectedBarCodes = new ArrayList<>(0);
}

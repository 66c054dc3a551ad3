/*
 * Configures the BarcodeScanner decoder from the Manatee Works library for this app. Initialize
 * registers a license for each code type, then sets the scan direction and active code types. It
 * also sets a scanning rectangle per type, the effort level, the result type and minimum lengths.
 * The Rect constants describe scanning areas; Initialize itself uses only RECT_FULL_1D and
 * RECT_FULL_2D.
 */
package mch.careware.android.Utils;

import android.graphics.Rect;

import com.manateeworks.BarcodeScanner;

public class BarcodeUtils {
    public static final Rect RECT_LANDSCAPE_1D = new Rect(3, 20, 94, 60);
    /**
     * The landscape, portrait and full 2D rectangles are identical, so 2D scanning uses the same
     * area in every orientation; only the 1D rectangles differ.
     */
    public static final Rect RECT_LANDSCAPE_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_PORTRAIT_1D = new Rect(20, 3, 60, 94);
    public static final Rect RECT_PORTRAIT_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_FULL_1D = new Rect(3, 3, 94, 94);
    public static final Rect RECT_FULL_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_DOTCODE = new Rect(30, 20, 40, 60);

    public static final int USE_RESULT_TYPE = 2;
    public static final boolean PDF_OPTIMIZED = false;

    /**
     * The same code type numbers appear in the license and rectangle lists, and five of them in
     * the minimum-length list, so adding a type means adding it to each list. Only type 1 gets
     * RECT_FULL_2D; every other registered type scans over RECT_FULL_1D.
     */
    public static void Initialize(){
        // Register the license for each code type
        BarcodeScanner.MWBregisterCode(256, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
        BarcodeScanner.MWBregisterCode(8, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
        BarcodeScanner.MWBregisterCode(512, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
        BarcodeScanner.MWBregisterCode(32, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
        BarcodeScanner.MWBregisterCode(16, "user", "key");
        BarcodeScanner.MWBregisterCode(64, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
        BarcodeScanner.MWBregisterCode(1, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
        BarcodeScanner.MWBregisterCode(4, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
        BarcodeScanner.MWBregisterCode(1024, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
        BarcodeScanner.MWBregisterCode(4096, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");
        BarcodeScanner.MWBregisterCode(8192, "YOUR_LICENSE_USER", "YOUR_LICENSE_KEY");

        // Change direction from VERTICAL, HORIZONTAL, or BOTH
        BarcodeScanner.MWBsetDirection(3);

        // Enable all registered code types
        BarcodeScanner.MWBsetActiveCodes(14205);

        // Setup scanning rectangles
        BarcodeScanner.MWBsetScanningRect(256, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(8, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(512, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(32, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(16, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(64, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(1, RECT_FULL_2D);
        BarcodeScanner.MWBsetScanningRect(4, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(1024, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(4096, RECT_FULL_1D);
        BarcodeScanner.MWBsetScanningRect(8192, RECT_FULL_1D);

        BarcodeScanner.MWBsetLevel(3);
        BarcodeScanner.MWBsetResultType(USE_RESULT_TYPE);

        // Set minimal code length for specified codes
        BarcodeScanner.MWBsetMinLength(256, 5);
        // Together with the line above, five types get a minimum length of 5; the other registered
        // types get no minimum set here.
        BarcodeScanner.MWBsetMinLength(8192, 5);
        BarcodeScanner.MWBsetMinLength(8, 5);
        BarcodeScanner.MWBsetMinLength(1024, 5);
        BarcodeScanner.MWBsetMinLength(4096, 5);
    }
}

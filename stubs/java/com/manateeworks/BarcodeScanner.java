// Stand-in for the ManateeWorks barcode SDK (a camera barcode scanner with native code), which no registry
// serves: the MWB* settings calls are kept, and an image handed to it for decoding is decoded by ZXing.
// The licence registration is never granted: MWBregisterCode keeps nothing and always answers that it failed.
package com.manateeworks;

import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeScanner {
    public static final int MWB_RTREG_INVALID_KEY = -1;

    private static final String[] TYPE_NAMES = { "None", "Datamatrix", "Code 39", "Databar 14", "EAN 13", "EAN 8", "UPC A",
            "UPC E", "Code 128", "Code 128 GS1", "PDF417", "QR", "AZTEC", "Code 25 Interleaved", "Code 25 Standard",
            "Code 93", "Codabar", "Databar Expanded", "Databar Limited", "Databar 14 Stacked", "Dotcode", "Code 11",
            "MSI Plessey" };

    public static int MWBregisterCode(int codeMask, String userName, String key) { return MWB_RTREG_INVALID_KEY; }
    public static int MWBsetDirection(int direction) { return 0; }
    public static int MWBsetActiveCodes(int codeMask) { return 0; }
    public static int MWBsetScanningRect(int codeMask, Rect rect) { return 0; }
    public static int MWBsetLevel(int level) { return 0; }
    public static int MWBsetResultType(int resultType) { return 0; }
    public static int MWBsetMinLength(int codeMask, int minLength) { return 0; }

    /** Decodes a grey image (one byte a pixel, as a camera preview's Y plane) with ZXing; null when nothing is found. */
    public static MWResult MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        try {
            Result decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false))));
            MWResult result = new MWResult();
            result.text = decoded.getText();
            result.bytes = decoded.getRawBytes() != null ? decoded.getRawBytes() : decoded.getText().getBytes();
            result.bytesLength = result.bytes.length;
            result.type = typeOf(decoded.getBarcodeFormat());
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static int typeOf(BarcodeFormat format) {
        switch (format) {
            case DATA_MATRIX: return 1;
            case CODE_39: return 2;
            case RSS_14: return 3;
            case EAN_13: return 4;
            case EAN_8: return 5;
            case UPC_A: return 6;
            case UPC_E: return 7;
            case CODE_128: return 8;
            case PDF_417: return 10;
            case QR_CODE: return 11;
            case AZTEC: return 12;
            case ITF: return 13;
            case CODE_93: return 15;
            case CODABAR: return 16;
            case RSS_EXPANDED: return 17;
            default: return 0;
        }
    }

    public static class MWResult {
        public byte[] bytes;
        public int bytesLength;
        public int type;
        public String text;
        public boolean isGS1;

        public static String getTypeName(int typeId) {
            return typeId > 0 && typeId < TYPE_NAMES.length ? TYPE_NAMES[typeId] : TYPE_NAMES[0];
        }
    }
}

/*
 * Draws text as a black-and-white barcode bitmap. The Symbology is mapped to a ZXing format, ZXing
 * encodes the text into a bit matrix of the requested size, and each matrix cell becomes one
 * pixel. Each failure path returns null instead of throwing.
 */
package HelpLine.Barcodes;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class BarcodeImageGenerator
{
    public static Bitmap CreateBarcodeImage(String text, Symbology symbology, int forcedWidth, int forcedHeight)
    {
        // Unsupported is rejected here because the converter would otherwise map it silently to
        // CODE_128.
        if (text == null || text.isEmpty() || symbology == Symbology.Unsupported)
            return null;

        BarcodeFormat barcodeFormat = SymbologyConverter.ConvertSymbologyToZXingBarcodeFormat(symbology);

        Bitmap bitmap;

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        BitMatrix bitMatrix;

        try
        {
            // Encoder exceptions cover text that the chosen format cannot hold, such as letters in
            // EAN13. They are turned into a null result.
            bitMatrix = multiFormatWriter.encode(text, barcodeFormat, forcedWidth, forcedHeight, null);
        }
        catch (WriterException | IllegalArgumentException | ArrayIndexOutOfBoundsException e)
        {
            return null;
        }

        // The size is read back from the matrix because it can differ from forcedWidth and
        // forcedHeight.
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++)
        {
            int offset = y * width;

            for (int x = 0; x < width; x++)
            {
                // Pixels are stored row by row: with width 200, cell (5, 2) lands at index 2 * 200
                // + 5 = 405.
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

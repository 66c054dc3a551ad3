/*
 * Translates between the app's Symbology enum and three outside vocabularies: PDF field value
 * strings, the scanner library's type names and ids, and ZXing BarcodeFormat. Symbology acts as
 * the hub, so the cross conversions chain two steps, one into Symbology and one out of it. Inbound
 * conversions send anything unknown to Unsupported. Outbound conversions pick a fallback instead:
 * Code 128 for scanner names and ZXing formats, and an empty string for PDF values.
 */
package HelpLine.Barcodes;

import com.google.zxing.BarcodeFormat;
import com.manateeworks.BarcodeScanner;

import mch.careware.android.Utils.StringUtils;

public class SymbologyConverter
{
    /**
     * The type name strings as the scanner library reports them, spaces included. The switch in
     * ConvertManateeWorksTypeNameToSymbology matches them exactly and is case-sensitive.
     */
    public class ManateeWorksTypeNames
    {
        public static final String AZTEC = "AZTEC";
        public static final String Code11 = "Code 11";
        public static final String Code128 = "Code 128";
        public static final String Code128GS1 = "Code 128 GS1";
        public static final String Code25Interleaved = "Code 25 Interleaved";
        public static final String Code25Standard = "Code 25 Standard";
        public static final String Code39 = "Code 39";
        public static final String Code93 = "Code 93";
        public static final String Datamatrix = "Datamatrix";
        public static final String Codabar = "Codabar";
        public static final String Databar14 = "Databar 14";
        public static final String Databar14Stacked = "Databar 14 Stacked";
        public static final String DatabarExpanded = "Databar Expanded";
        public static final String DatabarLimited = "Databar Limited";
        public static final String Dotcode = "Dotcode";
        public static final String EAN13 = "EAN 13";
        public static final String EAN8 = "EAN 8";
        public static final String QR = "QR";
        public static final String MSIPlessey = "MSI Plessey";
        public static final String None = "None";
        public static final String PDF417 = "PDF417";
        public static final String UPCA = "UPC A";
        public static final String UPCE = "UPC E";
    }

    /**
     * The strings written to and read from PDF form fields. The two switch methods below map them
     * one-to-one with the Symbology values, except Unsupported.
     */
    public class SymbologyFieldNames
    {
        public static final String Code128 = "Code128";
        public static final String Code39 = "Code39";
        public static final String Code93 = "Code93";
        public static final String ITF = "ITF";
        public static final String QR = "QR";
        public static final String EAN13 = "EAN13";
        public static final String EAN8 = "EAN8";
        public static final String UPCA = "UPCA";
        public static final String UPCE = "UPCE";
        public static final String PDF417 = "PDF417";
        public static final String CODABAR = "CODABAR";
        public static final String RSS14 = "RSS14";
        public static final String RSSEXP = "RSSEXP";
    }

    /**
     * The symbology must not be null, because switching on a null enum throws
     * NullPointerException. Unsupported matches no case and falls through to the empty string.
     */
    public static String ConvertSymbologyToPdfFieldValue(Symbology symbology)
    {
        switch (symbology)
        {
            case Code128:
                return SymbologyFieldNames.Code128;

            case Code39:
                return SymbologyFieldNames.Code39;

            case Code93:
                return SymbologyFieldNames.Code93;

            case ITF:
                return SymbologyFieldNames.ITF;

            case QR:
                return SymbologyFieldNames.QR;

            case EAN13:
                return SymbologyFieldNames.EAN13;

            case EAN8:
                return SymbologyFieldNames.EAN8;

            case UPCA:
                return SymbologyFieldNames.UPCA;

            case UPCE:
                return SymbologyFieldNames.UPCE;

            case PDF417:
                return SymbologyFieldNames.PDF417;

            case CODABAR:
                return SymbologyFieldNames.CODABAR;
        }

        return "";
    }

    /**
     * This is the inverse of ConvertSymbologyToPdfFieldValue and is case-sensitive. "QR" gives QR,
     * while "qr", "RSS14" or any unknown value gives Unsupported.
     */
    public static Symbology ConvertPdfFieldValueToSymbology(String pdfFieldValue)
    {
        if (pdfFieldValue == null)
            return Symbology.Unsupported;

        switch (pdfFieldValue)
        {
            case SymbologyFieldNames.Code128:
                return Symbology.Code128;

            case SymbologyFieldNames.Code39:
                return Symbology.Code39;

            case SymbologyFieldNames.Code93:
                return Symbology.Code93;

            case SymbologyFieldNames.ITF:
                return Symbology.ITF;

            case SymbologyFieldNames.QR:
                return Symbology.QR;

            case SymbologyFieldNames.EAN13:
                return Symbology.EAN13;

            case SymbologyFieldNames.EAN8:
                return Symbology.EAN8;

            case SymbologyFieldNames.UPCA:
                return Symbology.UPCA;

            case SymbologyFieldNames.UPCE:
                return Symbology.UPCE;

            case SymbologyFieldNames.PDF417:
                return Symbology.PDF417;

            case SymbologyFieldNames.CODABAR:
                return Symbology.CODABAR;
        }

        return Symbology.Unsupported;
    }

    /**
     * Turns the numeric id into a name through the scanner library, then goes through the
     * exact-match name conversion. An id whose name is not in the switch therefore ends as
     * Unsupported.
     */
    public static Symbology ConvertManateeWorksTypeIdToSymbology(int typeId)
    {
        String typeName = BarcodeScanner.MWResult.getTypeName(typeId);
        return ConvertManateeWorksTypeNameToSymbology(typeName);
    }

    /**
     * This is a lenient version of ConvertManateeWorksTypeNameToSymbology. Matching ignores case,
     * and a missing, blank or "Manually" type falls back to Code128 instead of Unsupported. For
     * example, "code 128" gives Code128, "" gives Code128, and "Datamatrix" gives Unsupported.
     */
    public static Symbology ConvertManateeWorksTypeNameToSymbologyForDynamicForms(String typeName)
    {
        // The null check must come first, because null would not match any equalsIgnoreCase test
        // below and would reach the final Unsupported.
        if (typeName == null)
            return Symbology.Code128;

        // "Code 25 Interleaved" is the scanner's name for the type this app calls ITF.
        if (ManateeWorksTypeNames.Code25Interleaved.equalsIgnoreCase(typeName))
            return Symbology.ITF;

        if (ManateeWorksTypeNames.Code128.equalsIgnoreCase(typeName))
            return Symbology.Code128;

        if (ManateeWorksTypeNames.Code39.equalsIgnoreCase(typeName))
            return Symbology.Code39;

        if (ManateeWorksTypeNames.Code93.equalsIgnoreCase(typeName))
            return Symbology.Code93;

        if (ManateeWorksTypeNames.QR.equalsIgnoreCase(typeName))
            return Symbology.QR;

        if (ManateeWorksTypeNames.EAN13.equalsIgnoreCase(typeName))
            return Symbology.EAN13;

        if (ManateeWorksTypeNames.EAN8.equalsIgnoreCase(typeName))
            return Symbology.EAN8;

        if (ManateeWorksTypeNames.UPCA.equalsIgnoreCase(typeName))
            return Symbology.UPCA;

        if (ManateeWorksTypeNames.UPCE.equalsIgnoreCase(typeName))
            return Symbology.UPCE;

        if (ManateeWorksTypeNames.PDF417.equalsIgnoreCase(typeName))
            return Symbology.PDF417;

        if (ManateeWorksTypeNames.Codabar.equalsIgnoreCase(typeName))
            return Symbology.CODABAR;

        // Known names have already returned by this point. Only blank input or the literal
        // "Manually" is turned into the default Code128 here.
        if (StringUtils.IsNullOrWhiteSpace(typeName) || "Manually".equalsIgnoreCase(typeName))
            return Symbology.Code128;

        return Symbology.Unsupported;
    }

    /**
     * Exact, case-sensitive mapping of a scanner type name. Only eleven names map to a Symbology,
     * and every other listed name, any unlisted name and null give Unsupported. For example, "Code
     * 128" gives Code128, "Code 128 GS1" gives Unsupported, and "code 128" gives Unsupported.
     */
    public static Symbology ConvertManateeWorksTypeNameToSymbology(String manateeWorksTypeName)
    {
        if (manateeWorksTypeName == null)
            return Symbology.Unsupported;

        switch (manateeWorksTypeName)
        {
            // Interleaved 2 of 5 maps to ITF, while "Code 25 Standard" just below stays
            // Unsupported.
            case ManateeWorksTypeNames.Code25Interleaved:
                return Symbology.ITF;

            case ManateeWorksTypeNames.Code25Standard:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.Code128:
                return Symbology.Code128;

            case ManateeWorksTypeNames.Code128GS1:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.Code39:
                return Symbology.Code39;

            case ManateeWorksTypeNames.Code93:
                return Symbology.Code93;

            case ManateeWorksTypeNames.AZTEC:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.Datamatrix:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.Codabar:
                return Symbology.CODABAR;

            case ManateeWorksTypeNames.QR:
                return Symbology.QR;

            case ManateeWorksTypeNames.EAN13:
                return Symbology.EAN13;

            case ManateeWorksTypeNames.EAN8:
                return Symbology.EAN8;

            case ManateeWorksTypeNames.UPCA:
                return Symbology.UPCA;

            case ManateeWorksTypeNames.UPCE:
                return Symbology.UPCE;

            case ManateeWorksTypeNames.PDF417:
                return Symbology.PDF417;

            // The listed Unsupported cases give the same result as the default below. They name
            // each known scanner type that has no Symbology.
            case ManateeWorksTypeNames.None:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.Code11:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.Databar14:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.Databar14Stacked:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.DatabarExpanded:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.DatabarLimited:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.Dotcode:
                return Symbology.Unsupported;

            case ManateeWorksTypeNames.MSIPlessey:
                return Symbology.Unsupported;
        }

        return Symbology.Unsupported;
    }

    /**
     * Inverse of the name-to-symbology mapping, with ITF going back to "Code 25 Interleaved".
     * Unsupported matches no case and is sent to the Code 128 fallback. A null symbology throws
     * NullPointerException from the switch.
     */
    public static String ConvertSymbologyToManateeWorksTypeName(Symbology symbology)
    {
        switch (symbology)
        {
            case Code128:
                return ManateeWorksTypeNames.Code128;

            case Code39:
                return ManateeWorksTypeNames.Code39;

            case Code93:
                return ManateeWorksTypeNames.Code93;

            case ITF:
                return ManateeWorksTypeNames.Code25Interleaved;

            case QR:
                return ManateeWorksTypeNames.QR;

            case EAN13:
                return ManateeWorksTypeNames.EAN13;

            case EAN8:
                return ManateeWorksTypeNames.EAN8;

            case UPCA:
                return ManateeWorksTypeNames.UPCA;

            case UPCE:
                return ManateeWorksTypeNames.UPCE;

            case PDF417:
                return ManateeWorksTypeNames.PDF417;

            case CODABAR:
                return ManateeWorksTypeNames.Codabar;
        }

        // Because of this fallback, an unknown symbology and Code128 produce the same name.
        // Callers cannot tell them apart from the result.
        return ManateeWorksTypeNames.Code128;
    }

    /**
     * Maps each supported Symbology to its ZXing format. Unsupported matches no case and also
     * yields CODE_128, which is why BarcodeImageGenerator checks for Unsupported before calling
     * this.
     */
    public static BarcodeFormat ConvertSymbologyToZXingBarcodeFormat(Symbology symbology)
    {
        switch (symbology)
        {
            case Code128:
                return BarcodeFormat.CODE_128;

            case QR:
                return BarcodeFormat.QR_CODE;

            case EAN13:
                return BarcodeFormat.EAN_13;

            case EAN8:
                return BarcodeFormat.EAN_8;

            case UPCA:
                return BarcodeFormat.UPC_A;

            case UPCE:
                return BarcodeFormat.UPC_E;

            case Code39:
                return BarcodeFormat.CODE_39;

            case Code93:
                return BarcodeFormat.CODE_93;

            case ITF:
                return BarcodeFormat.ITF;

            case PDF417:
                return BarcodeFormat.PDF_417;

            case CODABAR:
                return BarcodeFormat.CODABAR;
        }

        return BarcodeFormat.CODE_128;
    }

    /**
     * Maps ZXing formats back to Symbology. AZTEC, DATA_MATRIX, MAXICODE, RSS_14, RSS_EXPANDED,
     * UPC_EAN_EXTENSION and any format not listed give Unsupported. A null format throws
     * NullPointerException from the switch.
     */
    public static Symbology ConvertZXingBarcodeFormatToSymbology(BarcodeFormat barcodeFormat)
    {
        switch (barcodeFormat)
        {
            case AZTEC:
                return Symbology.Unsupported;

            case CODABAR:
                return Symbology.CODABAR;

            case CODE_128:
                return Symbology.Code128;

            case CODE_39:
                return Symbology.Code39;

            case CODE_93:
                return Symbology.Code93;

            case DATA_MATRIX:
                return Symbology.Unsupported;

            case EAN_13:
                return Symbology.EAN13;

            case EAN_8:
                return Symbology.EAN8;

            case ITF:
                return Symbology.ITF;

            case MAXICODE:
                return Symbology.Unsupported;

            case PDF_417:
                return Symbology.PDF417;

            case QR_CODE:
                return Symbology.QR;

            case RSS_14:
                return Symbology.Unsupported;

            case RSS_EXPANDED:
                return Symbology.Unsupported;

            case UPC_A:
                return Symbology.UPCA;

            case UPC_E:
                return Symbology.UPCE;

            case UPC_EAN_EXTENSION:
                return Symbology.Unsupported;
        }

        return Symbology.Unsupported;
    }

    /**
     * Chains the two conversions through Symbology. For example, "Datamatrix" gives Unsupported
     * and then CODE_128, and "Code 25 Interleaved" gives ITF and then ITF.
     */
    public static BarcodeFormat ConvertManateeWorksTypeNameToZXingBarcodeFormat(String manateeWorksTypeName)
    {
        Symbology symbology = ConvertManateeWorksTypeNameToSymbology(manateeWorksTypeName);
        return ConvertSymbologyToZXingBarcodeFormat(symbology);
    }

    /**
     * Chains the two conversions through Symbology. For example, AZTEC gives Unsupported and then
     * "Code 128", and PDF_417 gives PDF417 and then "PDF417".
     */
    public static String ConvertZXingBarcodeFormatToManateeWorksTypeName(BarcodeFormat barcodeFormat)
    {
        Symbology symbology = ConvertZXingBarcodeFormatToSymbology(barcodeFormat);
        return ConvertSymbologyToManateeWorksTypeName(symbology);
    }

    /**
     * True only when ConvertZXingBarcodeFormatToSymbology finds a mapping. This is the check to
     * make before relying on the other conversions, which fall back to Code 128.
     */
    public static boolean IsZXingBarcodeFormatSupported(BarcodeFormat barcodeFormat)
    {
        return ConvertZXingBarcodeFormatToSymbology(barcodeFormat) != Symbology.Unsupported;
    }

    /**
     * Uses the exact, case-sensitive name mapping, so "qr" counts as unsupported while "QR" is
     * supported. A null name returns false.
     */
    public static boolean IsManateeWorksTypeNameSupported(String manateeWorksTypeName)
    {
        return ConvertManateeWorksTypeNameToSymbology(manateeWorksTypeName) != Symbology.Unsupported;
    }
}

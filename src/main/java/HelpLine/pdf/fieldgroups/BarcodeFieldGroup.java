package HelpLine.pdf.fieldgroups;

import HelpLine.Barcodes.BarcodeImageGenerator;
import HelpLine.Barcodes.Symbology;
import HelpLine.Barcodes.SymbologyConverter;
import HelpLine.pdf.PdfException;
import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.documents.PdfPage;
import HelpLine.pdf.fields.PdfFieldBarcodePDF;
import HelpLine.pdf.fields.PdfFieldBarcodeRegistration;
import HelpLine.pdf.fields.PdfFieldBarcodeShow;
import HelpLine.pdf.fields.PdfFieldBarcodeSymbology;
import HelpLine.pdf.fields.PdfFieldBarcodeTag;
import HelpLine.pdf.fields.PdfFieldBarcodeValue;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldImage;
import HelpLine.pdf.fields.PdfFieldText;
import HelpLine.pdf.radaee.documents.RadaeePdfDocument;
import HelpLine.pdf.radaee.fields.RadaeePdfField;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldImage;

import android.graphics.Bitmap;

import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * A Group of fields that are used for barcodes.
 *
 */
public abstract class BarcodeFieldGroup extends FieldGroup {

	/**
	 * All free text fields used to prefill the tag
	 */
    private ArrayList<PdfFieldText> textFields;
    /**
     * all FieldBarcodeShow fields of this group
     */
    private ArrayList<PdfFieldBarcodeShow> showFields;
    /**
     * all FieldBarcodeRegistration fields of this group
     */
    private ArrayList<PdfFieldBarcodeRegistration> registrationFields;
    /**
     * all FieldBarcodePDF fields of this group
     */
    private ArrayList<PdfFieldBarcodePDF> pdfFields;
    /**
     * all FieldBarcodeValue fields of this group
     */
    private ArrayList<PdfFieldBarcodeValue> valueFields;
    /**
     * all FieldBarcodeTag fields of this group
     */
    private ArrayList<PdfFieldBarcodeTag> tagFields;
    /**
     * all FieldBarcodesymbology fields of this group
     */
    private ArrayList<PdfFieldBarcodeSymbology> symbologyFields;
    /**
     * all PdfFieldImage fields of this group
     */
    private ArrayList<PdfFieldImage> imageFields;

    /**
     * @return the imageFields
     */
    protected ArrayList<PdfFieldImage> getImageFields() {
        return imageFields;
    }

    /**
     * @return the symbologyFields
     */
    protected ArrayList<PdfFieldBarcodeSymbology> getSymbologyFields() {
        return symbologyFields;
    }


    /**
     * @return the tagFields
     */
    protected ArrayList<PdfFieldBarcodeTag> getTagFields() {
        return tagFields;
    }


    /**
     * @return the valueFields
     */
    protected ArrayList<PdfFieldBarcodeValue> getValueFields() {
        return valueFields;
    }


    /**
     * @return the pdfFields
     */
    protected ArrayList<PdfFieldBarcodePDF> getPdfFields() {
        return pdfFields;
    }


    /**
     * @return the registrationFields
     */
    protected ArrayList<PdfFieldBarcodeRegistration> getRegistrationFields() {
        return registrationFields;
    }


    /**
     * @return the showFields
     */
    protected ArrayList<PdfFieldBarcodeShow> getShowFields() {
        return showFields;
    }


    /**
     * @return the textFields
     */
    protected ArrayList<PdfFieldText> getTextFields() {
        return textFields;
    }


    /**
     * initializes this class
     *
     * @param document - the PdfDocument
     */
    public BarcodeFieldGroup(PdfDocument document) {
        super(document);
    }

    /**
     * Sets all values in this group to null
     */
    public abstract void clearFields();

    /**
     * The registration fields might be free text tag, or a text field tag.
     * When the user opts to scan the barcode tag, the GUI keeps a temp
     * variable that holds that value.  If there is a text field tag, then
     * the text field tag will override the temp tag.  So get tag will try
     * the support fields in order, then get temp tag last to see if we can
     * determine a value for the tag.
     *
     * @return - the String tag, or null if a tag can't be found.
     */
    public abstract String getTag();

    /**
     * The registration fields might be free text tag, or a text field tag.
     * When the user opts to scan the barcode symbology, the GUI keeps a temp
     * variable that holds that value.  If there is a text field symbology, then
     * the text field symbology will override the temp symbology.  So get symbology will try
     * the support fields in order, then get temp symbology last to see if we can
     * determine a value for the symbology.
     *
     * @return - the Symbology enum, or Unsupported if a symbology cannot be determined
     */
    public abstract Symbology getSymbology();

    /**
     * The registration fields might be free text ulin, or a text field ulin.
     * When the user opts to scan the barcode ulin, the GUI keeps a temp
     * variable that holds that value.  If there is a text field ulin, then
     * the text field ulin will override the temp ulin.  So get value will try
     * the support fields in order, then get temp ulin last to see if we can
     * determine a value for the ulin.
     *
     * @return - the ulin, or null if no ulin can be determined
     */
    public abstract String getValue();

    /**
     * sets the symbology enum of the class and all symbology fields of this group
     *
     * @param sym - the Symbology enum
     */
    public abstract void setSymbology(Symbology sym);

    /**
     * sets the tag field of the class and all tag fields of this group
     *
     * @param tag - the tag String
     */
    public abstract void setTag(String tag);

    /**
     * sets the value field of the class and all value fields of this group
     *
     * @param value - the value String
     */
    public abstract void setValue(String value);

    /**
     * validates the ulin String
     *
     * @param value - the ulin String
     * @return - true if the ulin is valid
     */
    public abstract boolean validateValue(String value);


    /**
     * all Symbologies should be contained in SymbologyFields.  However, symbologies can also be passed from the GUI,
     * depending upon what the user is doing.  If the user opted to scan the symbology, then there will be a temp symbology
     * which was scanned.  Temp Symbology will then be pushed to all symbology fields.
     */
    private Symbology tempSymbology = Symbology.Unsupported;

    /**
     * the Symbology enum that is the temporary symbology of this class
     *
     * @param sym - the Symbology enum
     */
    protected void setTempSymbology(Symbology sym) {
        // Any value is stored, including null. clearFields in the subclasses passes null, so
        // getTempSymbology can return null rather than Unsupported.
        this.tempSymbology = sym;
    }


    /**
     * all Symbologies should be contained in SymbologyFields.  However, symbologies can also be passed from the GUI,
     * depending upon what the user is doing.  If the user opted to scan the symbology, then there will be a temp symbology
     * which was scanned.  Temp Symbology will then be pushed to all symbology fields.
     */
    protected Symbology getTempSymbology() {
        return tempSymbology;
    }


    /**
     * all values should be contained in ValueFields.  However, values can also be passed from the GUI,
     * depending upon what the user is doing.  If the user opted to scan the values, then there will be a temp Value
     * which was scanned.  Temp Value will then be pushed to all Value fields.
     */
    private String tempValue = null;

    /**
     * the value that is the temporary value of this class
     *
     * @param val - the new getValue
     */
    protected void setTempValue(String val) {
        this.tempValue = val;
    }


    /**
     * all values should be contained in ValueFields.  However, values can also be passed from the GUI,
     * depending upon what the user is doing.  If the user opted to scan the values, then there will be a temp Value
     * which was scanned.  Temp Value will then be pushed to all Value fields.
     *
     * @return - the value that is the temporary Value of this class
     */
    protected String getTempValue() {
        // A blank temp value counts as unset, so "" and "   " fall through in callers the same way
        // null does.
        if (tempValue == null) return null;
        if (tempValue.trim().isEmpty()) return null;

        return tempValue;
    }

    /**
     * all tag should be contained in TagFields.  However, tag can also be passed from the GUI,
     * depending upon what the user is doing.  If the user opted to scan the tag, then there will be a temp tag
     * which was scanned.  Temp Tag will then be pushed to all tag fields.
     */
    private String tempTag = null;

    /**
     * the String that is the temporary tag of this class
     *
     * @param val - the new getTag
     */
    protected void setTempTag(String val) {
        this.tempTag = val;
    }

    /**
     * all tag should be contained in getTagFields fields.  However, tag can also be passed from the GUI,
     * depending upon what the user is doing.  If the user opted to scan the tag, then there will be a temp tag
     * which was scanned.
     *
     * @return - the String that is the temporary tag of this class
     */
    protected String getTempTag() {
        // A blank temp tag counts as unset, the same as null.
        if (tempTag == null) return null;
        if (tempTag.trim().isEmpty()) return null;

        return tempTag;
    }

    /**
     * protected method to retrieve the getValue from the first valueField.  All valueFields are kept
     * synchronized, so only the first one is read.
     *
     * @return - the value of the first valueField, or null if there is none or it is blank.
     */
    protected String getValueFromValueField() {
        // Only the first value field is read. Blank text is reported as null, the same as having
        // no value field.
        if (valueFields.size() == 0) return null; //no value field to read from

        String val = valueFields.get(0).getValue();
        if (val.trim().isEmpty()) return null;

        return val;
    }


    /**
     * protected method to set all values in all symbology fields.  As a general rule, we should never change only
     * the first symbology field, but rather set this method to change all values in all symbology fields.
     *
     * @param sym - the Symbology enum to set the symbologies to.
     */
    protected void setAllSymbologyFields(Symbology sym) {
        if (symbologyFields.size() == 0) return;

        for (PdfFieldBarcodeSymbology f : symbologyFields) {
            String symName = SymbologyConverter.ConvertSymbologyToPdfFieldValue(sym);
            // Unsupported is written only into empty fields, so a field already holding a
            // symbology name keeps it. Any other symbology overwrites every field.
            if (sym == Symbology.Unsupported && !f.getValue().equalsIgnoreCase("")) { //an unsupported symbology doesn't overwrite a field that already has a value
                continue;
            }
            f.setValue(symName);
        }
    }

    /**
     * protected method to set all tags in all tag fields.  As a general rule, we should never change only
     * the first tag field, but rather set this method to change all values in all tag fields.
     *
     * @param val - the getTag field for the tag fields.
     */
    protected void setAllTagFields(String val) {
        if (tagFields.size() == 0) return;

        for (PdfFieldBarcodeTag f : tagFields) {
            // Null becomes "", so clearing writes an empty string into each tag field.
            if (val == null) {
                val = "";
            }
            f.setValue(val);
        }
    }

    /**
     * protected method to set all values in all value fields.  As a general rule, we should never change only
     * the first value field, but rather set this method to change all values in all value fields.
     *
     * @param val - the getValue field for the value fields.
     */
    protected void setAllValueFields(String val) {
        if (valueFields.size() == 0) return;

        for (PdfFieldBarcodeValue f : valueFields) {
            // Null is written as "", as in setAllTagFields.
            if (val == null) {
                val = "";
            }
            f.setValue(val);
        }
    }


    /**
     * protected method to retrieve the symbology from the first symbologyField.  All symbologyFields are kept
     * synchronized, so only the first one is read.
     *
     * @return - the symbology of the first symbologyField, or Unsupported if there is none.
     */
    protected Symbology getSymbologyFromSymbologyField() {
        // With no symbology field the result is Unsupported, which makes getSymbology fall back to
        // the temp symbology.
        Symbology sym = Symbology.Unsupported;
        if (symbologyFields.size() > 0) {
            String symName = symbologyFields.get(0).getValue();
            sym = SymbologyConverter.ConvertPdfFieldValueToSymbology(symName);
        }
        return sym;
    }

    /**
     * protected method to retrieve the value from the first text field.
     *
     * @return - the value of the first text field, or null if there is none or it is blank.
     */
    protected String getTextFieldValue() {
        // Only the first text field is read, and blank text counts as none.
        if (textFields.size() == 0) return null; //no text field to read from

        String val = textFields.get(0).getValue();
        if (val.trim().isEmpty()) return null;

        return val;
    }

    /**
     * calls removePaintedBarcodes() to clear out previously painted barcodes, then paints the barcode
     * image over every barcode image field found on the pages of the document.
     *
     * @return false if there is no value or no supported symbology, or if an image could not be created
     */
    protected boolean paintBarcodes() {
        String value = getValue();
        Symbology sym = getSymbology();
        // This returns before removePaintedBarcodes, so images from an earlier paint stay when
        // there is no value or no supported symbology.
        if (value == null || value.trim().isEmpty() || sym == Symbology.Unsupported) return false;


        removePaintedBarcodes(); //remove barcodes before we do any logic.
        // The list is taken once before the loop. The add below replaces the group's lists but not
        // this copy, so the iteration is unaffected.
        ArrayList<PdfFieldBase> barcodeImageLocations = getBarcodeImageFields();

        PdfDocument document = getDocument();


        // A location is painted on every page whose field collection contains it.
        for (PdfPage page : document.getPages()) {
            AbstractCollection<PdfFieldBase> fields = page.getFields();

            for (PdfFieldBase imageLocation : barcodeImageLocations) {
                if (fields.contains(imageLocation)) {
                    // The rectangle is read as left, top, right, bottom. Example: {10.7, 20.2,
                    // 110.9, 60.5} gives the ints 10, 20, 110, 60. That makes width 100 and height
                    // 40, so the bitmap is 98 by 38 and is placed at 11.7, 21.2, 109.9, 59.5.
                    float[] rec = imageLocation.getRectangle();

                    float left = rec[0];
                    float top = rec[1];
                    float right = rec[2];
                    float bottom = rec[3];


                    // Casting truncates toward zero, so the bitmap size uses whole units while the
                    // placement keeps the fractions.
                    int iLeft = (int) left;
                    int iTop = (int) top;
                    int iRight = (int) right;
                    int iBottom = (int) bottom;


                    int width = iRight - iLeft;
                    int height = iBottom - iTop;


                    Bitmap bmp = BarcodeImageGenerator.CreateBarcodeImage(value, sym, width - 2, // minus 2 because we are going to inset the image.
                            height - 2 // minus 2 because we are going to inset the image.
                    );

                    // Returning here stops all painting, and images already added for earlier
                    // locations stay on the page.
                    if (bmp == null) return false;

                    PdfFieldImage img = page.addImage(bmp, new float[]{left + 1, top + 1, right - 1, bottom - 1});

                    //only Radaee fields expose their annotation.
                    if (imageLocation instanceof RadaeePdfField) {
                        RadaeePdfField f = (RadaeePdfField) imageLocation;
                        f.GetAnnotation().SetHide(true);// hide the field, so the painted image shows.
                    }

                    if (img == null) return false;

                    img.setReadonly(true);

                    // The add below rebuilds imageFields to include this image, so the next image
                    // gets the next index: Img_<name>_0, Img_<name>_1, and so on.
                    int index = imageFields.size();
                    img.setName("Img_" + getCommonName() + "_" + index); //the index keeps the image names of this group apart.
                    try {
                        this.add(img); //adding the image recalculates the field lists of this group.

                        // The image is registered with the group, the document and the page, so
                        // removePaintedBarcodes takes it out of all three.
                        document.getFields().add(img);
                        page.getFields().add(img);
                    } catch (PdfException pdfe) {
                        pdfe.toString();
                    }

                    if (img instanceof RadaeePdfFieldImage) {
                        RadaeePdfFieldImage rimg = (RadaeePdfFieldImage) img;
                    }

                }
            }
        }
        return true;
    }


    /**
     * collects the pdf, show and registration fields, which are the locations where the barcode should
     * be painted on the PDF.
     *
     * @return the FieldBase Arraylist of all barcode image fields which the barcode should be painted on.
     */
    protected ArrayList<PdfFieldBase> getBarcodeImageFields() {
        // The order is pdf, then show, then registration fields. The base validate allows only one
        // of these kinds to be non-empty.
        ArrayList<PdfFieldBase> result = new ArrayList<PdfFieldBase>();

        for (PdfFieldBase f: pdfFields)
            result.add(f);

        for (PdfFieldBase f: showFields)
            result.add(f);

        for (PdfFieldBase f: registrationFields)
            result.add(f);

        return result;
    }


    /**
     * removes all barcode images that were painted, and shows the fields
     * the barcodes were painted over again.
     */
    protected void removePaintedBarcodes(){
        // this.remove below replaces imageFields with a new list. imgs keeps the list taken here,
        // so the loop visits every image exactly once.
        ArrayList<PdfFieldImage> imgs = getImageFields();
        PdfDocument document = getDocument();

        for (int i = imgs.size() - 1; i >= 0; i--) {
            PdfFieldImage img = imgs.get(i);
            img.remove();

            if (document.getFields().contains(img))
                document.getFields().remove(img);

            for (PdfPage p : document.getPages()) {

                if (p.getFields().contains(img)){
                    p.getFields().remove(img);
                    // Only pages that held the image are re-rendered, and only for Radaee
                    // documents.
                    if (document instanceof RadaeePdfDocument){
                        RadaeePdfDocument rpd = (RadaeePdfDocument) document;
                        rpd.getRenderer().Render(p.getNumber(),true);
                    }
                }
            }

            try{
                this.remove(img);
            } catch (PdfException pe){
                pe.printStackTrace();
            }
        }
        // Every image location is unhidden, whether or not an image was painted over it.
        // Non-Radaee fields are left as they are.
        ArrayList<PdfFieldBase> painted = getBarcodeImageFields();
        for (PdfFieldBase p : painted){
            if (p instanceof RadaeePdfField){
                RadaeePdfField f = (RadaeePdfField)p;
                f.GetAnnotation().SetHide(false);
            }
        }

    }

    /**
     * protected method to retrieve the tag from the first tag field.  All tag fields are kept
     * synchronized, so only the first one is read.
     *
     * @return - the tag of the first tag field, or null if there is none or it is blank.
     */
    protected String getTagFromTagField() {
        if (tagFields.size() == 0) return null; //no tag field to read from

        String val = tagFields.get(0).getValue();
        if (val.trim().isEmpty()) return null;

        return val;
    }

    /**
     * CalculateFieldGroup lists are not static once initialized.  Any field we add would need a rebuild
     * of all of the field lists.  This makes add always go through CalculateFieldGroup
     */
    @Override
    public boolean add(PdfFieldBase field) throws PdfException {
        // Every add rebuilds all lists, so a list taken from a getter before the add does not show
        // the new field; call the getter again afterwards.
        boolean result = super.add(field);
        CalculateFieldGroup();
        return result;
    }

    @Override
    public boolean remove(PdfFieldBase field) throws PdfException {
        // The same rebuild as add, so the removed field leaves every list at once.
        boolean result = super.remove(field);

        CalculateFieldGroup();
        return result;
    }


    /**
     * Every list is rebuilt from the group's current members. This is the only place the lists are
     * assigned, so they stay null until the first add or remove. Each field goes only into the
     * first list below whose type it matches.
     */
    protected void CalculateFieldGroup() throws PdfException {
        symbologyFields = new ArrayList<PdfFieldBarcodeSymbology>();
        tagFields = new ArrayList<PdfFieldBarcodeTag>();
        valueFields = new ArrayList<PdfFieldBarcodeValue>();
        pdfFields = new ArrayList<PdfFieldBarcodePDF>();
        registrationFields = new ArrayList<PdfFieldBarcodeRegistration>();
        showFields = new ArrayList<PdfFieldBarcodeShow>();
        textFields = new ArrayList<PdfFieldText>();
        imageFields = new ArrayList<PdfFieldImage>();

        int count = size();
        for (int i = 0; i < count; i++) {
            PdfFieldBase pfb = get(i);

            if (pfb instanceof PdfFieldBarcodeSymbology) {
                PdfFieldBarcodeSymbology f = (PdfFieldBarcodeSymbology) pfb;
                symbologyFields.add(f);
            } else if (pfb instanceof PdfFieldBarcodeTag) {
                PdfFieldBarcodeTag f = (PdfFieldBarcodeTag) pfb;
                tagFields.add(f);
            } else if (pfb instanceof PdfFieldBarcodeValue) {
                PdfFieldBarcodeValue f = (PdfFieldBarcodeValue) pfb;
                valueFields.add(f);
            } else if (pfb instanceof PdfFieldBarcodePDF) {
                PdfFieldBarcodePDF f = (PdfFieldBarcodePDF) pfb;
                pdfFields.add(f);
            } else if (pfb instanceof PdfFieldBarcodeRegistration) {
                PdfFieldBarcodeRegistration f = (PdfFieldBarcodeRegistration) pfb;
                registrationFields.add(f);
            } else if (pfb instanceof PdfFieldBarcodeShow) {
                PdfFieldBarcodeShow f = (PdfFieldBarcodeShow) pfb;
                showFields.add(f);
            } else if (pfb instanceof PdfFieldText) {
                PdfFieldText f = (PdfFieldText) pfb;
                textFields.add(f);
            } else if (pfb instanceof PdfFieldImage) {
                PdfFieldImage f = (PdfFieldImage) pfb;
                imageFields.add(f);
            }
        }
    }

    /**
     * checks that the group holds only one kind of barcode image field (pdf, show or registration)
     * and at most one symbology field.
     *
     * @param checkRequired boolean for whether a required field should be considered invalid if it is not filled in.
     *                      It is not used here.
     * @return true if the composition of the group is valid
     */
    @Override
    public boolean validate(boolean checkRequired) {


        if (pdfFields.size() > 0 && showFields.size() > 0) return false;
        if (pdfFields.size() > 0 && registrationFields.size() > 0) return false;
        if (registrationFields.size() > 0 && showFields.size() > 0) return false;
        if (symbologyFields.size() > 1) return false;

        return true;
    }
}

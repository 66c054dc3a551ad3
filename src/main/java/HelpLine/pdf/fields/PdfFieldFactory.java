/*
 * Turns a platform field object into a PdfFieldBase. createField asks the subclass for the
 * object's name and checks that the name starts with a registered prefix. It then dispatches on
 * the lower-cased name to the matching abstract create method. Subclasses supply getName and the
 * seventeen create methods, and the prefix map names those same seventeen methods.
 */
package HelpLine.pdf.fields;

import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class PdfFieldFactory {

    //Key: Präfix des Feldnamens
    //Value: Name der zugehörigen Erzeugungsmethode
    protected HashMap<String, String> fieldTypes;
    /**
     * Every method declared directly on the runtime factory subclass, public or not; inherited
     * methods are not included.
     */
    protected Method[] processors;
    protected HashMap<String, Method> processorMappings;


    /**
     * Create a new field factory
     */
    public PdfFieldFactory() {

        //Create dictionarys
        this.fieldTypes = new HashMap<String, String>();
        this.processorMappings = new HashMap<String, Method>();

        // Create processors
        this.processors = this.getClass().getDeclaredMethods();

        // Register all field types
        fieldTypes.put("Text", "createFieldText");
        // Keys are matched as case-sensitive prefixes in createField, and the values name the
        // create method each prefix leads to. For example, "Text_Name" matches "Text" but
        // "text_Name" matches nothing.
        fieldTypes.put("Date", "createFieldDate");
        fieldTypes.put("Btn", "createFieldButton");
        fieldTypes.put("Chkbx", "createFieldCheckBox");
        fieldTypes.put("Drpdwn", "createFieldDropdown");
        fieldTypes.put("Img", "createFieldImage");
        fieldTypes.put("Nmbr", "createFieldNumber");
        fieldTypes.put("Rdbtn", "createFieldRadioButton");
        fieldTypes.put("Rdgrp", "createFieldRadioGroup");
        fieldTypes.put("Sgntr", "createFieldSignature");
        fieldTypes.put("Time", "createFieldTime");
        fieldTypes.put("BarReg","createFieldBarcodeRegistration");
        fieldTypes.put("BarValue","createFieldBarcodeValue");
        fieldTypes.put("BarTag","createFieldBarcodeTag");
        fieldTypes.put("BarShow","createFieldBarcodeShow");
        fieldTypes.put("BarSym","createFieldBarcodeSymbology");
        fieldTypes.put("BarPDF","createFieldBarcodePDF");
    }

    /**
     * A null object returns null before getName is called. Otherwise the subclass's name for the
     * object drives the whole dispatch.
     */
    public PdfFieldBase createField(Object object)  {
        // Ignore null object
        if (object == null) return null;
        return this.createField(this.getName(object), object);
    }

    private PdfFieldBase createField(String fieldType, Object object)  {
        // Ignore missing field type
        if (fieldType == null || fieldType == "") return null;
        // The loop only gates entry. The matching key is not passed on, and processField works out
        // the type again from the full name.
        for (String key : this.fieldTypes.keySet()) {
            if (fieldType.startsWith(key))
                return this.processField(object, fieldType);
        }
        return null;
    }

    private PdfFieldBase processField(Object object, String type) {
        // Each test lower-cases the name and checks a prefix, and the first match wins. For
        // example, "BarShow_Code_P1" becomes "barshow_code_p1" and reaches createFieldBarcodeShow.
        // No lower-cased key is a prefix of another, so a name that passed createField reaches the
        // create method registered for its key.
        if (type.toLowerCase().startsWith("text"))
            return this.createFieldText(object);
        if (type.toLowerCase().startsWith("date"))
            return this.createFieldDate(object);
        if (type.toLowerCase().startsWith("btn"))
            return this.createFieldButton(object);
        if (type.toLowerCase().startsWith("chkbx"))
            return this.createFieldCheckBox(object);
        if (type.toLowerCase().startsWith("drpdwn"))
            return this.createFieldDropdown(object);
        if (type.toLowerCase().startsWith("img"))
            return this.createFieldImage(object);
        if (type.toLowerCase().startsWith("nmbr"))
            return this.createFieldNumber(object);
        if (type.toLowerCase().startsWith("rdbtn"))
            return this.createFieldRadioButton(object);
        if (type.toLowerCase().startsWith("rdgrp"))
            return this.createFieldRadioGroup(object);
        if (type.toLowerCase().startsWith("sgntr"))
            return this.createFieldSignature(object);
        if (type.toLowerCase().startsWith("time"))
            return this.createFieldTime(object);
        if (type.toLowerCase().startsWith("barreg"))
            return this.createFieldBarcodeRegistration(object);
        if (type.toLowerCase().startsWith("barvalue"))
            return this.createFieldBarcodeValue(object);
        if (type.toLowerCase().startsWith("bartag"))
            return this.createFieldBarcodeTag(object);
        if (type.toLowerCase().startsWith("barshow"))
            return this.createFieldBarcodeShow(object);
        if (type.toLowerCase().startsWith("barsym"))
            return this.createFieldBarcodeSymbology(object);
        if (type.toLowerCase().startsWith("barpdf"))
            return this.createFieldBarcodePDF(object);

        return null;
    }

    /**
     * Helper function to get the field name.
     *
     * The implementation of this function depends on the
     * concrete implementation of the field.
     * @param object Field concrete field object
     * @return String The name of the field
     */
    public abstract String getName(Object object);
    /**
     * Each create method receives the same platform object passed to createField, and its result
     * is returned unchanged.
     */
    protected abstract PdfFieldBase createFieldText(Object object);
    protected abstract PdfFieldBase createFieldDate(Object object);
    protected abstract PdfFieldBase createFieldButton(Object object);
    protected abstract PdfFieldBase createFieldCheckBox(Object object);
    protected abstract PdfFieldBase createFieldDropdown(Object object);
    protected abstract PdfFieldBase createFieldImage(Object object);
    protected abstract PdfFieldBase createFieldNumber(Object object);
    protected abstract PdfFieldBase createFieldRadioButton(Object object);
    protected abstract PdfFieldBase createFieldRadioGroup(Object object);
    protected abstract PdfFieldBase createFieldSignature(Object object);
    protected abstract PdfFieldBase createFieldTime(Object object);
    protected abstract PdfFieldBase createFieldBarcodeRegistration(Object object);
    protected abstract PdfFieldBase createFieldBarcodeValue(Object object);
    protected abstract PdfFieldBase createFieldBarcodeTag(Object object);
    protected abstract PdfFieldBase createFieldBarcodeShow(Object object);
    protected abstract PdfFieldBase createFieldBarcodeSymbology(Object object);
    protected abstract PdfFieldBase createFieldBarcodePDF(Object object);

}

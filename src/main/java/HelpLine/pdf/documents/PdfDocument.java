package HelpLine.pdf.documents;

import HelpLine.pdf.fieldgroups.FieldGroup;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldFactory;
import HelpLine.pdf.generic.FieldChangedListener;
import HelpLine.pdf.generic.PasswordRequestHandler;

import android.graphics.Color;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A PDF form: its pages, fields and field groups, which a subclass sets and fills in initialize().
 * Locking makes every field read-only; unlocking makes them writable again, except the fields in
 * readOnlyFields, which were read-only in the file. The document itself is read-only when opened
 * for viewing only.
 */
public abstract class PdfDocument {

    /** Set by a field change or a page added; cleared by resetModified. */
    protected boolean modified;
    /** The fields that were read-only when the document was read; unlock leaves them read-only. */
    protected ArrayList<PdfFieldBase> readOnlyFields = new ArrayList<PdfFieldBase>();

    private PdfDocumentState documentState;
    private boolean locked;
    private PdfFieldFactory fieldFactory;
    private ArrayList<PdfPage> pages;
    private ArrayList<PdfFieldBase> fields;
    private ArrayList<FieldGroup> fieldGroups;
    private final HashMap<String, PdfFieldBase> fieldProxies = new HashMap<String, PdfFieldBase>();
    private final ArrayList<FieldChangedListener> fieldChangedListeners = new ArrayList<FieldChangedListener>();

    /**
     * Opening the file and asking for its password are left to the subclass.
     */
    public PdfDocument(String filePath, PasswordRequestHandler requestHandler, PdfDocumentState documentState) {
        this.documentState = documentState;
    }

    public abstract void initialize();

    public abstract void save();

    public abstract void saveAs(String filePath);

    public abstract AbstractCollection<Object> getData();

    /** Adds a page at the index and returns it. */
    public abstract PdfPage addPage(int index);

    public abstract void removePage(int pageIndex);

    public abstract void setAllFieldsReadOnly();

    public abstract boolean hasSignatures();

    /**
     * True once the pages have been built.
     */
    public boolean isInitialized() {
        return pages != null && !pages.isEmpty();
    }

    public PdfFieldFactory getFieldFactory() {
        return fieldFactory;
    }

    public void setFieldFactory(PdfFieldFactory fieldFactory) {
        this.fieldFactory = fieldFactory;
    }

    public AbstractCollection<PdfPage> getPages() {
        return pages;
    }

    public void setPages(ArrayList<PdfPage> pages) {
        this.pages = pages;
    }

    /**
     * Returns the page at this position of the page list, or null when there is none.
     */
    public PdfPage getPageByIndex(int index) {
        if (index < 0 || index >= pages.size())
            return null;
        return pages.get(index);
    }

    public AbstractCollection<PdfFieldBase> getFields() {
        return fields;
    }

    public void setFields(ArrayList<PdfFieldBase> fields) {
        this.fields = fields;
    }

    public AbstractCollection<FieldGroup> getFieldGroups() {
        return fieldGroups;
    }

    public void setFieldGroups(ArrayList<FieldGroup> fieldGroups) {
        this.fieldGroups = fieldGroups;
    }

    /**
     * Returns the field with this name. A name registered with addFieldProxy, such as the name of
     * a signature's image annotation, returns the field it stands for.
     */
    public PdfFieldBase getFieldByName(String name) {
        PdfFieldBase field = PdfDocumentQuery.getByName(this, name);
        if (field == null)
            field = fieldProxies.get(name);
        return field;
    }

    public void addFieldProxy(String name, PdfFieldBase field) {
        fieldProxies.put(name, field);
    }

    /**
     * Returns the 1-based numbers of the pages that hold a field failing its validation, e.g. [1, 3]
     * for failing fields on the pages at index 0 and 2. Empty when every field is valid.
     */
    public Integer[] Validate() {
        ArrayList<Integer> invalidPages = new ArrayList<Integer>();
        for (PdfPage page : getPages()) {
            for (PdfFieldBase field : page.getFields()) {
                if (!field.Validate()) {
                    invalidPages.add(page.getNumber() + 1);
                    break;
                }
            }
        }
        return invalidPages.toArray(new Integer[invalidPages.size()]);
    }

    /**
     * Marks every field that fails its validation, and lets each field group mark its own.
     */
    public void highlightRequiredFields() {
        for (PdfFieldBase field : getFields()) {
            if (!field.Validate())
                highlightRequiredField(field);
        }
        for (FieldGroup group : getFieldGroups())
            group.highlightRequiredFields();
    }

    public void highlightRequiredField(PdfFieldBase field) {
        field.setBorderColor(Color.RED);
        field.setBorderThickness(1.0f);
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Makes every field read-only, e.g. once the document is signed.
     */
    public void lock() {
        locked = true;
        for (PdfFieldBase field : getFields())
            field.setReadonly(true);
    }

    /**
     * Makes the fields writable again, except those that were read-only in the file.
     */
    public void unlock() {
        locked = false;
        for (PdfFieldBase field : getFields()) {
            if (!readOnlyFields.contains(field))
                field.setReadonly(false);
        }
    }

    public boolean isReadonly() {
        return documentState == PdfDocumentState.ReadOnly;
    }

    public void setIsReadonly(boolean readonly) {
        documentState = readonly ? PdfDocumentState.ReadOnly : PdfDocumentState.Editable;
    }

    public boolean isModified() {
        return modified;
    }

    public void resetModified() {
        modified = false;
    }

    public void addFieldChangedListener(FieldChangedListener listener) {
        fieldChangedListeners.add(listener);
    }

    /**
     * Marks the document modified and tells every listener, in the order they were added.
     */
    public void OnFieldChanged(PdfFieldBase field) {
        modified = true;
        for (FieldChangedListener listener : fieldChangedListeners)
            listener.onFieldChanged(field);
    }

    /**
     * A name that matches no field changes nothing.
     */
    public void OnFieldChanged(String fieldName) {
        PdfFieldBase field = getFieldByName(fieldName);
        if (field != null)
            OnFieldChanged(field);
    }

    /**
     * Clears every field not named in namesToIgnore. Read-only fields are cleared only when
     * includeReadonlyFields is true.
     */
    public void clearInputs(ArrayList<String> namesToIgnore, boolean includeReadonlyFields) {
        for (PdfFieldBase field : getFields()) {
            if (isInputField(field, namesToIgnore, includeReadonlyFields))
                field.clearInput();
        }
    }

    /**
     * True when a field not named in namesToIgnore holds a non-blank value. Read-only fields count
     * only when includeReadonlyFields is true.
     */
    public boolean hasCustomValues(ArrayList<String> namesToIgnore, boolean includeReadonlyFields) {
        for (PdfFieldBase field : getFields()) {
            if (!isInputField(field, namesToIgnore, includeReadonlyFields))
                continue;
            String value = field.getValueAsString();
            if (value != null && value.trim().length() > 0)
                return true;
        }
        return false;
    }

    private boolean isInputField(PdfFieldBase field, ArrayList<String> namesToIgnore, boolean includeReadonlyFields) {
        if (namesToIgnore != null && namesToIgnore.contains(field.getName()))
            return false;
        return includeReadonlyFields || !field.isReadonly();
    }
}

/*
 * Wraps a document from the Radaee PDF library behind the shared PdfDocument API. The constructor
 * opens the file, retries once with a password from the handler when needed, and records the page
 * count. initialize() then builds page wrappers, gathers their fields into the document-wide list,
 * and groups fields by common name. Signature fields, which are found by a name prefix, are
 * tracked to answer hasSignatures. addPage and removePage change the native document and the page
 * list together, and they notify the renderer if one has been set.
 */
package HelpLine.pdf.radaee.documents;

import HelpLine.pdf.PdfException;
import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.documents.PdfDocumentState;
import HelpLine.pdf.documents.PdfPage;
import HelpLine.pdf.fieldgroups.FieldGroup;
import HelpLine.pdf.fieldgroups.FieldGroupFactory;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.generic.PasswordRequestHandler;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldBarcodePDF;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldBarcodeRegistration;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldBarcodeShow;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldFactory;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldSignature;
import HelpLine.pdf.radaee.generic.ReflectionProcessor;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public class RadaeePdfDocument extends PdfDocument {
    private final Document internalDocument;
    /**
     * Filled during initializeFields with fields whose names start with "Sgntr";
     * checkFieldsForSignatures rescans only this list.
     */
    private ArrayList<RadaeePdfFieldSignature> signatureFields = new ArrayList();

    private boolean containsSignatures;
    private Renderer renderer;

    /**
     * Native page count read once at open; initializePages creates exactly this many page
     * wrappers.
     */
    int pageCount;

    public RadaeePdfDocument(String filePath) throws PdfException {
        this(filePath, PdfDocumentState.Editable);
    }

    public RadaeePdfDocument(String filePath, PdfDocumentState documentState) throws PdfException {
        this(filePath, null, documentState);
    }

    public RadaeePdfDocument(String filePath, PasswordRequestHandler requestHandler) throws PdfException {
        this(filePath, requestHandler, PdfDocumentState.Editable);
    }

    public RadaeePdfDocument(String filePath, PasswordRequestHandler requestHandler, PdfDocumentState documentState) throws PdfException {
        super(filePath, requestHandler, documentState);
        // The native document is a FixedDocument, so GetPageCount goes through its reflective
        // override.
        internalDocument = new FixedDocument();

        int errorCode = RadaeeDocumentOpenErrorCode.Succeeded;

        // The first attempt uses an empty password. Only IncorrectPassword (-1), and only when a
        // handler was given, leads to a single retry with the handler's password. Any remaining
        // non-zero code, such as FileCorrupt (-3), raises PdfException carrying that code.
        errorCode = internalDocument.Open(filePath, "");

        if (errorCode == RadaeeDocumentOpenErrorCode.IncorrectPassword && requestHandler != null){
            errorCode = internalDocument.Open(filePath, requestHandler.getPassword());
        }

        if (errorCode != RadaeeDocumentOpenErrorCode.Succeeded){
            throw new PdfException("Opening document failed, error code" + errorCode);
        }

        pageCount = internalDocument.GetPageCount();


        // Pages, fields and groups start empty; they are only filled by initialize().
        this.setFieldFactory(new RadaeePdfFieldFactory());
        this.setPages(new ArrayList<PdfPage>());
        this.setFields(new ArrayList<PdfFieldBase>());
        this.setFieldGroups(new ArrayList<FieldGroup>());
    }

    @Override
    public void highlightRequiredField(PdfFieldBase field) {
        super.highlightRequiredField(field);
    }

    @Override
    public void save() {
        internalDocument.Save();
    }

    @Override
    public void saveAs(String filePath) {
        internalDocument.SaveAs(filePath, false);
    }

    private void readDataFromModel(Object model) {

    }

    @Override
    public AbstractCollection<Object> getData() {
        return null;
    }

    @Override
    public Integer[] Validate() {
        // Returns the 1-based numbers of the pages that hold an invalid field or a field whose
        // same-named group fails validation. For example, failures on page indexes 0 and 2 give
        // [1, 3]. A group is validated once for each of its fields on a page, so the same group
        // may be checked several times.
        ArrayList<Integer> pages = new ArrayList();
        boolean pageIsValidated;
        AbstractCollection<FieldGroup> groups = getFieldGroups();

        for (PdfPage page : getPages()) {
            pageIsValidated = true;
            if (page.getFields() != null) {
                for (PdfFieldBase field : page.getFields()) {
                    if (!field.Validate())
                        pageIsValidated = false;

                    for (FieldGroup group : groups) {
                        if (group.getCommonName().equals(field.getCommonName())) {
                            if (!group.validate(true)) {
                                pageIsValidated = false;
                            }
                        }
                    }
                }
            }
            if (!pageIsValidated)
                pages.add(page.getNumber() + 1);
        }
        Integer[] array = new Integer[pages.size()];
        pages.toArray(array);
        return array;
    }

    @Override
    public void initialize() {
        if (isInitialized())
            return;

        // Pages must be built first, because initializeFields reads fields from the page wrappers.
        initializePages();
        initializeFields();
    }

    public Document getNative() {
        return internalDocument;
    }

    private void initializeFields() {
        for (PdfPage page : getPages()) {
            if (page.getFields() != null) {
                for (PdfFieldBase field : page.getFields()) {
                    // Fields whose names start with "Sgntr" are treated as signature fields.
                    // checkFieldForSignature casts such fields directly to
                    // RadaeePdfFieldSignature.
                    if (field != null && field.getName() != null && field.getName().startsWith("Sgntr"))
                        signatureFields.add((RadaeePdfFieldSignature) field.toSpecific());

                    checkFieldForSignature(field);
                    // Fields already read-only in the file are recorded in the inherited
                    // readOnlyFields collection.
                    if (field.isReadonly())
                        readOnlyFields.add(field);
                    getFields().add(field);
                }
            }
        }
        initializeFieldGroups();
    }

    private void initializeFieldGroups() {
        AbstractCollection<PdfFieldBase> fields = getFields();
        AbstractCollection<FieldGroup> groups = getFieldGroups();

        // First pass: only barcode fields create groups. The first barcode field with a given
        // common name creates the group through FieldGroupFactory, and later ones join it. A
        // factory or add failure is ignored, and that field stays ungrouped.
        for (PdfFieldBase field : fields) {
            if (field instanceof RadaeePdfFieldBarcodePDF || field instanceof RadaeePdfFieldBarcodeRegistration || field instanceof RadaeePdfFieldBarcodeShow) {
                String groupName = field.getCommonName();
                if (groupName == null)
                    continue;

                boolean groupCreated = false;

                for (FieldGroup group : groups) {
                    if (groupName.equals(group.getCommonName())) {
                        groupCreated = true;

                        try {
                            group.add(field);
                        } catch (PdfException e) {
                        }
                        break;
                    }
                }

                if (!groupCreated) {
                    FieldGroup newGroup = null;

                    try {
                        newGroup = FieldGroupFactory.CreateFieldGroup(field, this);
                    } catch (PdfException e) {
                    }

                    if (newGroup != null) {
                        groups.add(newGroup);
                    }
                }
            }
        }

        // Second pass: other fields only join groups that already exist. For example, barcode
        // fields A and B plus text field C, all named "X", end up together, while text field D
        // named "Y" stays ungrouped because no barcode field created a "Y" group.
        for (PdfFieldBase field : fields) {

            if (!(field instanceof RadaeePdfFieldBarcodePDF) && !(field instanceof RadaeePdfFieldBarcodeRegistration) && !(field instanceof RadaeePdfFieldBarcodeShow)) {

                // Barcode fields were already grouped above
                String groupName = field.getCommonName();
                if (groupName == null)
                    continue;

                for (FieldGroup group : groups) {
                    if (groupName.equals(group.getCommonName())) {
                        try {
                            group.add(field);
                        } catch (PdfException e) {
                        }
                        break;
                    }
                }
            }
        }
    }

    private void checkFieldForSignature(PdfFieldBase field) {
        if (field == null)
            return;
        if (field.getName() == null)
            return;

        if (field.getName().startsWith("Sgntr"))
            if (((RadaeePdfFieldSignature) field).hasSignature()) {
                // The flag is only ever set to true here; checkFieldsForSignatures resets it
                // before rescanning.
                containsSignatures = true;
            }
    }

    public void checkFieldsForSignatures() {
        containsSignatures = false;

        for (RadaeePdfFieldSignature sig : signatureFields)
            checkFieldForSignature(sig);
    }

    private void initializePages() {
        // Wraps each native page by index, in order, so list position matches the page number at
        // open.
        for (int i = 0; i < pageCount; i++) {
            intializePage(i);
        }
    }

    private void intializePage(int index) {
        RadaeePdfPage page = new RadaeePdfPage(internalDocument.GetPage(index), (RadaeePdfFieldFactory) this.getFieldFactory());
        page.setPageMeta(this, internalDocument, index);
        page.initialize();
        getPages().add(page);
    }

    /**
     * Used by addPage, which already holds the newly created native page instead of fetching it by
     * index.
     */
    private void intializePage(Page radaeePage, int index) {
        RadaeePdfPage page = new RadaeePdfPage(radaeePage, (RadaeePdfFieldFactory) this.getFieldFactory());
        page.setPageMeta(this, internalDocument, index);
        page.initialize();
        getPages().add(page);
    }

    public PdfPage addPage(int index) {
        // The new page copies the width and height of the current last page.
        double x = internalDocument.GetPageWidth(internalDocument.GetPageCount() - 1);
        double y = internalDocument.GetPageHeight(internalDocument.GetPageCount() - 1);
        intializePage(internalDocument.NewPage(index, (float) x, (float) y), index);
        if (getRenderer() != null) {
            getRenderer().AddNewPage(index, (int) x, (int) y);
            getRenderer().Render(index);
        }
        modified = true;
        // intializePage appends to the page list, so the last element is the page just created,
        // whatever index it was inserted at.
        return (PdfPage) getPages().toArray()[getPages().toArray().length - 1];
    }

    public void setRenderer(Renderer renderer){
        this.renderer = renderer;
        // Pushes the renderer to every page that already exists.
        for (PdfPage page : getPages()){
            ((RadaeePdfPage)page).setRenderer(renderer);
        }
    }

    public Renderer getRenderer() { return renderer; }

    public void setAllFieldsReadOnly() {
        toggleAllFieldsReadOnlyState(true);
    }

    private void toggleAllFieldsReadOnlyState(boolean state) {
        Iterator<PdfFieldBase> itFields = getFields().iterator();

        if (itFields == null)
            return;

        while (itFields.hasNext()) {
            PdfFieldBase fieldToChange = itFields.next();
            fieldToChange.setReadonly(state);
        }
    }

    private void toggleAllFieldsReadOnlyStateOriginalAware(PdfDocument refDoc) {
        Iterator<PdfFieldBase> itFields = getFields().iterator();

        if (itFields == null)
            return;

        while (itFields.hasNext()) {
            PdfFieldBase fieldToChange = itFields.next();
            // Each field takes the read-only state of the field with the same name in refDoc;
            // fields that refDoc lacks become writable.
            PdfFieldBase refFieldToChange = refDoc.getFieldByName(fieldToChange.getName());
            if (refFieldToChange == null) {
                fieldToChange.setReadonly(false);
                continue;
            }
            fieldToChange.setReadonly(refFieldToChange.isReadonly());
        }
    }

    public void setAllFieldsWriteable() {
        toggleAllFieldsReadOnlyState(false);
    }

    public void setAllFieldsReadOnly(PdfDocument refDoc) {
        toggleAllFieldsReadOnlyState(true);
    }

    public void setAllFieldsWriteable(PdfDocument refDoc) {
        // Restores each field's read-only state from refDoc rather than making every field
        // writable.
        toggleAllFieldsReadOnlyStateOriginalAware(refDoc);
    }

    @Override
    public void removePage(int pageIndex) {
        if (pageIndex >= this.getPages().size()) return;

        this.getPages().remove(this.getPageByIndex(pageIndex));
        // Wrappers after the removed page are renumbered down by one to match the native indexes.
        // For example, removing index 1 from pages 0 to 3 turns pages 2 and 3 into 1 and 2.
        internalDocument.RemovePage(pageIndex);
        for (PdfPage page : getPages()) {
            if (page.getNumber() > pageIndex)
                ((RadaeePdfPage) page).setPageMeta(this, internalDocument, page.getNumber() - 1);
        }

        if (getRenderer() != null) {
            getRenderer().RemovePage(pageIndex);
            // Renders the index again, since the following page now occupies it.
            getRenderer().Render(pageIndex);
        }
    }

    public boolean hasSignatures() {
        return containsSignatures;
    }

    /**
     * Replaces GetPageCount with a call to the private method "getPageCount" through reflection.
     * The native handle it passes is read from the private field "hand_val".
     */
    public class FixedDocument extends com.radaee.pdf.Document {
        @Override
        public int GetPageCount() {
            return (Integer) ReflectionProcessor.executePrivateMethod(this, "getPageCount", ((Long) ReflectionProcessor.getPrivateField(this, "hand_val")).longValue());
        }
    }
}

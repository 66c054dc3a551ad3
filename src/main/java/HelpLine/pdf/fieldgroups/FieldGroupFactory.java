/*
 * Picks a field group from the control field's concrete class: a PDF, registration or show barcode
 * group. The group is created for the given document and seeded with that field. Any other field
 * class yields null.
 */
package HelpLine.pdf.fieldgroups;

import HelpLine.pdf.PdfException;
import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldBarcodePDF;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldBarcodeRegistration;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldBarcodeShow;

public class FieldGroupFactory {

    public static FieldGroup CreateFieldGroup(PdfFieldBase controlField, PdfDocument document) throws PdfException {
        if (controlField instanceof RadaeePdfFieldBarcodePDF ) {
            BarcodePdfFieldGroup fieldGroup = new BarcodePdfFieldGroup(document);
            // The result of add is ignored, so a field whose common name is null still comes back
            // as an empty group without a common name.
            fieldGroup.add(controlField);
            return fieldGroup;
        }
        else if (controlField instanceof RadaeePdfFieldBarcodeRegistration) {
            BarcodeRegistrationFieldGroup fieldGroup = new BarcodeRegistrationFieldGroup(document);
            fieldGroup.add(controlField);
            return fieldGroup;
        }
        else if (controlField instanceof RadaeePdfFieldBarcodeShow) {
            BarcodeShowFieldGroup fieldGroup = new BarcodeShowFieldGroup(document);
            fieldGroup.add(controlField);
            return fieldGroup;
        }
        return null;
    }

}

/*
 * Turns untyped annotation objects into concrete field wrappers. Each create method casts its
 * Object argument to Page.Annotation and passes it to the matching field class's constructor.
 * getName works out a field name through a chain of fallbacks. The field constructors create a
 * fresh factory just to call getName, which uses no instance state.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfField;
import HelpLine.pdf.fields.PdfFieldFactory;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Page;

public class RadaeePdfFieldFactory extends PdfFieldFactory
{
    private Renderer renderer;
    private RadaeePdfPage page;

    //region getName
    @Override
    public String getName(Object annotationObject)
    {
        Page.Annotation annotation = this.toAnnotation(annotationObject);

        // Fallback order: field name, then full name, then the second full-name form, then the
        // annotation name. Only null moves on to the next step, so an empty name is returned as it
        // is. Example: if GetFieldName is null and GetFieldFullName is "form.sig", the result is
        // "form.sig".
        String result = annotation.GetFieldName();
        if (result == null)
        {
            result = annotation.GetFieldFullName();
        }
        if (result == null)
        {
            result = annotation.GetFieldFullName2();
        }
        if (result == null)
        {
            result = annotation.GetName();
        }

        // May still be null when every lookup returns null.
        return result;
    }
    //endregion


    private Page.Annotation toAnnotation(Object annotationObject)
    {
        // Every create method depends on this cast. Passing an object that is not a
        // Page.Annotation throws ClassCastException.
        return (Page.Annotation) annotationObject;
    }

    //region createFieldBarcodeValue
    @Override
    protected PdfField createFieldBarcodeValue(Object annotationObject)
    {
        return new RadaeePdfFieldBarcodeValue(this.toAnnotation(annotationObject));
    }
    //endregion

    //region createFieldBarcodeTag
    @Override
    protected PdfField createFieldBarcodeTag(Object annotationObject)
    {
        return new RadaeePdfFieldBarcodeTag(this.toAnnotation(annotationObject));
    }
    //endregion

    //region createFieldBarcodeSymbology
    @Override
    protected PdfField createFieldBarcodeSymbology(Object annotationObject)
    {
        return new RadaeePdfFieldBarcodeSymbology(this.toAnnotation(annotationObject));
    }
    //endregion

    //region createFieldBarcodeShow
    @Override
    protected PdfField createFieldBarcodeShow(Object annotationObject)
    {
        return new RadaeePdfFieldBarcodeShow(this.toAnnotation(annotationObject));
    }
    //endregion

    @Override
    protected PdfField createFieldBarcodeRegistration(Object annotationObject) {
        return new RadaeePdfFieldBarcodeRegistration(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldBarcodePDF(Object annotationObject) {
        return new RadaeePdfFieldBarcodePDF(this.toAnnotation(annotationObject));
    }


    @Override
    protected PdfField createFieldText(Object annotationObject)
    {
        return new RadaeePdfFieldText(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldDate(Object annotationObject)
    {
        return new RadaeePdfFieldDate(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldButton(Object annotationObject)
    {
        return new RadaeePdfFieldButton(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldCheckBox(Object annotationObject)
    {
        return new RadaeePdfFieldCheckBox(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldDropdown(Object annotationObject)
    {
        return new RadaeePdfFieldDropdown(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldImage(Object annotationObject)
    {
        return new RadaeePdfFieldImage(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldNumber(Object annotationObject)
    {
        return new RadaeePdfFieldNumber(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldRadioButton(Object annotationObject)
    {
        return new RadaeePdfFieldRadioButton(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldRadioGroup(Object annotationObject)
    {
        return new RadaeePdfFieldRadioGroup(this.toAnnotation(annotationObject));
    }

    @Override
    protected PdfField createFieldSignature(Object annotationObject)
    {
        // Signature annotations whose name ends in "_bmp" produce no field and return null, so
        // callers must allow for null. For example, "sig_bmp" gives null and "sig" gives a
        // signature field.
        if (!getName(annotationObject).endsWith("_bmp"))
            return new RadaeePdfFieldSignature(this.toAnnotation(annotationObject));
        else
            return null;

    }

    @Override
	protected PdfField createFieldTime(Object annotationObject)
	{
		return new RadaeePdfFieldTime(this.toAnnotation(annotationObject));
	}
}

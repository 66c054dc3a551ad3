/*
 * Boolean checkbox field; Validate returns true even when required.
 */
package HelpLine.pdf.fields;

public abstract class PdfFieldCheckBox extends PdfField<Boolean> {

    @Override
    public boolean Validate() {
        return true;
    }
}

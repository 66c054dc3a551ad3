/*
 * Boolean radio button field; Validate accepts every value, required or not.
 */
package HelpLine.pdf.fields;

public abstract class PdfFieldRadioButton extends PdfField<Boolean> {

    @Override
    public boolean Validate() {
        return true;
    }
}

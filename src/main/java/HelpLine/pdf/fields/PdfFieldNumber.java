package HelpLine.pdf.fields;

public abstract class PdfFieldNumber extends PdfField<Float>{

    public boolean Validate() {
        // A required number fails only when null; a value of 0 passes.
        if (isRequired()) {
            if (getValue() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if an value exists
     * @return true -> Has value | false -> Is empty
     */
    public abstract boolean hasValue();

    /**
     * Returns if password flag is set
     */
    public abstract boolean isPassword();

    /**
     * Returns if multi-line flag is set
     */
    public abstract boolean isMultiLine();

    /**
     * Returns characterlimit of number textbox
     */
    public abstract int getCharacterLimit();
}

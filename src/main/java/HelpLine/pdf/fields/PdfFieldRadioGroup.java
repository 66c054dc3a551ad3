/*
 * Radio group valued by a String-to-Boolean KeyValuePair; Validate always returns true.
 */
package HelpLine.pdf.fields;

import HelpLine.pdf.generic.KeyValuePair;

public abstract class PdfFieldRadioGroup extends PdfField<KeyValuePair<String, Boolean>> {


    @Override
    public boolean Validate() {
        return true;
    }
}

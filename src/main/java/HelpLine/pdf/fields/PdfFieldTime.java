/*
 * Date-valued time field that fails validation only when it is required and its value is null.
 */
package HelpLine.pdf.fields;

import java.util.Date;

public abstract class PdfFieldTime extends PdfField<Date> {

    @Override
    public boolean Validate() {
        if (isRequired()) {
            if (getValue() == null) {
                return false;
            }
        }
        return true;
    }
}

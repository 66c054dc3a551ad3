/*
 * String text field that fails validation only when it is required and its value is null or
 * whitespace. Implementations report multi-line, password and character-limit settings.
 */
package HelpLine.pdf.fields;

import mch.careware.android.Utils.StringUtils;

public abstract class PdfFieldText extends PdfField<String> {

    @Override
    public boolean Validate() {
        if (isRequired()) {
            if (StringUtils.IsNullOrWhiteSpace(getValue())) {
                return false;
            }
        }
        return true;
    }

    public abstract boolean isMultiLine();
    public abstract boolean isPassword();
    public abstract int getCharacterLimit();
}

/*
 * Styles a field by whether it can be edited. An editable field gets an opaque near-white
 * background and a 1-unit border, red when required and its string value is blank, black
 * otherwise. A read-only field gets colour -1 for background and border and zero border thickness.
 */
package HelpLine.pdf.fields;

import android.graphics.Color;

import mch.careware.android.Utils.StringUtils;

public class PdfFieldVisualHelper {

    public static void setVisual(PdfFieldBase field, boolean isRequired, boolean isReadonly) {
        if (!isReadonly) {
            field.setBackgroundColor(0xFFFAFAFA);
            field.setBorderThickness(1);
            //If field is required + empty, overwrite color
            if (isRequired && StringUtils.IsNullOrWhiteSpace(field.getValueAsString())) {
                field.setBorderColor(Color.RED);
            } else {
                field.setBorderColor(Color.BLACK);
            }
            //isReadonly fields have -1 as backgroundcolor
        } else {
            field.setBackgroundColor(-1);
            field.setBorderThickness(0);
            field.setBorderColor(-1);
        }
    }

}

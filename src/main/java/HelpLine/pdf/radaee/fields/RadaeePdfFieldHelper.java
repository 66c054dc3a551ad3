/*
 * Decodes an annotation's field-flag bitmask into a three-slot boolean array and offers read-only
 * and required lookups on top of it.
 */
package HelpLine.pdf.radaee.fields;

import com.radaee.pdf.Page;

public class RadaeePdfFieldHelper
{
    /**
     * These are slot positions in the result array, not flag bits: read-only sits in slot 0 but is
     * bit 1.
     */
    private static int IS_REQUIRED = 1;
    private static int IS_NO_EXPORT = 2;
    private static int IS_READONLY = 0;

    public static boolean[] getFlags(Page.Annotation annotation)
    {
        int flags = annotation.GetFieldFlag();

        boolean isReadOnly = (flags & 1) == 1;
        boolean isRequired = (flags & 2) == 2;
        // Example: flags 3 set read-only and required, and leave no-export false.
        boolean isNoExport = (flags & 4) == 4;

        boolean[] result = new boolean[3];
        result[IS_READONLY] = isReadOnly;
        result[IS_REQUIRED] = isRequired;
        result[IS_NO_EXPORT] = isNoExport;

        return result;
    }

    public static boolean isReadOnly(Page.Annotation annotation)
    {
        return getFlags(annotation)[IS_READONLY];
    }

    public static boolean isRequired(Page.Annotation annotation)
    {
        return getFlags(annotation)[IS_REQUIRED];
    }

}

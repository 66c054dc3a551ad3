/*
 * Shared date patterns: a timestamp whose milliseconds are written as a literal .000, and a
 * date-only form.
 */
package HelpLine.Forms.Serialization;

public class SerializationConstants {

    public static String DateFormat = "yyyy-MM-dd'T'HH:mm:ss.000";
    public static String DateFormatDate = "yyyy-MM-dd";
}

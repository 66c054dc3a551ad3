package HelpLine.Forms.Constants;

/**
 * Class for date and DateTime formats in content
 */
public class DateFormatConstants {


    /**
     * DateTimeFormat joins the date and 24-hour time patterns with " | ".
     */
    public static final String DateFormat = "EEE, dd MMM yyyy";
    public static final String TimeFormat = "HH:mm";
    public static final String DateTimeFormat = DateFormat + " | " + TimeFormat;


}

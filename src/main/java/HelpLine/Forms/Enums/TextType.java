package HelpLine.Forms.Enums;

/**
 * Enumeration of the text types / formats:
 * Text              | plain text, can contain multiple lines
 * TextSingleLine    | plain text, but may not contain multiple lines
 * Number            | numeric value
 * Integer           | integer numeric value
 * Date              | only the date part, no time
 * Time              | only the time part, no date
 * DateTime          | the date and time part
 */

public enum TextType {
    Text(0),
    TextSingleLine(1),
    Number(2),
    Integer(3),
    Date(4),
    Time(5),
    DateTime(6);
    private int mode;
    TextType(int i) {
        this.mode = i;
    }
    public int GetMode() {
        return this.mode;
    }
    /**
     * Time alone also counts as a date type, so time-only fields take the date path.
     */
    public boolean IsDate() {
        return this == TextType.Date || this == TextType.Time || this == TextType.DateTime;
    }
    /**
     * True only for Number and Integer.
     */
    public boolean IsNumeric() {
        return this == TextType.Number || this == TextType.Integer;
    }
    /**
     * Values outside 0 to 6 fall back to Text, plain multi-line text, rather than throwing.
     */
    public static TextType fromInteger(int x) {
        switch(x) {
            case 0:
                return Text;
            case 1:
                return TextSingleLine;
            case 2:
                return Number;
            case 3:
                return Integer;
            case 4:
                return Date;
            case 5:
                return Time;
            case 6:
                return DateTime;
        }
        return Text;
    }
}

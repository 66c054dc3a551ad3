package HelpLine.Forms.Enums;

/**
 * Enumeration of mode types for dates / times:
 * Date         | only the date
 * Time         | only the time
 * DateTime     | both the date and time
 */

public enum DateTimeType {
    Date(0),
    Time(1),
    DateTime(2);
    private int mode;
    DateTimeType(int i) {
        this.mode = i;
    }
    /**
     * This number is what fromInteger reads back.
     */
    public int GetMode() {
        return this.mode;
    }
    /**
     * Values outside 0 to 2 fall back to Date, so unknown input is treated as date only.
     */
    public static DateTimeType fromInteger(int x) {
        switch(x) {
            case 0:
                return Date;
            case 1:
                return Time;
            case 2:
                return DateTime;
        }
        return Date;
    }
}

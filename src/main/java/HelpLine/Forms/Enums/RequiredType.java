package HelpLine.Forms.Enums;

/**
 * Enumeration of types for required / optional fields
 * RequiredHard    | must always be filled
 * RequiredMedium  | should always be filled, but user has option to ignore the message and continue
 * RequiredSoft    | must be filled in case another rule field has a certain value
 * Optional        | does not have to be filled
 */

public enum RequiredType {
    /**
     * The numbers are parsed back by fromInteger, so keep them stable when adding values.
     */
    Unknown(0),
    RequiredHard(1),
    RequiredMedium(2),
    RequiredSoft(3),
    Optional(4);
    private int mode;
    RequiredType(int i) {
        this.mode = i;
    }
    public int GetMode() {
        return this.mode;
    }
    /**
     * Values outside 0 to 4 map to Unknown rather than throwing.
     */
    public static RequiredType fromInteger(int x) {
        switch(x) {
            case 0:
                return Unknown;
            case 1:
                return RequiredHard;
            case 2:
                return RequiredMedium;
            case 3:
                return RequiredSoft;
            case 4:
                return Optional;
        }
        return Unknown;
    }
}

package HelpLine.Forms.Enums;

/**
 * Enumeration for the rule types that can be applied
 * Unknown     | unknown / no valid rule probably defined in json schema
 * Show        | shows a group or field not showing earlier
 * Hide        | hides a group or field showing
 * Required    | makes a group or field required / mandatory
 * Optional    | makes a group or field optional, so not required / mandatory
 * Editable    | makes a group or field editable, the user can enter information
 * ReadOnly    | makes a group or field read-only, the user cannot enter information
 */

public enum RuleType {
    Unknown(0),
    Show(1),
    Hide(2),
    Required(3),
    Optional(4),
    Editable(5),
    ReadOnly(6);
    private int mode;
    RuleType(int i) {
        this.mode = i;
    }
    public int GetMode() {
        return this.mode;
    }
    /**
     * Values outside 0 to 6 map to Unknown rather than throwing, so callers must handle Unknown.
     */
    public static RuleType fromInteger(int x) {
        switch(x) {
            case 0:
                return Unknown;
            case 1:
                return Show;
            case 2:
                return Hide;
            case 3:
                return Required;
            case 4:
                return Optional;
            case 5:
                return Editable;
            case 6:
                return ReadOnly;
        }
        return Unknown;
    }
    /**
     * True only for Show and Hide. The other rules change the required or editable state, not
     * visibility.
     */
    public boolean IsShowHideEffect() {
        return this == Show || this == Hide;
    }
}

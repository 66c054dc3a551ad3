/*
 * Maps integer codes to phone number kinds; each constant stores its code so getValue and
 * fromInteger convert both ways.
 */
package mch.careware.android.ViewModels.Forms.Data;

public enum FormPhoneNumberTypeViewModel {
    Home(0),
    Mobile(1),
    Work(2),
    Fax(3),
    Other(4);

    private final int value;

    FormPhoneNumberTypeViewModel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Only 0 to 3 map to their own kinds; 4 and every other value, negatives included, become
     * Other.
     */
    public static FormPhoneNumberTypeViewModel fromInteger(int value) {
        switch (value) {
            case 0:
                return Home;
            case 1:
                return Mobile;
            case 2:
                return Work;
            case 3:
                return Fax;
            default:
                return Other;
        }
    }
}

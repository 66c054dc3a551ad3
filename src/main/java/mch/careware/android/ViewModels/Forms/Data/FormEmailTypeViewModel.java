/*
 * Maps integer codes to email kinds; each constant keeps its code for getValue.
 */
package mch.careware.android.ViewModels.Forms.Data;

public enum FormEmailTypeViewModel {
    Private(0),
    Work(1),
    Other(2);

    private final int value;

    FormEmailTypeViewModel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Codes other than 0 and 1 all map to Other, so 2 and an out-of-range value such as 9 give the
     * same result.
     */
    public static FormEmailTypeViewModel fromInteger(int value) {
        switch (value) {
            case 0:
                return Private;
            case 1:
                return Work;
            default:
                return Other;
        }
    }
}

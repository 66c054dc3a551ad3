/*
 * Maps between an integer code and one of four registration option kinds; each constant stores its
 * code so getValue and fromInteger translate both ways.
 */
package mch.careware.android.ViewModels.Attachments;

public enum ReceivedAttachmentRegistrationOptionTypeViewModel {

    Unset(-1), Registration(0), Appointment(1), ExternalTask(2);

    private final int value;

    ReceivedAttachmentRegistrationOptionTypeViewModel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Codes other than 0, 1 and 2 fall back to Unset, so -1 and an unknown value such as 7 give
     * the same result.
     */
    public static ReceivedAttachmentRegistrationOptionTypeViewModel fromInteger(int value) {
        switch (value) {
            case 0:
                return Registration;
            case 1:
                return Appointment;
            case 2:
                return ExternalTask;
            default:
                return Unset;
        }
    }
}

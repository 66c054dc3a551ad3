/*
 * Lists form download states with integer codes, from scheduled through processing to downloaded
 * or failed, plus Deleted with code 100.
 */
package mch.careware.android.ViewModels.Forms;

public enum FormDownloadState {
    Unknown(0),
    Scheduled(1),
    Processing(2),
    Downloaded(3),
    Failed(4),
    Deleted(100);

    private final int value;

    FormDownloadState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Only codes 1 to 4 are mapped. Code 100 and any other value return Unknown, so this method
     * never produces Deleted.
     */
    public static FormDownloadState fromInteger(int value) {
        switch (value) {
            case 1:
                return Scheduled;
            case 2:
                return Processing;
            case 3:
                return Downloaded;
            case 4:
                return Failed;
            default:
                return Unknown;
        }
    }
}

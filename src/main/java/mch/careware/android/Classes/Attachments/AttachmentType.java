/*
 * Lists the kinds of owner an attachment can belong to and maps them to and from integer codes 0
 * to 5.
 */
package mch.careware.android.Classes.Attachments;

public enum AttachmentType {
    Undefined,
    ServiceSchedule,
    Product,
    Registration,
    Appointment,
    ExternalTask,
    ServiceContract;
    /**
     * Codes are not the enum ordinals. Undefined is ordinal 0, but code 0 means ServiceSchedule,
     * so fromInteger(0) returns ServiceSchedule. Any value outside 0 to 5, for example -1 or 6,
     * returns Undefined.
     */
    public static AttachmentType fromInteger(int val) {
        switch (val) {
            case 0:
                return ServiceSchedule;
            case 1:
                return Product;
            case 2:
                return Registration;
            case 3:
                return Appointment;
            case 4:
                return ExternalTask;
            case 5:
                return ServiceContract;

            default:
                return Undefined;
        }
    }

    /**
     * Inverse of fromInteger: Undefined gives -1, which fromInteger turns back into Undefined. A
     * null argument throws NullPointerException at the switch.
     */
    public static int toInteger(AttachmentType t) {
        switch (t) {
            case ServiceSchedule:
                return 0;
            case Product:
                return 1;
            case Registration:
                return 2;
            case Appointment:
                return 3;
            case ExternalTask:
                return 4;
            case ServiceContract:
                return 5;
            default:
                return -1;
        }
    }

}

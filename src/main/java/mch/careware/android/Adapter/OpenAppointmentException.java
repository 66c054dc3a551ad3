package mch.careware.android.Adapter;

/**
 *
 * An Exception that represents an open appointment
 *
 */
public class OpenAppointmentException extends AppointmentException{
    /**
     * ID used for serialization
     */
    private static final long serialVersionUID = -9102128181075605907L;
}

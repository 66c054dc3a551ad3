package HelpLine.Forms.Events;

/**
 * Interface for callback to form container / main activity when stopping the registration is requested
 */

public interface FormStopRegistrationRequestListener {

    /**
     * Has the same signature as FormStopRegistrationListener; the two types are not
     * interchangeable.
     */
    void onStopRegistrationRequested();

}

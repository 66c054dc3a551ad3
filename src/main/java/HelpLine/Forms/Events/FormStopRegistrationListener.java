package HelpLine.Forms.Events;

/**
 * Interface for callback to form container / main activity when stopping the registration is requested
 */

public interface FormStopRegistrationListener {

    /**
     * Has the same signature as FormStopRegistrationRequestListener, but is a separate type.
     */
    void onStopRegistrationRequested();

}

package HelpLine.Forms.Events;

/**
 * Interface for callback to form container / main activity to make media available to the user
 */

public interface FormMediaRequestListener {

    /**
     * number is a boxed Integer, so implementations must accept null.
     */
    void onAddPhotoRequested(boolean addPhoto, long fieldId, Integer number);

}

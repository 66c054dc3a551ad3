package HelpLine.Forms.Events;

/**
 * Interface for callback to form container / main activity when a field value changes
 */

public interface FormViewEventListener {

    /**
     * key names the changed field; value can be of any type.
     */
    void onDataChanged(String key, Object value);

}

package HelpLine.Forms.Events;

import java.util.List;

/**
 * Interface for callback to form container / main activity to show a picker window when enum field is pressed
 */

public interface FormDropDownPickerListener {

    /**
     * values lists the options offered; value is the current one.
     */
    void onDropDownPickerRequested(String title, String value, String metadata, List<String> values);

}

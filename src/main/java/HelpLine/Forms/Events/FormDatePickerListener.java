package HelpLine.Forms.Events;

import HelpLine.Forms.Enums.DateTimeType;
import HelpLine.Forms.Views.FormDateTimeView;

import java.util.Date;

/**
 * Interface for callback to form container / main activity to show a date / time picker
 */

public interface FormDatePickerListener {

    /**
     * dateTimeType tells the picker whether to offer the date, the time or both.
     */
    void onDatePickerRequested(DateTimeType dateTimeType, Date date, String value, FormDateTimeView formDateTimeView);

}

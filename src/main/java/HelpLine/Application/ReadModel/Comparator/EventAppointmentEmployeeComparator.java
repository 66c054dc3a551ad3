/*
 * Orders appointment employees: null entries sort after every non-null one, and two non-null
 * employees compare by case-sensitive String order of their last names, so "Z" sorts before "a".
 */
package HelpLine.Application.ReadModel.Comparator;

import HelpLine.Application.ReadModel.Mobile.EventAppointmentEmployee;

import java.util.Comparator;

public class EventAppointmentEmployeeComparator implements Comparator<EventAppointmentEmployee> {
    @Override
    public int compare(EventAppointmentEmployee c1, EventAppointmentEmployee c2) {
        if(c1 == null && c2 == null) {
            return 0;
        }
        else if(c2 == null && c1 != null) {
            return -1;
        }
        else if(c1 == null && c2 != null) {
            return 1;
        }
        else {
            return c1.getLastName().compareTo(c2.getLastName());
        }
    }
}

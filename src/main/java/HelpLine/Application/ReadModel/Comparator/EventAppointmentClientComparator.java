package HelpLine.Application.ReadModel.Comparator;

import HelpLine.Application.ReadModel.Mobile.EventAppointmentClient;

import java.util.Comparator;

/**
 * Nulls sort after all non-null clients; two non-null clients are ordered by last name.
 */
public class EventAppointmentClientComparator implements Comparator<EventAppointmentClient> {
    @Override
    public int compare(EventAppointmentClient c1, EventAppointmentClient c2) {
        // Nulls sort after all non-null clients; two non-null clients use case-sensitive
        // String order of last name.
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

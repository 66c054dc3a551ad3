/*
 * Describes one appointment: a UUID id and an Integer AppointmentId2 that may be null, start and
 * end, the address in full and by line, the resource count, activities and status text.
 */
package mch.careware.android.ViewModels.Forms.Data;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class FormAppointmentViewModel {
    public UUID AppointmentId;
    public Integer AppointmentId2;
    public Date AppointmentStart;
    public Date AppointmentEnd;
    public String Address;
    public String AddressFirstLine;
    public String AddressSecondLine;
    public int ResourceCount;
    public List<FormActivityViewModel> Activities;
    public String AppointmentStatus;
}

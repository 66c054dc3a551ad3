/*
 * Extends Schedule with a location room id, an availability flag and a byte count of employees.
 * Its CSV row starts with the row the Schedule base class builds and then adds these three values.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;

public class LocationRoomSchedule extends Schedule implements ICSVStringer{

    //region Fields

    public boolean available;
    public int locationRoomID;
    public byte numberOfEmployees;

    //endregion

    //region Getters & Setters

    public synchronized boolean isAvailable() { return available; }
    public synchronized void setAvailable(boolean available) { this.available = available; }

    public synchronized int getLocationRoomID() { return locationRoomID; }
    public synchronized void setLocationRoomID(int locationRoomID) { this.locationRoomID = locationRoomID; }

    public synchronized byte getNumberOfEmployees() { return numberOfEmployees; }
    public synchronized void setNumberOfEmployees(byte numberOfEmployees) { this.numberOfEmployees = numberOfEmployees; }

    //endregion

    //region Implementation of ICSVStringer

    @Override
    public String ToCSVString() {
        CSVStringBuilder csv = new CSVStringBuilder();
        // The parent's finished CSV text goes in through AppendUnwrappedColumn, not AppendColumn,
        // and comes before the room id, the availability flag and the employee count.
        csv.AppendUnwrappedColumn(super.ToCSVString());
        csv.AppendColumn(this.getLocationRoomID());
        csv.AppendColumn(this.isAvailable());
        csv.AppendColumn(this.getNumberOfEmployees());
        return csv.toString();
    }

    //endregion
}

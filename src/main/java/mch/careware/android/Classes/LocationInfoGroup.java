/*
 * Holds a location info group: an integer id plus a name and a page and sequence stored as bytes.
 * Ordering, equality and hashing all use only the id, so two groups with the same id but different
 * names count as equal and sort together. Each accessor is synchronized on the instance, and
 * ToCSVString writes the four values as one CSV row.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;

public class LocationInfoGroup implements Comparable<LocationInfoGroup>, ICSVStringer{

    //region Private

    private int id;
    private String name;
    private byte page;
    private byte sequence;

    //endregion

    //region Getters & Setters

    public synchronized int getID() { return id; }
    public synchronized void setID(int id) { this.id = id; }

    public synchronized String getName() { return name; }
    public synchronized void setName(String name) { this.name = name; }

    public synchronized byte getPage() { return page; }
    public synchronized void setPage(byte page) { this.page = page; }

    public synchronized byte getSequence() { return sequence; }
    public synchronized void setSequence(byte sequence) { this.sequence = sequence; }

    //endregion

    //region Implementation of Comparable and Equals

    @Override
    public int compareTo(LocationInfoGroup group) {
        // A null argument ranks below this group, so compareTo(null) returns 1 instead of
        // throwing.
        if (group == null) return 1;
        return Integer.valueOf(this.id).compareTo(group.id);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by id only, matching compareTo and hashCode, so hash sets and sorted
        // collections agree on duplicates.
        return obj != null && obj instanceof LocationInfoGroup && this.getID() == ((LocationInfoGroup)obj).getID();
    }

    @Override
    public int hashCode() {
        return this.getID();
    }

    //endregion

    //region Implementation of ICSVStringer

    @Override
    public String ToCSVString() {
        CSVStringBuilder csv = new CSVStringBuilder();
        // Column order is id, name, page, sequence.
        csv.AppendColumn(this.getID());
        csv.AppendColumn(this.getName());
        csv.AppendColumn(this.getPage());
        csv.AppendColumn(this.getSequence());
        return csv.toString();
    }

    //endregion

}

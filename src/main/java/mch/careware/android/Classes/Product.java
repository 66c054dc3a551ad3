/*
 * Abstract base for a product record: an integer id, descriptive texts, a default duration, two
 * in-flow flags, an optional validity window and a list of activity ids. Identity rests on id
 * alone, because equals, hashCode and compareTo all use it. Two products with the same id
 * therefore count as equal and sort together, whatever their other fields hold. IsValidAt tests a
 * date against the window, and ToCSVString writes every field except the activity list as one row.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;

public abstract class Product implements Comparable<Product>, ICSVStringer, IValidAt, Serializable {
    private static final long serialVersionUID = -4623136329396449789L;

    private int id;                             //ID, int32
    private String mnemonic;                    //Mnemonic, string
    private String bookingTypeMnemonic;         //BookingTypeMnemonic, string
    private String name;                        //Name, string
    private int defaultDuration;                //DefaultDuration, int32
    private boolean inFlowBarcode;              //InFlowBarcode, boolean
    private boolean inFlowForm;                 //InFlowForm, boolean
    private Date validFrom, validTo;            //ValidFrom, ValidTo, Date
    private ArrayList<Integer> activities;   //Activities, Integer list

    public Product() {
    }

    /**
     * A null p leaves every field at its default. Dates go through DateTime.ValueOf, and the
     * activity list is rebuilt by CopyArraylistFrom, so adding or removing ids on one product's
     * list does not change the other's.
     */
    public Product(Product p) {
        if (p != null) {
            this.id = p.id;
            this.mnemonic = p.mnemonic;
            this.bookingTypeMnemonic = p.bookingTypeMnemonic;
            this.name = p.name;
            this.defaultDuration = p.defaultDuration;
            this.inFlowBarcode = p.inFlowBarcode;
            this.inFlowForm = p.inFlowForm;
            this.validFrom = DateTime.ValueOf(p.validFrom);
            this.validTo = DateTime.ValueOf(p.validTo);
            this.activities = CopyArraylistFrom(p.activities);

        }
    }

    /**
     * Returns a new list with the same Integer elements in the same order, or null for a null
     * input, so a missing list stays missing rather than becoming empty.
     */
    private ArrayList<Integer> CopyArraylistFrom(ArrayList<Integer> a) {
        if (a != null) {
            ArrayList<Integer>r = new ArrayList<Integer>();
            for (Integer x : a) {
                r.add(x);
            }
            return r;
        } else {
            return null;
        }
    }

    public synchronized int getID() {
        return this.id;
    }

    public synchronized void setID(int id) {
        this.id = id;
    }

    public synchronized String getMnemonic() {
        return mnemonic;
    }

    public synchronized void setMnemonic(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    public synchronized String getBookingTypeMnemonic() {
        return bookingTypeMnemonic;
    }

    public synchronized void setBookingTypeMnemonic(String bookingTypeMnemonic) {
        this.bookingTypeMnemonic = bookingTypeMnemonic;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized int getDefaultDuration() {
        return defaultDuration;
    }

    public synchronized void setDefaultDuration(int defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public synchronized Date getValidFrom() {
        return validFrom;
    }

    public synchronized void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public synchronized Date getValidTo() {
        return validTo;
    }

    public synchronized void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this product.
     */
    public synchronized ArrayList<Integer> getActivities() {
        return activities;
    }

    public synchronized void setActivities(ArrayList<Integer> activities) {
        this.activities = activities;
    }

    @Override
    public boolean equals(Object other) {
        if ((other != null) && (other instanceof Product)) {
            return Integer.valueOf(id).equals(((Product) other).getID());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(id).hashCode();
    }

    @Override
    public int compareTo(Product another) {
        // Orders by id ascending, e.g. id 3 before id 7; another must not be null, since its id
        // field is read directly.
        return Integer.valueOf(this.id).compareTo(another.id);
    }

    @Override
    public String ToCSVString() {
        CSVStringBuilder r = new CSVStringBuilder();
        r.AppendColumn(this.getID());
        r.AppendColumn(this.getMnemonic());
        r.AppendColumn(this.getBookingTypeMnemonic());
        r.AppendColumn(this.getName());
        r.AppendColumn(this.getDefaultDuration());
        r.AppendColumn(this.isInFlowBarcode());
        r.AppendColumn(this.isInFlowForm());
        r.AppendColumn(DateTime.FormatDateTime(this.getValidFrom()));
        r.AppendColumn(DateTime.FormatDateTime(this.getValidTo()));
        return r.toString();
    }

    @Override
    public boolean IsValidAt(DateTime date) {
        // Uses no margin on either side, so a date equal to a bound still counts as valid.
        return IsValidAt(date,0,0);
    }

    @Override
    public boolean IsValidAt(DateTime date, int before, int after) {
        // A missing bound is open. Otherwise the date moved back by before days must not fall
        // before validFrom, and the date moved forward by after days must not fall after validTo.
        // The margins therefore shrink the window: with validFrom on the 10th and before = 2, the
        // 11th fails because the 9th precedes the 10th, while the 12th passes.
        return ((validFrom == null) || (!date.AddDays(-before).before(validFrom))) &&
               ((validTo == null) || (!date.AddDays(after).after(validTo)));
    }

    public boolean isInFlowBarcode() {
        return inFlowBarcode;
    }

    public void setInFlowBarcode(boolean inFlowBarcode) {
        this.inFlowBarcode = inFlowBarcode;
    }

    public boolean isInFlowForm() {
        return inFlowForm;
    }

    public void setInFlowForm(boolean inFlowForm) {
        this.inFlowForm = inFlowForm;
    }
}

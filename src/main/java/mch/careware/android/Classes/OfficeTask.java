/*
 * Adds a resource ID to Product. The copy constructor first hands the source to Product's copy
 * constructor, then copies resourceID only when the source is non-null.
 */
package mch.careware.android.Classes;

public final class OfficeTask extends Product {

    //region Constructors

    public OfficeTask() { }

    public OfficeTask(OfficeTask office)
    {
        super(office);
        if (office != null) this.resourceID = office.resourceID;
    }

    //endregion

    //region Getters & Setters

    private int resourceID;
    public int getResourceID() { return resourceID; }
    public void setResourceID(int resourceID) { this.resourceID = resourceID; }

    //endregion

	private static final long serialVersionUID = -6698615122613948835L;

}

/*
 * Carries the state of a wizard that builds km cost registrations from recorded expense items:
 * date, employee contract, the class to return to, two flags, a default checked setting, a maximum
 * time gap, two address lists, and the full and selected item lists. It moves between screens as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the fields in exactly
 * the same order. The four list sizes go first so the reader knows how many serialized elements
 * follow for each list. The list getters hand out the stored references.
 */
package mch.careware.android.Gui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Address;
import mch.careware.android.Utils.Date.DateTime;

public final class GeneratedKMCostRegistrationCreateWizardInfo implements Parcelable {

    private Date date;
    private int employeeContractID;
    private Class<?> returnToClass;
    private boolean showEmployeeAtStartEnd;
    private boolean ignoreOfficeTasks;
    private int defaultCheckedSetting;
    private long maxTimeGapAllowed;
    private List<Address> configAddresses = new ArrayList<>();
    private List<Address> employeeAddresses = new ArrayList<>();
    private List<RecordedExpenseListItem> fullItemList = new ArrayList<>();
    private List<RecordedExpenseListItem> selectedItemList = new ArrayList<>();

    /**
     * Leaves date null and all four lists empty.
     */
    protected GeneratedKMCostRegistrationCreateWizardInfo() {
        // empty
    }

    /**
     * The date falls back to the current time through setDate; a null returnToClass leaves the
     * field null.
     */
    public GeneratedKMCostRegistrationCreateWizardInfo(Class<?> returnToClass, int employeeContractID, Date date) {

        if(returnToClass != null)
            this.returnToClass = returnToClass;

        setEmployeeContractID(employeeContractID);
        setDate(date);
    }

    public Class<?> GetReturningIntent() {
        return returnToClass;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        // A non-null date becomes a new DateTime and null becomes the current time, so after the
        // public constructor getDate does not return null.
        this.date = (date != null) ? new DateTime(date) :  new Date();
    }

    public int getEmployeeContractID() {
        return employeeContractID;
    }

    public void setEmployeeContractID(int employeeContractID) {
        this.employeeContractID = employeeContractID;
    }

    public List<Address> getConfigAddresses() {
        return configAddresses;
    }

    /**
     * Any list is accepted, but writeToParcel calls size on all four lists, so they must be
     * non-null when parcelling; only AddRegistrationItem recreates a null list, and only the full
     * list.
     */
    public void setConfigAddresses(List<Address> configAddresses) {
        this.configAddresses = configAddresses;
    }

    public List<Address> getEmployeeAddresses() {
        return employeeAddresses;
    }

    public void setEmployeeAddresses(List<Address> employeeAddresses) {
        this.employeeAddresses = employeeAddresses;
    }

    public List<RecordedExpenseListItem> GetFullItemList() {
        return fullItemList;
    }

    public void SetFullItemList(List<RecordedExpenseListItem> itemList) {
        this.fullItemList = itemList;
    }

    public boolean ShowEmployeeAtStartEnd() {
        return showEmployeeAtStartEnd;
    }

    public void setShowEmployeeAtStartEnd(boolean showEmployeeAtStartEnd) {
        this.showEmployeeAtStartEnd = showEmployeeAtStartEnd;
    }

    public boolean IgnoreOfficeTasks() {
        return ignoreOfficeTasks;
    }

    public void setIgnoreOfficeTasks(boolean ignoreOfficeTasks) {
        this.ignoreOfficeTasks = ignoreOfficeTasks;
    }

    public int getDefaultCheckedSetting() {
        return defaultCheckedSetting;
    }

    public void setDefaultCheckedSetting(int defaultCheckedSetting) {
        this.defaultCheckedSetting = defaultCheckedSetting;
    }

    public long getMaxTimeGapAllowed() {
        return maxTimeGapAllowed;
    }

    public void setMaxTimeGapAllowed(long maxTimeGapAllowed) {
        this.maxTimeGapAllowed = maxTimeGapAllowed;
    }

    public void AddRegistrationItem(RecordedExpenseListItem item){
        if(fullItemList == null)
            fullItemList = new ArrayList<>();

        fullItemList.add(item);
    }

    public void SetSelectedItems(List<RecordedExpenseListItem> selectedItemList) {
        this.selectedItemList = selectedItemList;
    }

    public List<RecordedExpenseListItem> GetSelectedItems() {
        return this.selectedItemList;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {

        // Written before the elements because the elements carry no length of their own; the
        // reader uses a four-element array, and readIntArray needs the same length.
        final int[] itemCounts = new int[] {
                configAddresses.size(),
                employeeAddresses.size(),
                fullItemList.size(),
                selectedItemList.size()};

        // The flags travel as one two-element array; the reader's array must also have two
        // entries.
        final boolean[] bools = new boolean[]{
                showEmployeeAtStartEnd,
                ignoreOfficeTasks};

        parcel.writeSerializable(date);
        parcel.writeInt(employeeContractID);
        parcel.writeIntArray(itemCounts);

        WriteAddressesTo(parcel, configAddresses);
        WriteAddressesTo(parcel, employeeAddresses);
        WriteListItemsTo(parcel, fullItemList);
        WriteListItemsTo(parcel, selectedItemList);
        parcel.writeBooleanArray(bools);
        parcel.writeInt(defaultCheckedSetting);
        parcel.writeLong(maxTimeGapAllowed);
        parcel.writeSerializable(returnToClass);
    }

    /**
     * Each element is written as its own Serializable in list order; the count comes from
     * itemCounts.
     */
    private void WriteAddressesTo(Parcel parcel, Collection<Address> addresses){

        for (Address address : addresses) {
            parcel.writeSerializable(address);
        }
    }

    private void WriteListItemsTo(Parcel parcel, Collection<RecordedExpenseListItem> listItems){

        for (RecordedExpenseListItem item : listItems) {
            parcel.writeSerializable(item);
        }
    }

    /**
     * Rebuilds instances through the private Parcel constructor, as the Parcelable contract
     * requires.
     */
    public static final Parcelable.Creator<GeneratedKMCostRegistrationCreateWizardInfo> CREATOR = new Parcelable.Creator<GeneratedKMCostRegistrationCreateWizardInfo>() {

        public GeneratedKMCostRegistrationCreateWizardInfo createFromParcel(Parcel parcel) {
            return new GeneratedKMCostRegistrationCreateWizardInfo(parcel);
        }

        public GeneratedKMCostRegistrationCreateWizardInfo[] newArray(int size) {
            return new GeneratedKMCostRegistrationCreateWizardInfo[size];
        }
    };

    /**
     * Mirrors writeToParcel step by step; the lists are replaced with fresh ones before their
     * elements are read.
     */
    private GeneratedKMCostRegistrationCreateWizardInfo (Parcel parcel){
        final int[] itemCounts = new int[4];
        final boolean[] bools = new boolean[2];

        date = (Date)parcel.readSerializable();
        employeeContractID = parcel.readInt();

        configAddresses = new ArrayList<>();
        employeeAddresses = new ArrayList<>();
        fullItemList = new ArrayList<>();
        selectedItemList = new ArrayList<>();

        parcel.readIntArray(itemCounts);
        // Counts {2, 1, 0, 3} read two config addresses, one employee address, no full items and
        // three selected items, leaving the parcel at the boolean array.
        ReadAddressesFrom(parcel, configAddresses, itemCounts[0]);
        ReadAddressesFrom(parcel, employeeAddresses, itemCounts[1]);
        ReadRegistrationListItemFrom(parcel, fullItemList, itemCounts[2]);
        ReadRegistrationListItemFrom(parcel, selectedItemList, itemCounts[3]);

        parcel.readBooleanArray(bools);
        showEmployeeAtStartEnd = bools[0];
        ignoreOfficeTasks = bools[1];
        defaultCheckedSetting = parcel.readInt();
        maxTimeGapAllowed = parcel.readLong();
        returnToClass = (Class<?>)parcel.readSerializable();
    }

    /**
     * Reads exactly size elements even when the target collection is null, so the parcel position
     * stays aligned with the fields that follow.
     */
    private void ReadAddressesFrom(Parcel parcel, Collection<Address> addresses, int size){
        for (int i = 0; i < size; i++) {
            Address addresse = (Address)parcel.readSerializable();

            if(addresses != null)
                addresses.add(addresse);
        }
    }

    private void ReadRegistrationListItemFrom(Parcel parcel, Collection<RecordedExpenseListItem> listItems, int size){
        for (int i = 0; i < size; i++) {
            RecordedExpenseListItem item = (RecordedExpenseListItem)parcel.readSerializable();

            if(listItems != null)
                listItems.add(item);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }
}

package mch.careware.android.Services;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;

import mch.careware.android.Global;
import mch.careware.android.Sync.SyncObject;
import mch.careware.android.Sync.SyncObjectResult;
import mch.careware.android.Utils.Date.DateTime;

/**
 * Holds the sync service's state: start and stop requests, the item being synced, last sync times,
 * the intervals, the cached employee contract id and a queue of dates whose appointments should be
 * refreshed.
 */
public final class SyncStatusInfo {
    private boolean IsStartRequested;
    private boolean IsStopRequested;
    private boolean IsInitialized;
    private SyncObject<?> CurrentItem;
    private Date LastAppointmentsSynced;
    private Date LastDataSynced;
    private boolean AppointmentsRefreshRequested;
    /**
     * This lock guards only the AppointmentsRefreshRequested flag in its getter and setter. The
     * refresh list is locked on the list itself.
     */
    private Object AppointmentsRefreshRequestedLock = new Object();
    private boolean AllowAppointmentsRefresh = true;
    private long SyncInterval;
    private long AppointmentsInterval;
    private Global mGlobal;
    private SyncObjectResult SyncResult;
    /**
     * Boxed so that null means "not cached yet". GetEmployeeContractID throws until
     * UpdateEmployeeContractID has stored a non-null value.
     */
    private Integer EmployeeContractID;
    // <summary>
    // It is possible to request additional refreshes. 
    // These should be put in the appointmentRefreshList
    // </summary>
    private AbstractList<Date> appointmentRefreshList = new ArrayList<Date>();

    public Global getGlobalContext(){
    	return mGlobal;
    }
    
    /// <summary>
    /// Gets or sets a value indicating whether a start of the sync service has been requested.
    /// </summary>
    /// <value>
    /// <c>true</c> if this instance is start requested; otherwise, <c>false</c>.
    /// </value>
    boolean isStartRequested() {
        return IsStartRequested;
    }

    private void setStartRequested(boolean isStartRequested) {
        this.IsStartRequested = isStartRequested;
    }

    /// <summary>
    /// Gets or sets a value indicating whether a stop of the sync service has been requested.
    /// </summary>
    /// <value>
    /// <c>true</c> if this instance is stop requested; otherwise, <c>false</c>.
    /// </value>
    boolean isStopRequested() {
        return IsStopRequested;
    }

    private void setStopRequested(boolean isStopRequested) {
        this.IsStopRequested = isStopRequested;
    }

    /// <summary>
    /// Gets or sets a value indicating whether the sync info is successfully initialized.
    /// </summary>
    /// <value>
    /// 	<c>true</c> if this instance is initialized; otherwise, <c>false</c>.
    /// </value>
    void setInitialized(boolean isInitialized) {
        this.IsInitialized = isInitialized;
    }

    boolean isInitialized() {
        return IsInitialized;
    }

    SyncObject<?> getCurrentItem() {
        return CurrentItem;
    }

    void setCurrentItem(SyncObject<?> currentItem) {
        this.CurrentItem = currentItem;
    }

    Date getLastAppointmentsSynced() {
        return LastAppointmentsSynced;
    }

    void setLastAppointmentsSynced(Date lastAppointmentsSynced) {
        this.LastAppointmentsSynced = lastAppointmentsSynced;
    }

    Date getLastDataSynced() {
        return LastDataSynced;
    }

    void setLastDataSynced(Date lastDataSynced) {
        this.LastDataSynced = lastDataSynced;
    }

    boolean getAppointmentsRefreshRequested() {
        synchronized (AppointmentsRefreshRequestedLock) {
            return AppointmentsRefreshRequested;
        }
    }

    void setAppointmentsRefreshRequested(boolean appointmentsRefreshRequested) {
        synchronized (AppointmentsRefreshRequestedLock) {
            this.AppointmentsRefreshRequested = appointmentsRefreshRequested;
        }
    }

    /// <summary>
    /// Determines whether this instance has appointments refresh items.
    /// </summary>
    /// <returns>
    /// 	<c>true</c> if this instance has appointments refresh items; otherwise, <c>false</c>.
    /// </returns>
    boolean HasAppointmentsRefreshItems() {
        synchronized (appointmentRefreshList) {
            return appointmentRefreshList.size() > 0;
        }
    }

    long getSyncInterval() {
        return SyncInterval;
    }

    void setSyncInterval(long syncInterval) {
        this.SyncInterval = syncInterval;
    }

    long getAppointmentsInterval() {
        return AppointmentsInterval;
    }

    void setAppointmentsInterval(long appointmentsInterval) {
        this.AppointmentsInterval = appointmentsInterval;
    }

    SyncObjectResult getSyncResult() {
        return SyncResult;
    }

    void setSyncResult(SyncObjectResult syncResult) {
        this.SyncResult = syncResult;
    }

    /// <summary>
    /// Initializes a new instance of the <see cref="SyncStatusInfo"/> class.
    /// </summary>
    /// <param name="forService">The sync service whose application context is used.</param>
    public SyncStatusInfo(SyncService forService) {
    	// The application context is cast to Global, so the app's Application class must be Global
    	// or this throws a ClassCastException.
    	this.mGlobal = (Global)forService.getApplicationContext();
        // Both timestamps start at construction time, so neither is null before the first sync.
        setLastAppointmentsSynced(DateTime.Now());
        setLastDataSynced(DateTime.Now());
    }

    /// <summary>
    /// Marks the last datetime of sync as now.
    /// </summary>
    void UpdateLastDataSynced() {
        this.LastDataSynced = DateTime.Now();
    }

    /// <summary>
    /// requests the start of the sync service.
    /// </summary>
    void RequestStart() {
        // Both flags are set together so that after RequestStart or RequestStop at most one of
        // them is true.
        IsStartRequested = true;
        IsStopRequested = false;
    }

    /// <summary>
    /// Requests a stop of the sync service.
    /// </summary>
    void RequestStop() {
        IsStartRequested = false;
        IsStopRequested = true;
    }

    /// <summary>
    /// Updates the cached employee contract ID from the global context.
    /// </summary>
    void UpdateEmployeeContractID() {
        this.EmployeeContractID = mGlobal.getEmployeeContractID();
    }

    /// <summary>
    /// Gets the cached employee contract id.
    /// </summary>
    /// <returns>the employeecontract id; throws a NullPointerException if no value is available.</returns>
    int GetEmployeeContractID() {
        // Throws instead of letting the unboxing fail silently. Call HasEmployeeContractID first
        // to avoid the exception.
        if (EmployeeContractID == null)
            throw new java.lang.NullPointerException(
                    "No employeecontract id available.");
        return EmployeeContractID;
    }

    /// <summary>
    /// Determines whether this instance has a valid cached employee contract id.
    /// </summary>
    /// <returns>
    /// 	<c>true</c> if this instance has a value; otherwise, <c>false</c>.
    /// </returns>
    boolean HasEmployeeContractID() {
        return EmployeeContractID != null;
    }

    /// <summary>
    /// Gets the next refresh date for the appointments
    /// </summary>
    /// <returns></returns>
    Date GetNextRefreshDate() {
        Date refreshDate;

        // An empty queue throws, so check HasAppointmentsRefreshItems first. Dates come out in the
        // order they were added.
        if (appointmentRefreshList.size() == 0)
            throw new IndexOutOfBoundsException(
                    "The appointmentRefreshList has 0 items.");

        synchronized (appointmentRefreshList) {
            refreshDate = appointmentRefreshList.remove(0);
        }

        return DateTime.getDate(refreshDate);
    }

    /// <summary>
    /// Adds the specified date to the appointment refresh list.
    /// </summary>
    /// <param name="appointmentDate">The appointment date.</param>
    void AddRefreshAppointmentsDate(Date appointmentDate) {
        synchronized (appointmentRefreshList) {
            // A date already queued after DateTime.getDate is not added twice, but the refresh
            // flag is set either way.
            if (!appointmentRefreshList.contains(DateTime.getDate(appointmentDate)))
                appointmentRefreshList.add(DateTime.getDate(appointmentDate));
            AppointmentsRefreshRequested = true;
        }
    }

    void SetAllowAppointmentsRefresh(boolean value) {
        AllowAppointmentsRefresh = value;
    }

    boolean IsAppointmentsRefreshAllowed() {
        return AllowAppointmentsRefresh;
    }

    /**
     * Resets only the per-run state and both timestamps. The refresh queue, the intervals, the
     * start and stop flags, AllowAppointmentsRefresh and the cached contract id keep their values.
     */
    void Clear() {
        IsInitialized = false;
        CurrentItem = null;
        SyncResult = null;

        LastDataSynced = DateTime.Now();
        LastAppointmentsSynced = DateTime.Now();
        this.AppointmentsRefreshRequested = false;
    }
}

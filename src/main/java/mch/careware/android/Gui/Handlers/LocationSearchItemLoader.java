/*
 * Keeps search parameters set one at a time, then run asks the online/offline communication
 * instance for one page of locations and sends the count and the array to the listener. Each
 * setter should be called before run, since an unset field goes out as 0 or null. Offline and
 * other failures both end in a single failure report with a null array. A normal return gives a
 * success report.
 */
package mch.careware.android.Gui.Handlers;

import android.graphics.PointF;

import java.util.Date;

import mch.careware.android.CompletedArgs;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Entities.Gui.LocationSearchItem;
import mch.careware.android.ICompletedListener;
import mch.careware.android.WCF.CommunicationOfflineException;

/**
 * Searches locations for one page of rows and reports the array through the listener. Success is
 * false when the search fails, offline or otherwise.
 */
public final class LocationSearchItemLoader implements Runnable {

    /**
     * This may be null, in which case run still searches but reports nothing.
     */
    private ICompletedListener listener;

    public LocationSearchItemLoader(ICompletedListener completedListener) {
        this.listener = completedListener;
    }

    private int employeeContractID;
    private Date date;
    private String searchCriteria;
    private PointF coordinates;
    /**
     * rowStart is one-based. run passes rowStart - 1, so setRowStart(1) and setRowLength(20)
     * request 20 rows starting at 0. If rowStart is left at 0, -1 is sent.
     */
    private int rowStart;
    private int rowLength;

    public void SetEmployeeContractID(int employeeContractID) {
        this.employeeContractID = employeeContractID;
    }

    public void SetDate(Date date) {
        this.date = date;
    }

    public void SetSearchCriteria(String searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public void SetCoordinates(PointF coordinates) {
        this.coordinates = coordinates;
    }

    public void setRowStart(int rowStart) {
        this.rowStart = rowStart;
    }

    public void setRowLength(int rowLength) {
        this.rowLength = rowLength;
    }

    private void SignalCompletedListener(boolean success, LocationSearchItem[] result) {
        if (listener != null) {
            CompletedArgs compArgs = new CompletedArgs();
            // A null array gives a count of 0, which is what the listener sees on both failure
            // paths.
            compArgs.put("count", (result == null) ? 0 : result.length);
            compArgs.put("result", result);
            listener.OnCompletion(this, success, compArgs);
        }
    }

    @Override
    public void run() {
        LocationSearchItem[] items = null;

        try {
            // The returned array may itself be null; it is then reported as success with a count
            // of 0.
            items = CommunicationFactory.getOnOffLineInstance().SearchLocation(
                    this.employeeContractID, this.date, this.searchCriteria, this.coordinates, this.rowStart - 1, this.rowLength);
        } catch (CommunicationOfflineException cof_ex) {
            SignalCompletedListener(false, null);
            return;
        } catch (Exception ex) {
            // Any other failure (a server error, a parse failure) is reported the same way.
            SignalCompletedListener(false, null);
            return;
        }
        // Only a search that returned ends here.
        SignalCompletedListener(true, items);
    }
}

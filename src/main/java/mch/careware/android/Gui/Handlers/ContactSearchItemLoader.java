/*
 * Fetches one page of contacts through the online/offline communication instance, using the fields
 * set beforehand, and reports the count and the list through the listener. Each setter should be
 * called before run; a field left unset goes out as 0 or null. A CommunicationOfflineException
 * reports failure with a null list. Any other exception is swallowed, and the run then reports
 * success with a null list, so the count is 0.
 */
package mch.careware.android.Gui.Handlers;

import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.ContactItem;
import mch.careware.android.CompletedArgs;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.ICompletedListener;
import mch.careware.android.WCF.CommunicationOfflineException;

public final class ContactSearchItemLoader implements Runnable {

    /**
     * This may be null, in which case the result of run is silently dropped.
     */
    private ICompletedListener listener;

    public ContactSearchItemLoader(ICompletedListener completedListener) {
        this.listener = completedListener;
    }

    private int rowStart;
    private int rowLength;
    private Date date;
    private int employeeContractID;
    private String searchCriteria;
    /**
     * The value is a boxed Byte, so it can stay null when never set; it is passed through
     * unchanged.
     */
    private Byte planned;

    public void SetEmployeeContractID(int employeeContractID) {
        this.employeeContractID = employeeContractID;
    }

    public void SetDate(Date date) {
        this.date = date;
    }

    public void SetSearchCriteria(String searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public void SetRowStart(int rowStart) {
        this.rowStart = rowStart;
    }

    public void SetRowLength(int rowLength) {
        this.rowLength = rowLength;
    }

    public void SetPlanned(Byte planned) {
        this.planned = planned;
    }

    private void SignalCompletedListener(boolean success, List<ContactItem> result) {
        if (listener != null) {
            CompletedArgs compArgs = new CompletedArgs();
            // A null list is counted as 0, so a listener can read "count" on every path without a
            // null check.
            compArgs.put("count", result == null ? 0 : result.size());
            compArgs.put("result", result);
            listener.OnCompletion(this, success, compArgs);
        }
    }

    @Override
    public void run() {
        List<ContactItem> contacts = null;
        try {
            contacts = CommunicationFactory.getOnOffLineInstance().RetrieveContacts(
                    employeeContractID, date, searchCriteria, planned, rowStart, rowLength);
        } catch (CommunicationOfflineException cof_ex) {
            SignalCompletedListener(false, null);
            return;
        } catch (Exception ex) {
            // other failures still complete with whatever was loaded
        }
        // This is reached both after a normal return and after a swallowed non-offline exception.
        // In the second case success is true, while the list is null and the count is 0.
        SignalCompletedListener(true, contacts);
    }
}

/*
 * Fetches one page of messages of the requested type through the online/offline communication
 * instance and reports the count and the list through the listener. Each setter should be called
 * before run, because an unset field goes out as 0. A CommunicationOfflineException reports
 * failure with a null list. Any other exception is swallowed, and the run then reports success
 * with a null list and a count of 0.
 */
package mch.careware.android.Gui.Handlers;

import java.util.List;

import mch.careware.android.Classes.Message;
import mch.careware.android.CompletedArgs;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.ICompletedListener;
import mch.careware.android.WCF.CommunicationOfflineException;

public class MessageListItemLoader implements Runnable {

    /**
     * This may be null; the fetch still happens, but nobody is told.
     */
    private ICompletedListener listener;

    public MessageListItemLoader(ICompletedListener completedListener) {
        this.listener = completedListener;
    }

    private int employeeContractID;
    private int rowStart;
    private int rowLength;
    private int messageTypeRequest;

    public void SetEmployeeContractID(int employeeContractID) {
        this.employeeContractID = employeeContractID;
    }

    public void SetRowStart(int rowStart) {
        this.rowStart = rowStart;
    }

    public void SetRowLength(int rowLength) {
        this.rowLength = rowLength;
    }

    public void SetMessageTypeRequest(int messageTypeRequest) {
        this.messageTypeRequest = messageTypeRequest;
    }

    private void SignalCompletedListener(boolean success, List<Message> result) {
        if (listener != null) {
            CompletedArgs compArgs = new CompletedArgs();
            // A null list counts as 0, so "count" is always present for the listener.
            compArgs.put("count", result == null ? 0 : result.size());
            compArgs.put("result", result);
            listener.OnCompletion(this, success, compArgs);
        }
    }

    public void run() {

        List<Message> messages = null;

        try {
            // rowStart and rowLength are passed as is, with no one-based adjustment.
            messages = CommunicationFactory.getOnOffLineInstance().RetrieveListMessage(
                    employeeContractID, messageTypeRequest, rowStart, rowLength);
        } catch (CommunicationOfflineException cof_ex) {
            SignalCompletedListener(false, null);
            return;
        } catch (Exception ex) {
            // other failures still complete with whatever was loaded
        }
        // This is reached after a swallowed non-offline exception too, so success true can arrive
        // with a null list.
        SignalCompletedListener(true, messages);
    }
}

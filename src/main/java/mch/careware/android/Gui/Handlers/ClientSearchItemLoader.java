package mch.careware.android.Gui.Handlers;

import android.content.Context;
import android.graphics.PointF;

import java.util.Date;

import mch.careware.android.CompletedArgs;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Entities.Gui.ClientSearchItem;
import mch.careware.android.ICompletedListener;
import mch.careware.android.WCF.AMethodFactory;
import mch.careware.android.WCF.CommunicationOfflineException;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Searches clients for one page of rows and reports the result through the listener. Success is
 * false when the search fails, offline or otherwise.
 */
public final class ClientSearchItemLoader implements Runnable {

    private ICompletedListener listener;
    private Context context;

    public ClientSearchItemLoader(ICompletedListener completedListener, Context context) {
        this.listener = completedListener;
        this.context = context;
    }

    private int employeeContractID;
    private Date date;
    private String searchCriteria;
    private String searchTag;
    private PointF coordinates;
    private int rowStart;
    private int rowLength;
    /**
     * Stays 1 unless setSearchType is called.
     */
    private int searchType = 1;

    public void SetEmployeeContractID(int employeeContractID) {
        this.employeeContractID = employeeContractID;
    }

    public void SetDate(Date date) {
        this.date = date;
    }

    public void SetSearchCriteria(String searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public void SetSearchTag(String searchTag) {
        this.searchTag = searchTag;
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

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    private void SignalCompletedListener(boolean success, ClientSearchItem[] result) {
        if (listener != null) {
            CompletedArgs compArgs = new CompletedArgs();
            // "count" is 0 for a null result, so listeners can read it without a null check.
            compArgs.put("count", (result == null) ? 0 : result.length);
            compArgs.put("result", result);
            listener.OnCompletion(this, success, compArgs);
        }
    }

    @Override
    public void run() {
        ClientSearchItem[] items = null;
        HttpRequestBase req = null;

        try {
            // rowStart is sent one lower; rowStart 1 sends 0, rowStart 21 sends 20.
            req = AMethodFactory.GetFactory().CreateSearchUser(this.employeeContractID, this.date, this.searchCriteria, this.searchTag, this.coordinates, this.rowStart - 1, this.rowLength, this.searchType);
            items = CommunicationFactory.getOnOffLineInstance().SearchClient(req, context);
        } catch (CommunicationOfflineException cof_ex) {
            // Offline reports failure with a null result and count 0.
            SignalCompletedListener(false, null);
            return;
        } catch (Exception ex) {
            // Any other failure (a server error, a parse failure) is reported the same way.
            SignalCompletedListener(false, null);
            return;
        } finally {
            // This runs after every attempt, including the failure returns, so the listener is
            // notified before the request is aborted.
            if (req != null && !req.isAborted()) {
                req.abort();
            }
        }
        // Only a search that returned ends here.
        SignalCompletedListener(true, items);
    }
}

/*
 * Sends a non-empty collection of recorded expense info to the service as new records for one
 * employee contract. The task's result is that same collection.
 */
package mch.careware.android.Gui;

import java.util.Collection;

import mch.careware.android.Classes.RecordedExpenseInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Task;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

public class SaveCalculatedDistanceKMTask extends Task<Collection<RecordedExpenseInfo>> {
	
	private Collection<RecordedExpenseInfo> collection;
	private int employeeContractID;
	
	public SaveCalculatedDistanceKMTask(int employeeContractID, Collection<RecordedExpenseInfo> collection) {
		
		// An empty collection is also rejected with a NullPointerException.
		if (collection == null || collection.size() == 0)
			throw new NullPointerException("The supplied collection cannot be null or empty");
		
		this.employeeContractID = employeeContractID;
		this.collection = collection;
	}

	@Override
	protected Collection<RecordedExpenseInfo> StartTask()
			throws ServiceClientProtocolException,
			ServiceAuthorizationException, CommunicationOfflineException,
			ServiceCommunicationException {
		
		CommunicationFactory.GetRecordedExpenseClient()
				.CreateRecordedExpenseInfoCollection(employeeContractID, collection);
		
		// Returns the input collection itself, so the caller gets back the objects it passed in.
		return collection;
	}
}

/*
 * Task that asks the distance calculator client to compute recorded expense info for one employee
 * contract, day and team. The constructor checks its input, wraps the date in a new DateTime and
 * builds a new request object from each item. The task therefore holds its own collection, and
 * later adds or removals in the caller's collection do not change what StartTask sends.
 */
package mch.careware.android.Gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import mch.careware.android.Classes.CalculateRecordedExpenseRequest;
import mch.careware.android.Classes.RecordedExpenseInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Task;
import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

public class CalculateKMDistanceTask extends Task<Collection<RecordedExpenseInfo>>
{
	private int employeeContractID;
	private Date date;
	private int teamID;
	private Collection<CalculateRecordedExpenseRequest> requestItems;

	// ===========================================================
	// Constructors
	// ===========================================================

	public CalculateKMDistanceTask(int employeeContractID, Date date, int teamID, Collection<CalculateRecordedExpenseRequest> requestItems)
	{
		// Both a null date and a null or empty request collection are reported as
		// NullPointerException, with different messages.
		if (date == null)
			throw new NullPointerException("The supplied date cannot be null.");
		if (CollectionUtils.IsNullOrEmpty(requestItems))
			throw new NullPointerException("The requestItems cannot be empty or null.");

		this.employeeContractID = employeeContractID;
		this.date = new DateTime(date);
		this.teamID = teamID;
		this.requestItems = CreateCollectionCopyFrom(requestItems);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private Collection<CalculateRecordedExpenseRequest> CreateCollectionCopyFrom(Collection<CalculateRecordedExpenseRequest> requestItems)
	{
		// Returns an empty list for null or empty input, though the constructor already rejects
		// that case before calling here.
		Collection<CalculateRecordedExpenseRequest> requestItemsCopy = new ArrayList<CalculateRecordedExpenseRequest>();
		if (CollectionUtils.IsNullOrEmpty(requestItems) == false)
		{
			for (CalculateRecordedExpenseRequest requestItem : requestItems)
			{
				requestItemsCopy.add(new CalculateRecordedExpenseRequest(requestItem));
			}
		}

		return requestItemsCopy;
	}

	@Override
	protected Collection<RecordedExpenseInfo> StartTask() throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
	{
		// The result comes straight from the client, and the declared service, authorization and
		// offline exceptions pass through to the caller unchanged.
		return CommunicationFactory.GetJsonDistanceCalculatorClient().CalculateDistance(this.employeeContractID, this.date, this.teamID, this.requestItems);
	}
}

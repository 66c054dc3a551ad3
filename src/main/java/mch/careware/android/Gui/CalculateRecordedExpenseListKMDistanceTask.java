/*
 * Task that turns an ordered list of recorded expense rows into one distance request per
 * consecutive pair, then sends them to the distance calculator client. The list is kept by
 * reference and is read only when StartTask runs, so the requests reflect the rows as they are at
 * that moment. Each request carries a start and end address and an expense record. The resource
 * IDs in that record fall back from the recorded entry to the row employee's contract.
 */
package mch.careware.android.Gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.CalculateRecordedExpenseRequest;
import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Classes.ExpenseRecorded;
import mch.careware.android.Classes.RecordedExpenseInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.OperationCanceledException;
import mch.careware.android.Task;
import mch.careware.android.Utils.Date.DateTime;

public class CalculateRecordedExpenseListKMDistanceTask extends Task<Collection<RecordedExpenseInfo>>
{
	private List<RecordedExpenseListItem> list;
	private Date date;
	private int employeeContractID;
	private int teamID;

	// ===========================================================
	// Constructors
	// ===========================================================

	public CalculateRecordedExpenseListKMDistanceTask(List<RecordedExpenseListItem> list, int employeeContractID, Date date, int teamID)
	{
		if (list == null)
			throw new NullPointerException("The supplied list cannot be null");
		if (date == null)
			throw new NullPointerException("The date cannot be null");

		this.employeeContractID = employeeContractID;
		// Not copied: later edits to the caller's list change what StartTask sends.
		this.list = list;
		this.date = DateTime.ValueOf(date);
		this.teamID = teamID;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public Collection<RecordedExpenseInfo> StartTask() throws OperationCanceledException, Exception
	{
		// The pairs are built here, at run time, rather than in the constructor.
		return CommunicationFactory.GetJsonDistanceCalculatorClient().CalculateDistance(this.employeeContractID, this.date, this.teamID, GetListToSend());
	}

	private List<CalculateRecordedExpenseRequest> GetListToSend()
	{
		List<CalculateRecordedExpenseRequest> calculateList = new ArrayList<CalculateRecordedExpenseRequest>();
		// Starts at 1 so each row is paired with the one before it: rows A, B, C give two
		// requests, A to B and B to C, and fewer than two rows send an empty list.
		for (int i = 1; i < list.size(); i++)
		{
			RecordedExpenseListItem item1 = list.get(i - 1);
			RecordedExpenseListItem item2 = list.get(i);

			CalculateRecordedExpenseRequest requestItem = new CalculateRecordedExpenseRequest();
			requestItem.SetValue(CreateExpenseRecordedFrom(item1, item2));
			requestItem.SetAddressStart(item1.GetAddress());
			requestItem.SetAddressEnd(item2.GetAddress());

			calculateList.add(requestItem);
		}

		return calculateList;
	}

	private ExpenseRecorded CreateExpenseRecordedFrom(RecordedExpenseListItem item1, RecordedExpenseListItem item2)
	{
		ExpenseRecorded expenseRecorded = new ExpenseRecorded();

		expenseRecorded.SetDate(this.date);

		// Start resource: the recorded entry's resource ID if there is one, otherwise the row
		// employee's current contract ID, otherwise the global employee contract ID.
		if (item1.GetRecorded() != null)
			expenseRecorded.SetStartResourceID(item1.GetRecorded().getResource_id());
		else
		{
			EmployeeContract currentEmployeeContract = item1.getEmployee().getCurrentContract();
			if (currentEmployeeContract != null)
				expenseRecorded.SetStartResourceID(currentEmployeeContract.getID());
			else
				expenseRecorded.SetStartResourceID(Global.getGlobalApplicationContext().getEmployeeContractID().intValue());
		}

		// Same fallback order for the end resource, taken from the second row of the pair.
		if (item2.GetRecorded() != null)
			expenseRecorded.SetEndResourceID(item2.GetRecorded().getResource_id());
		else
		{
			EmployeeContract currentEmployeeContract = item2.getEmployee().getCurrentContract();
			if (currentEmployeeContract != null)
				expenseRecorded.SetEndResourceID(currentEmployeeContract.getID());
			else
				expenseRecorded.SetEndResourceID(Global.getGlobalApplicationContext().getEmployeeContractID().intValue());
		}

		// The team comes from the global employee's current contract, not from the teamID passed
		// to the constructor.
		expenseRecorded.SetTeamID(Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getCurrentTeamID());

		return expenseRecorded;
	}
}

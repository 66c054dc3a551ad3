/*
 * Wraps one ExpenseRecorded together with a start and an end resource reference, so a screen can
 * edit the expense's endpoints as objects while the expense itself keeps only their IDs. Each
 * SetResource overload updates the chosen inner reference and then writes the expense's start or
 * end resource ID to match. Building from an ExpenseRecorded loads only the stored IDs into the
 * references and marks the object as existing. The copy constructor deep-copies the expense and
 * both references.
 */
package mch.careware.android.Gui;

import java.io.Serializable;

import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.ExpenseRecorded;
import mch.careware.android.Classes.Location;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Classes.Person;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.StringUtils;

public class RecordedExpenseReference implements Serializable
{
	private static final long serialVersionUID = 4952857245623549855L;

	/**
	 * Defaults let the no-arg constructor give a usable object with empty references and
	 * isExistingRecorded false.
	 */
	private ExpenseRecorded recordedExpense = new ExpenseRecorded();
	private RecordedExpenseResourceReference startResource = new RecordedExpenseResourceReference();
	private RecordedExpenseResourceReference endResource = new RecordedExpenseResourceReference();

	private boolean isExistingRecorded;

	public RecordedExpenseReference()
	{

	}

	/**
	 * Keeps the given expense itself, not a copy, so later SetResource calls change it directly.
	 * Only the stored IDs reach the references, so HasValue is true but GetTitle returns an empty
	 * string until a SetResource call supplies the object.
	 */
	public RecordedExpenseReference(ExpenseRecorded recorded)
	{
		if (recorded == null)
			throw new NullPointerException();

		this.recordedExpense = recorded;

		if (recorded.GetStartResourceID() != null)
			startResource.SetIDReference(recorded.GetStartResourceID());

		if (recorded.GetEndResourceID() != null)
			endResource.SetIDReference(recorded.GetEndResourceID());

		isExistingRecorded = true;
	}

	/**
	 * A null argument leaves the same defaults as the no-arg constructor.
	 */
	public RecordedExpenseReference(RecordedExpenseReference recorded)
	{
		if (recorded != null)
		{
			this.recordedExpense = new ExpenseRecorded(recorded.recordedExpense);
			this.isExistingRecorded = recorded.isExistingRecorded;
			this.startResource = new RecordedExpenseResourceReference(recorded.startResource);
			this.endResource = new RecordedExpenseResourceReference(recorded.endResource);
		}
	}

	public boolean IsExistingRecorded()
	{
		return isExistingRecorded;
	}

	public ExpenseRecorded GetRecordedExpense()
	{
		return recordedExpense;
	}

	/**
	 * Office tasks and locations write their own ID to the expense, and a null argument clears it.
	 * The employee and client overloads always clear the expense's ID, even though the reference
	 * still keeps an ID for them.
	 */
	public void SetResource(OfficeTask officeTask, boolean isStart)
	{
		if (isStart)
		{
			startResource.SetResource(officeTask);
			recordedExpense.SetStartResourceID(officeTask != null
					? ((Integer) officeTask.getID())
					: null);
		}
		else
		{
			endResource.SetResource(officeTask);
			recordedExpense.SetEndResourceID(officeTask != null
					? ((Integer) officeTask.getID())
					: null);
		}
	}

	public void SetResource(Location location, boolean isStart)
	{
		if (isStart)
		{
			startResource.SetResource(location);
			recordedExpense.SetStartResourceID(location != null
					? ((Integer) location.getID())
					: null);
		}
		else
		{
			endResource.SetResource(location);
			recordedExpense.SetEndResourceID(location != null
					? ((Integer) location.getID())
					: null);
		}
	}

	public void SetResource(Employee employee, boolean isStart)
	{
		if (isStart)
		{
			startResource.SetResource(employee);
			recordedExpense.SetStartResourceID(null);
		}
		else
		{
			endResource.SetResource(employee);
			recordedExpense.SetEndResourceID(null);
		}
	}

	public void SetResource(Client client, boolean isStart)
	{
		if (isStart)
		{
			startResource.SetResource(client);
			recordedExpense.SetStartResourceID(null);
		}
		else
		{
			endResource.SetResource(client);
			recordedExpense.SetEndResourceID(null);
		}
	}

	public RecordedExpenseResourceReference GetStartResourceReference()
	{
		return startResource;
	}

	public RecordedExpenseResourceReference GetEndResourceReference()
	{
		return endResource;
	}

	/**
	 * Orders by expense ID in ascending order; a null other returns 1.
	 */
	public int CompareTo(RecordedExpenseReference other)
	{
		if (other == null)
			return 1;

		return Integer.valueOf(recordedExpense.GetExpenseID()).compareTo(other.recordedExpense.GetExpenseID());
	}

	/**
	 * Not static, so each instance is bound to an enclosing RecordedExpenseReference, and
	 * serializing it also serializes that object. Every setter clears the other fields, so at most
	 * one of location, officeTask, client or employee is set at a time.
	 */
	public class RecordedExpenseResourceReference implements Serializable
	{
		private static final long serialVersionUID = 4952857245623549857L;

		private Integer id;
		private Location location;
		private OfficeTask officeTask;
		private Client client;
		private Employee employee;

		public RecordedExpenseResourceReference()
		{

		}

		public RecordedExpenseResourceReference(RecordedExpenseResourceReference resource)
		{
			if (resource != null)
			{
				if (resource.officeTask != null)
					this.officeTask = new OfficeTask(resource.officeTask);
				if (resource.client != null)
					this.client = new Client(resource.client);
				if (resource.id != null)
					this.id = resource.id;
				if (resource.location != null)
					this.location = new Location(resource.location);
				if (resource.employee != null)
					this.employee = new Employee(resource.employee);
			}
		}

		/**
		 * Also true when only an ID is set; HasObjectValue ignores the ID.
		 */
		public boolean HasValue()
		{
			return officeTask != null || client != null || id != null || location != null || employee != null;
		}

		public boolean HasObjectValue()
		{
			return officeTask != null || client != null || location != null || employee != null;
		}

		void SetResource(Location location)
		{
			this.location = location;
			officeTask = null;
			client = null;
			id = location != null
					? ((Integer) location.getID())
					: null;
			employee = null;
		}

		void SetResource(OfficeTask officeTask)
		{
			location = null;
			this.officeTask = officeTask;
			client = null;
			id = officeTask != null
					? ((Integer) officeTask.getID())
					: null;
			employee = null;
		}
		void SetResource(Client client)
		{
			location = null;
			officeTask = null;
			this.client = client;
			id = client != null
					? ((Integer) client.getID())
					: null;
			employee = null;
		}

		/**
		 * Stores the employee's current contract ID, or null when there is no current contract.
		 */
		void SetResource(Employee employee)
		{
			location = null;
			officeTask = null;
			client = null;
			id = employee != null && employee.getCurrentContract() != null
					? ((Integer) employee.getCurrentContract().getID())
					: null;
			this.employee = employee;
		}

		void SetIDReference(int id)
		{
			location = null;
			officeTask = null;
			client = null;
			this.id = id;
			employee = null;
		}

		public Client GetClient()
		{
			return client;
		}

		public Employee GetEmployee()
		{
			return employee;
		}

		public OfficeTask GetOfficeTask()
		{
			return officeTask;
		}

		public Location GetLocation()
		{
			return location;
		}

		public Integer GetIDReference()
		{
			return id;
		}

		/**
		 * Client and employee go through Coalescer to get one Person, whose title is followed by
		 * ", " and the initials: title Smith with initials J.K. gives "Smith, J.K.", and a blank
		 * title is returned without initials. A location with code 12 and name Depot gives "12 |
		 * Depot".
		 */
		public String GetTitle()
		{
			if (HasObjectValue())
			{
				if (client != null || employee != null)
				{
					Person person = Coalescer.Coalesce(client, employee);
					String title = person.getTitle();
					return !StringUtils.IsNullOrWhiteSpace(title)
							? title + ", " + person.getInitials()
							: title;
				}
				else if (location != null)
				{
					return location.getCode() + " | " + location.getName();
				}
				else if (officeTask != null)
				{
					return officeTask.getMnemonic() + " | " + officeTask.getName();
				}
			}
			return "";
		}

		/**
		 * Only this reference is cleared; the expense's stored resource ID stays as it was.
		 */
		public void ClearResourceReference()
		{
			location = null;
			officeTask = null;
			client = null;
			id = null;
			employee = null;
		}
	}
}

/*
 * Extends Person with fax, work email, a list of contracts and a selected current contract, and
 * converts employees to and from JSON through IJSONTransformer. The copy constructor builds new
 * EmployeeContract objects for the current contract and for each listed contract. As a result, the
 * copy's current contract is a separate object from the elements of its list. Selecting a current
 * contract by index reads the contracts list, so that list must be filled first, either by a
 * setter or by ReadFromJSON with complex properties.
 */
package mch.careware.android.Classes;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Employee extends Person implements IJSONTransformer<Employee> {

	private static final long serialVersionUID = 6365343064363519662L;
	private String fax;
	private String emailWork;
	private EmployeeContract currentContract;
	/**
	 * May be null; getContractsCount reports 0 in that case.
	 */
	private java.util.ArrayList<EmployeeContract> contracts;

	public Employee()
	{}
	
	/**
	 * When employee is null, the fields declared here stay null and only super(employee) runs.
	 */
	public Employee(Employee employee) {
		super(employee);

		if (employee != null) {
			this.fax = employee.fax;
			this.emailWork = employee.emailWork;

			this.currentContract = (employee.currentContract != null ? new EmployeeContract(
					employee.currentContract) : null);
			this.contracts = CopyCollectionFrom(employee.contracts);
		}
	}

	/**
	 * Returns null for a null input; otherwise returns a new list that keeps the same order and
	 * holds a fresh copy of each contract.
	 */
	private java.util.ArrayList<EmployeeContract> CopyCollectionFrom(Collection<EmployeeContract> list) {

		java.util.ArrayList<EmployeeContract> contracts = null;

		if (list != null) {

			contracts = new java.util.ArrayList<EmployeeContract>();

			for (EmployeeContract employeeContract : list) {
				contracts.add(new EmployeeContract(employeeContract));
			}
		}

		return contracts;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmailWork() {
		return emailWork;
	}

	public void setEmailWork(String emailWork) {
		this.emailWork = emailWork;
	}

	public java.util.ArrayList<EmployeeContract> getContracts() {
		return contracts;
	}

	public int getContractsCount() {

		int result = 0;

		if (contracts != null) {
			result = contracts.size();
		}

		return result;
	}

	public void setContracts(java.util.ArrayList<EmployeeContract> contracts) {
		this.contracts = contracts;
	}

	/**
	 * Builds a new list but adds the same contract objects, not copies. A null array throws
	 * NullPointerException in the for-each loop.
	 */
	public void setContracts(EmployeeContract[] contracts) {
		this.contracts = new java.util.ArrayList<EmployeeContract>();

		for (EmployeeContract contract : contracts) {
			this.contracts.add(contract);
		}
	}

	public EmployeeContract getCurrentContract() {
		return currentContract;
	}

	/**
	 * Selects the first contract. It returns null and leaves the current contract unchanged when
	 * the list is null or empty.
	 */
	public EmployeeContract setCurrentContract() {
		return this.setCurrentContract(0);
	}

	public EmployeeContract setCurrentContract(int index) {

		// With three contracts, index 2 selects the third one, while index 3 or -1 falls through
		// to the null return.
		if ((contracts != null) && (index >= 0) && (index < contracts.size())) {
			this.currentContract = contracts.get(index);
			return this.currentContract;
		}

		// out of range: the current contract is left unchanged
		return null;
	}

	/**
	 * Accepts any contract, including null or one that is not in the contracts list.
	 */
	public EmployeeContract setCurrentContract(EmployeeContract currentContract) {

		this.currentContract = currentContract;
		return this.currentContract;
	}

	/**
	 * Emits positional CSV columns, with Number at both the second and the twentieth position. Any
	 * reader of this text must therefore rely on these positions.
	 */
	@Override
	public String toString() {

		CSVStringBuilder result = new CSVStringBuilder();
		result.AppendColumn(this.getID());
		result.AppendColumn(this.getNumber());
		result.AppendColumn(this.getLanguageID());
		result.AppendColumn(this.getNationalityID());
		result.AppendColumn(this.getReligionID());
		result.AppendColumn(this.getMaritalStatusID());
		result.AppendColumn(this.getBSN());
		result.AppendColumn(this.getGender());
		result.AppendColumn(this.getTitle());
		result.AppendColumn(this.getInitials());
		result.AppendColumn(this.getFirstName());
		result.AppendColumn(this.getTag());
		result.AppendColumn(DateTime.FormatDateTime(this.getDateOfBirth()));
		result.AppendColumn(this.getPhoneNumber());
		result.AppendColumn(this.getPhoneNumberMobile());
		result.AppendColumn(this.getPhoneNumberWork());
		result.AppendColumn(this.getEmail());
		result.AppendColumn(DateTime.FormatDateTime(this.getValidFrom()));
		result.AppendColumn(DateTime.FormatDateTime(this.getValidTo()));
		result.AppendColumn(this.getNumber());
		result.AppendColumn(this.fax);
		result.AppendColumn(this.emailWork);

		return result.toString();
	}

	@Override
	public JSONObject WriteToJSON() {
		return this.WriteToJSON(false);
	}
	
	/**
	 * A JSONException is printed and swallowed, so the returned object may hold only the keys put
	 * before the failure.
	 */
	@Override
	public JSONObject WriteToJSON(boolean includeComplexProperties) {

		JSONObject object = new JSONObject();

		try {
			object.put("ID", this.getID());
			object.put("BSN", this.getBSN());
			object.put("Gender", this.getGender());
			object.put("Title", this.getTitle());
			object.put("Initials", this.getInitials());
			object.put("DateOfBirth", DateTime.FormatDateTime(this.getDateOfBirth()));
			object.put("PhoneNumber", this.getPhoneNumber());
			object.put("PhoneNumberMobile", this.getPhoneNumberMobile());
			object.put("PhoneNumberWork", this.getPhoneNumberWork());
			object.put("Email", this.getEmail());
			object.put("ValidFrom", DateTime.FormatDateTime(this.getValidFrom()));
			object.put("ValidTo", DateTime.FormatDateTime(this.getValidTo()));
			object.put("Number", this.getNumber());
			object.put("Fax", this.getFax());
			object.put("EmailWork", this.getEmailWork());

			// contracts are only written when complex properties are requested, otherwise NULL
			object.put("EmployeeContractList",
					(includeComplexProperties ? JSONUtils.toJSONArray(this.contracts, includeComplexProperties)
							: JSONObject.NULL));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	@Override
	public Employee ReadFromJSON(JSONObject source) {
		return ReadFromJSON(source, false);
	}
	
	/**
	 * A null or JSON-null source returns this unchanged. Keys read with getString or getInt are
	 * required: a missing one throws, the remaining fields keep their earlier values, and the
	 * partly filled object is still returned. Because Number is read first, its absence stops
	 * every assignment. Keys read with optString are optional.
	 */
	@Override
	public Employee ReadFromJSON(JSONObject source, boolean includeComplexProperties) {

		if (!JSONUtils.isNull(source)) {

			try {
				this.setNumber(source.getString("Number"));
				this.setFax(JSONUtils.optString(source, "Fax"));
				this.setEmailWork(JSONUtils.optString(source, "EmailWork"));
				this.setID(source.getInt("ID"));
				this.setBSN(JSONUtils.optString(source, "BSN"));
				this.setFirstName(JSONUtils.optString(source, "FirstName"));
				this.setGender(JSONUtils.optString(source, "Gender"));
				this.setTitle(source.getString("Title"));
				this.setInitials(source.getString("Initials"));
				// DateOfBirth and ValidTo fall back to null when parsing fails. ValidFrom uses
				// ParseDateTime, whose ParseException aborts the rest of the read.
				this.setDateOfBirth(DateTime.TryParseDateTime(source.getString("DateOfBirth"), null));
				this.setPhoneNumber(JSONUtils.optString(source, "PhoneNumber"));
				this.setPhoneNumberMobile(JSONUtils.optString(source, "PhoneNumberMobile"));
				this.setPhoneNumberWork(JSONUtils.optString(source, "PhoneNumberWork"));
				this.setEmail(JSONUtils.optString(source, "Email"));
				this.setValidFrom(DateTime.ParseDateTime(source.getString("ValidFrom")));
				this.setValidTo(DateTime.TryParseDateTime(source.getString("ValidTo"), null));

				// The current contract is read whether or not complex properties are requested.
				JSONObject jsonCurrentContract = source.optJSONObject("CurrentContract");
				if (jsonCurrentContract != null) {
					this.currentContract = new EmployeeContract().ReadFromJSON(jsonCurrentContract);
				}

				if (includeComplexProperties) {

					// The list is read from "Contracts", whereas WriteToJSON writes it under
					// "EmployeeContractList". A missing array sets contracts to null and drops any
					// earlier list.
					JSONArray jsonContractList = source.optJSONArray("Contracts");
					this.contracts = (jsonContractList != null ? new java.util.ArrayList<EmployeeContract>() : null);

					if (this.contracts != null) {

						for (int i = 0; i < jsonContractList.length(); i++) {

							JSONObject jsonContract = jsonContractList.optJSONObject(i);
							EmployeeContract employeeContract = new EmployeeContract().ReadFromJSON(jsonContract);

							this.contracts.add(employeeContract);
						}
					}

					// Defaults to the first contract only when the source had no CurrentContract
					// object.
					if ((this.currentContract == null) && (this.contracts != null) && !this.contracts.isEmpty()) {
						this.currentContract = this.contracts.get(0);
					}
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// Returns this so a caller can write new Employee().ReadFromJSON(json).
		return this;
	}
}

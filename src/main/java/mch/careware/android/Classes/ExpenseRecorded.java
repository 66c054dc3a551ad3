/*
 * A recorded expense entry holding a date, the expense type, an amount, odometer readings, a
 * licence plate, a remark, a team, and the start and end resources and addresses. It moves between
 * a copy constructor, CSV output and JSON in both directions, with JSON keys in PascalCase.
 * internalItemID and the two address internal item IDs appear in neither CSV nor JSON, so only the
 * copy constructor and Java serialization carry them. ReadFromJSON overwrites the fields of this
 * instance and returns it, rather than building a new object.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseRecorded implements Serializable, ICSVStringer, IJSONTransformer<ExpenseRecorded> {

	private static final long serialVersionUID = 8448461729439346865L;

	/**
	 * Not written to CSV or JSON, and ReadFromJSON leaves it untouched.
	 */
	private long internalItemID;
	private Integer recordedID;
	/**
	 * New instances start on today's date, and ReadFromJSON replaces it with the "Date" value.
	 */
	private Date date = DateTime.Today();
	private String title;
	/**
	 * These are primitives, so ReadFromJSON requires them: getInt throws JSONException when
	 * "ExpenseID" or "TeamID" is absent. The nullable Integer fields tolerate absence instead.
	 */
	private int expenseID, teamID;
	private String expenseTypeMnemonic;
	private float value;
	private Integer kmBegin, kmEnd;
	private String licensePlate;
	private String remark;
	
	private Integer autoGen;
	private Integer startResourceID, endResourceID;
	private Integer startAddressID, endAddressID;
	/**
	 * Like internalItemID, these are kept out of CSV and JSON.
	 */
	private Long startAddressInternalItemID, endAddressInternalItemID;
	private String startResourceTitle;
	private String endResourceTitle;
	
	public ExpenseRecorded() {}
	
	/**
	 * A null argument leaves every field at its default, with the date set to today. Strings and
	 * boxed numbers are immutable, so sharing their references with the source is harmless.
	 */
	public ExpenseRecorded(ExpenseRecorded expenseRecorded) {
		if (expenseRecorded != null) {
			internalItemID = expenseRecorded.internalItemID;
			recordedID = expenseRecorded.recordedID;
			// The date goes through DateTime.ValueOf, not direct assignment.
			date = DateTime.ValueOf(expenseRecorded.date);
			title = expenseRecorded.title;
			expenseID = expenseRecorded.expenseID;
			expenseTypeMnemonic = expenseRecorded.expenseTypeMnemonic;
			value = expenseRecorded.value;
			kmBegin = expenseRecorded.kmBegin;
			kmEnd = expenseRecorded.kmEnd;
			licensePlate = expenseRecorded.licensePlate;
			remark = expenseRecorded.remark;
			teamID = expenseRecorded.teamID;
			autoGen = expenseRecorded.autoGen;
			startResourceID = expenseRecorded.startResourceID;
			endResourceID = expenseRecorded.endResourceID;
			startAddressID = expenseRecorded.startAddressID;
			endAddressID = expenseRecorded.endAddressID;
			startAddressInternalItemID = expenseRecorded.startAddressInternalItemID;
			endAddressInternalItemID = expenseRecorded.endAddressInternalItemID;
			startResourceTitle = expenseRecorded.startResourceTitle;
			endResourceTitle = expenseRecorded.endResourceTitle;
		}
	}
	
	public long GetInternalItemID() {
		return internalItemID;
	}
	
	public void SetInternalItemID(long internalItemID) {
		this.internalItemID = internalItemID;
	}
	
	public Integer GetRecordedID() {
		return recordedID;
	}

	public void SetRecordedID(Integer recordedID) {
		this.recordedID = recordedID;
	}

	public Date GetDate() {
		return date;
	}

	public void SetDate(Date date) {
		this.date = date;
	}

	public String GetTitle() {
		return title;
	}

	public void SetTitle(String title) {
		this.title = title;
	}

	public int GetExpenseID() {
		return expenseID;
	}

	public void SetExpenseID(int expenseID) {
		this.expenseID = expenseID;
	}
	
	public String GetExpenseTypeMnemonic() {
		return expenseTypeMnemonic;
	}

	public void SetExpenseTypeMnemonic(String expenseTypeMnemonic) {
		this.expenseTypeMnemonic = expenseTypeMnemonic;
	}
	
	public float GetValue() {
		return value;
	}

	public void SetValue(float value) {
		this.value = value;
	}

	public Integer GetKmBegin() {
		return kmBegin;
	}

	public void SetKmBegin(Integer kmBegin) {
		this.kmBegin = kmBegin;
	}
	
	public Integer GetKmEnd() {
		return kmEnd;
	}

	public void SetKmEnd(Integer kmEnd) {
		this.kmEnd = kmEnd;
	}
	
	public String GetLicensePlate() {
		return licensePlate;
	}
	
	public void SetLicensePlate(String licensePlate) {
		this.licensePlate = licensePlate;
	}
	
	public String GetRemark() {
		return remark;
	}
	
	public void SetRemark(String remark) {
		this.remark = remark;
	}

	public int getTeamID() {
		return teamID;
	}

	public void SetTeamID(int teamID) {
		this.teamID = teamID;
	}
	
	public Integer GetAutoGen() {
		return autoGen;
	}

	public void SetAutoGen(Integer autoGen) {
		this.autoGen = autoGen;
	}

	public Integer GetStartResourceID() {
		return startResourceID;
	}

	public void SetStartResourceID(Integer startResourceID) {
		this.startResourceID = startResourceID;
	}

	public Integer GetEndResourceID() {
		return endResourceID;
	}

	public void SetEndResourceID(Integer endResourceID) {
		this.endResourceID = endResourceID;
	}
	
	public Integer GetStartAddressID() {
		return startAddressID;
	}

	public void SetStartAddressID(Integer startAddressID) {
		this.startAddressID = startAddressID;
	}

	public Integer GetEndAddressID() {
		return endAddressID;
	}

	public void SetEndAddressID(Integer endAddressID) {
		this.endAddressID = endAddressID;
	}

	public Long GetStartAddressInternalItemID() {
		return startAddressInternalItemID;
	}

	public void SetStartAddressInternalItemID(Long startAddressInternalItemID) {
		this.startAddressInternalItemID = startAddressInternalItemID;
	}

	public Long GetEndAddressInternalItemID() {
		return endAddressInternalItemID;
	}

	public void SetEndAddressInternalItemID(Long endAddressInternalItemID) {
		this.endAddressInternalItemID = endAddressInternalItemID;
	}
	
	public String GetStartResourceTitle() {
		return startResourceTitle;
	}

	public void SetStartResourceTitle(String startResourceTitle) {
		this.startResourceTitle = startResourceTitle;
	}

	public String GetEndResourceTitle() {
		return endResourceTitle;
	}
	
	public void SetEndResourceTitle(String endResourceTitle) {
		this.endResourceTitle = endResourceTitle;
	}
		
	@Override
	public String ToCSVString() {
		// The date and the internal item IDs are not part of the CSV. recordedID comes first, and
		// reordering any column shifts every later one.
		CSVStringBuilder stringBuilder = new CSVStringBuilder();
		stringBuilder.AppendColumn(recordedID);
		stringBuilder.AppendColumn(title);
		stringBuilder.AppendColumn(expenseID);
		stringBuilder.AppendColumn(expenseTypeMnemonic);
		stringBuilder.AppendColumn(value);
		stringBuilder.AppendColumn(kmBegin);
		stringBuilder.AppendColumn(kmEnd);
		stringBuilder.AppendColumn(licensePlate);
		stringBuilder.AppendColumn(remark);
		stringBuilder.AppendColumn(teamID);
		
		stringBuilder.AppendColumn(autoGen);
		stringBuilder.AppendColumn(startResourceID);
		stringBuilder.AppendColumn(endResourceID);
		stringBuilder.AppendColumn(startAddressID);
		stringBuilder.AppendColumn(endAddressID);
		stringBuilder.AppendColumn(startResourceTitle);
		stringBuilder.AppendColumn(endResourceTitle);
		
		return stringBuilder.toString();
	}
	
	/**
	 * This is a plain method, not Comparable.compareTo, so sorting must call it explicitly. A null
	 * other returns 1. A null recordedID sorts before any set one: this null against other 5 gives
	 * -1, 5 against null gives 1, and two nulls give 0.
	 */
	public int CompareTo(ExpenseRecorded other) {
		if (other == null) return 1;
		if (recordedID == null || other.recordedID == null)
			return (recordedID == null)?((other.recordedID == null)?0:-1):1;
		return recordedID.compareTo(other.recordedID);
	}

	@Override
	public JSONObject WriteToJSON() throws JSONException {
		// The includeReferences flag has no effect in this class, so both overloads write the same
		// object.
		return WriteToJSON(false);
	}

	@Override
	public JSONObject WriteToJSON(boolean includeReferences) throws JSONException {
		JSONObject json = new JSONObject();
		// org.json's put removes the key when the value is null, so unset Integer and String
		// fields are left out of the output, not written as null.
		json.put("RecordedID", recordedID);
		json.put("Date", DateTime.FormatDateTime(date));
		json.put("Title", title);
		json.put("ExpenseID", expenseID);
		json.put("ExpenseTypeMnemonic", expenseTypeMnemonic);
		// Going through Float.toString keeps the float's short decimal form. 12.3f becomes 12.3 in
		// the JSON rather than the widened 12.300000190734863.
		json.put("Value", Double.parseDouble(Float.toString(value)));
		json.put("KMBegin", kmBegin);
		json.put("KMEnd", kmEnd);
		json.put("LicensePlate", licensePlate);
		json.put("Remark", remark);
		json.put("TeamID", teamID);
		json.put("AutoGen", autoGen);
		json.put("StartResourceID", startResourceID);
		json.put("EndResourceID", endResourceID);
		json.put("StartAddressID", startAddressID);
		json.put("EndAddressID", endAddressID);
		json.put("StartResourceTitle", startResourceTitle);
		json.put("EndResourceTitle", endResourceTitle);
		
		return json;
	}

	@Override
	public ExpenseRecorded ReadFromJSON(JSONObject json) throws JSONException {
		return ReadFromJSON(json, false);
	}

	@Override
	public ExpenseRecorded ReadFromJSON(JSONObject json, boolean includeReferences) throws JSONException {
		// Fields are assigned one at a time. If a required key fails partway, the fields read
		// before it are already overwritten, leaving this instance half updated.
		recordedID = JSONUtils.optInteger(json, "RecordedID");
		title = JSONUtils.optString(json, "Title");
		expenseID = json.getInt("ExpenseID");
		expenseTypeMnemonic = json.getString("ExpenseTypeMnemonic");
		value = JSONUtils.getFloat(json, "Value");
		kmBegin = JSONUtils.optInteger(json, "KMBegin");
		kmEnd = JSONUtils.optInteger(json, "KMEnd");
		licensePlate = JSONUtils.optString(json, "LicensePlate");
		remark = JSONUtils.optString(json, "Remark");
		teamID = json.getInt("TeamID");
		// A bad date string is rethrown as JSONException, so callers handle a single exception
		// type for every read failure.
		try {
			date = DateTime.ParseDateTime(json.getString("Date"));
		} catch (ParseException e) {
			e.printStackTrace();
			throw new JSONException(e.getMessage());
		}
		autoGen = JSONUtils.optInteger(json, "AutoGen");
		startResourceID = JSONUtils.optInteger(json, "StartResourceID");
		endResourceID = JSONUtils.optInteger(json, "EndResourceID");
		startAddressID = JSONUtils.optInteger(json, "StartAddressID");
		endAddressID = JSONUtils.optInteger(json, "EndAddressID");		
		startResourceTitle = JSONUtils.optString(json, "StartResourceTitle");
		endResourceTitle = JSONUtils.optString(json, "EndResourceTitle");		
		
		return this;
	}

}

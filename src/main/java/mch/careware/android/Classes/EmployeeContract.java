package mch.careware.android.Classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contract of an employee.
 */
public class EmployeeContract implements Serializable, ICSVStringer, IJSONTransformer<EmployeeContract>, Comparable<EmployeeContract>, IValidAt{
	private static final long serialVersionUID = 7337495831121066956L;
	private int id;
	private String number;
	private int userID;
	private Integer caoID;
	
	private int currentTeamID;
	private int originalTeamID;
	private Team currentTeam;
	private Team originalTeam;
	private ArrayList<Integer> competences;

	private String contractType;
	private Date trailPeriodEnd;
	private boolean scheduleAvailable;
	private Date validFrom;
	private Date validTo;
	
	private boolean isFlexWorker;
	private ArrayList<Integer> functions;

	private int currentFunction;
	
	private Double minWeekWorkHours;
	private Double maxWeekWorkHours;
	private Double minPeriodWorkHours;
	private Double maxPeriodWorkHours;

	public EmployeeContract(){}

	/**
	 * Teams are copied through Team's copy constructor and lists element by element, so the copy's
	 * lists can change without touching the source. A null source leaves all defaults.
	 */
	public EmployeeContract(EmployeeContract employeeContract){
		if(employeeContract != null){
			this.id = employeeContract.id;
			this.number = employeeContract.number;
			this.userID = employeeContract.userID;
			this.caoID = employeeContract.caoID;
			this.currentTeamID = employeeContract.currentTeamID;
			this.originalTeamID = employeeContract.originalTeamID;
			this.currentTeam = employeeContract.currentTeam != null ? new Team(employeeContract.currentTeam) : null;
			this.originalTeam = employeeContract.originalTeam != null ? new Team(employeeContract.originalTeam) : null;
			this.competences = this.CopyCollectionFrom(employeeContract.competences);
			this.contractType = employeeContract.contractType;
			this.trailPeriodEnd = DateTime.ValueOf(employeeContract.trailPeriodEnd);
			this.scheduleAvailable = employeeContract.scheduleAvailable;
			this.validFrom = DateTime.ValueOf(employeeContract.validFrom);
			this.validTo = DateTime.ValueOf(employeeContract.validTo);
			this.isFlexWorker = employeeContract.isFlexWorker;
			this.functions = this.CopyCollectionFrom(employeeContract.functions);
			this.currentFunction = employeeContract.currentFunction;
			this.minWeekWorkHours = employeeContract.minWeekWorkHours;
			this.maxWeekWorkHours = employeeContract.maxWeekWorkHours;
			this.minPeriodWorkHours = employeeContract.minPeriodWorkHours;
			this.maxPeriodWorkHours = employeeContract.maxPeriodWorkHours;
		}
	}

	/**
	 * Returns a new list, or null for a null input.
	 */
	private ArrayList<Integer> CopyCollectionFrom(ArrayList<Integer> collect){
		ArrayList<Integer> result = null;

		if(collect != null){
			result = new ArrayList<Integer>();
			for(Integer value : collect){
				result.add(value);
			}
		}

		return result;
	}

	/**
	 * Gets/sets the unique identifier (primary key) of the contract.
	 * @return the primary key
	 */
	public synchronized int getID(){
		return this.id;
	}

	public synchronized void setID(final int value){
		this.id = value;
	}

	/**
	 * Gets/sets the number of the contract.
	 * @return the number
	 */
	public synchronized String getNumber(){
		return this.number;
	}

	public synchronized void setNumber(final String value){
		this.number = value;
	}

	/**
	 * Gets/sets the foregin key of the employee's user account.
	 * @return the foregin key
	 */
	public synchronized int getUserID(){
		return this.userID;
	}

	public synchronized void setUserID(final int value){
		this.userID = value;
	}

	/**
	 * Gets/sets the foregin key of the employee's cao.
	 * @return the foregin key
	 */
	public synchronized Integer getCaoID(){
		return this.caoID;
	}

	public synchronized void setCaoID(final Integer value){
		this.caoID = value;
	}

	/**
	 * Gets/sets the foreign keys of all owned competences.
	 * @return the foreign key list
	 */
	public synchronized ArrayList<Integer> getCompetences(){
		// Returns the live list, not a copy.
		return this.competences;
	}

	public synchronized void setCompetences(final ArrayList<Integer> value){
		this.competences = value;
	}

	/**
	 * Gets/sets the type of the contract.
	 * @return the type
	 */
	public synchronized String getContractType(){
		return this.contractType;
	}

	public synchronized void setContractType(final String value){
		this.contractType = value;
	}

	/**
	 * Gets/sets the end date of the trail period.
	 * @return the end date
	 */
	public synchronized Date getTrailPeriodEnd(){
		return this.trailPeriodEnd;
	}

	public synchronized void setTrailPeriodEnd(final Date value){
		this.trailPeriodEnd = value;
	}

	/**
	 * Gets/sets the availability of the user account schedule.
	 * @return <code>true</code> if available
	 */
	public synchronized boolean isScheduleAvailable(){
		return this.scheduleAvailable;
	}

	public synchronized void setScheduleAvailable(final boolean value){
		this.scheduleAvailable = value;
	}

	/**
	 * Gets/sets the entry date of the contract.
	 * @return the entry date
	 */
	public synchronized Date getValidFrom(){
		return this.validFrom;
	}

	public synchronized void setValidFrom(final Date value){
		this.validFrom = value;
	}

	/**
	 * Gets/sets the outlay date of the contract.
	 * @return the outlay date
	 */
	public synchronized Date getValidTo(){
		return this.validTo;
	}

	public synchronized void setValidTo(final Date value){
		this.validTo = value;
	}
	
	public boolean isFlexWorker(){
		return this.isFlexWorker;
	}
	
	public void setFlexWorker(final boolean value){
		this.isFlexWorker = value;
	}

	/*
	 * Replaces the functions with a single function
	 */
	public void setFunction(int function){
		// Only the list is replaced. currentFunction keeps its value.
		this.functions = new ArrayList<Integer>();
		this.functions.add(function);
	}

	public int getCurrentFunction(){
		return this.currentFunction;
	}

	public void setCurrentFunction(int function){
		this.currentFunction = function;
	}

	/**
	 * Gets/sets all functions owned by the contract.
	 * @return the foreign key list
	 */
	public ArrayList<Integer> getFunctions(){
		// Returns the live list, so changes by the caller change this contract.
		return this.functions;
	}

	public void setFunctions(final ArrayList<Integer> value){
		this.functions = value;
	}

	public int getCurrentTeamID() {
		return this.currentTeamID;
	}

	public void setCurrentTeamID(final int value){
		this.currentTeamID = value;
	}

	public void setOriginalTeamID(final int value){
		this.originalTeamID = value;
	}

	/**
	 * Restores both the ID and the Team object that setCurrentTeam first recorded.
	 */
	public void resetToOrignalTeam(){
		this.currentTeamID = this.originalTeamID;
		this.currentTeam = this.originalTeam;
	}

	public Team getCurrentTeam(){
		return this.currentTeam;
	}

	/**
	 * A null team leaves currentTeamID unchanged. originalTeam is taken from the first call made
	 * while it is null. originalTeamID is never changed here.
	 */
	public void setCurrentTeam(final Team team){
		this.currentTeam = team;
		if(currentTeam != null)
			this.currentTeamID = this.currentTeam.getID();
		if(this.originalTeam == null)
			this.originalTeam = this.currentTeam;
	}

	public Team getOriginalTeam(){
		return this.originalTeam;
	}

	public void LoadTeam(){
		// Looks up the team by currentTeamID, so set the ID first.
		setCurrentTeam(CommunicationFactory.getOnOffLineInstance().getTeam(this.currentTeamID));
	}
	
	/**
	* Gets the minimal work hours per week.
	* @return The minimal work hours per week.
	*/
	public Double GetMinWeekWorkHours(){
		return this.minWeekWorkHours;
	}

	/**
	* Sets the minimal work hours per week.
	* @param minWeekWorkHours The minimal work hours per week.
	*/
	public void SetMinWeekWorkHours(Double minWeekWorkHours){
		this.minWeekWorkHours = minWeekWorkHours;
	}

	/**
	* Gets the maximum work hours per week.
	* @return The maximum work hours per week.
	*/
	public Double GetMaxWeekWorkHours(){
		return this.maxWeekWorkHours;
	}

	/**
	* Sets the maximal work hours per week.
	* @param maxWeekWorkHours The maximal work hours per week.
	*/
	public void SetMaxWeekWorkHours(Double maxWeekWorkHours){
		this.maxWeekWorkHours = maxWeekWorkHours;
	}

	/**
	* Gets the minimal work hours per period.
	* @return The minimal work hours per period.
	*/
	public Double GetMinPeriodWorkHours(){
		return this.minPeriodWorkHours;
	}

	/**
	* Sets the minimal work hours per period.
	* @param minPeriodWorkHours The minimal work hours per period.
	*/
	public void SetMinPeriodWorkHours(Double minPeriodWorkHours){
		this.minPeriodWorkHours = minPeriodWorkHours;
	}

	/**
	* Gets the maximum work hours per period.
	* @return The maximum work hours per period.
	*/
	public Double GetMaxPeriodWorkHours(){
		return this.maxPeriodWorkHours;
	}

	/**
	* Sets the maximal work hours per period.
	* @param maxPeriodWorkHours The maximal work hours per period.
	*/
	public void SetMaxPeriodWorkHours(Double maxPeriodWorkHours){
		this.maxPeriodWorkHours = maxPeriodWorkHours;
	}

	@Override
	public JSONObject WriteToJSON(){
		return this.WriteToJSON(false);
	}

	@Override
	public JSONObject WriteToJSON(boolean pushCompetences){
		JSONObject result = new JSONObject();

		try{
			result.put("ID", this.getID());
			result.put("Number", this.getNumber());
			result.put("UserID", this.getUserID());
			result.put("CaoID", this.getCaoID());
			result.put("ContractType", this.getContractType());
			result.put("TrailPeriodEnd", DateTime.FormatDateTime(this.getTrailPeriodEnd()));
			result.put("ScheduleAvailable", this.isScheduleAvailable());
			result.put("ValidFrom", DateTime.FormatDateTime(this.getValidFrom()));
			result.put("ValidTo", DateTime.FormatDateTime(this.getValidTo()));
			// Without a current team the stored currentTeamID is written. Hour values that are
			// null are written as JSON null.
			result.put("Team", this.getCurrentTeam() != null ? this.getCurrentTeam().getID() : this.currentTeamID);
			// new BigDecimal(double) keeps the exact binary value, so 37.5 stays 37.5 but 0.1
			// becomes 0.1000000000000000055511151231257827...
			putHours(result, "MinWeekWorkHours", this.minWeekWorkHours);
			putHours(result, "MaxWeekWorkHours", this.maxWeekWorkHours);
			putHours(result, "MinPeriodWorkHours", this.minPeriodWorkHours);
			putHours(result, "MaxPeriodWorkHours", this.maxPeriodWorkHours);
			// Competences is written as JSON null unless pushCompetences is set. isFlexWorker,
			// functions and currentFunction are never written.
			result.put("Competences", pushCompetences ? JSONUtils.toJSONArray(this.competences, pushCompetences) : JSONObject.NULL);
		}catch(JSONException e){
			e.printStackTrace();
		}

		return result;
	}

	private static void putHours(JSONObject json, String name, Double value) throws JSONException{
		if(value != null)
			JSONUtils.putBigDecimal(json, name, new BigDecimal(value.doubleValue()));
		else
			json.put(name, JSONObject.NULL);
	}

	@Override
	public EmployeeContract ReadFromJSON(JSONObject json){
		return this.ReadFromJSON(json, false);
	}

	@Override
	public EmployeeContract ReadFromJSON(JSONObject json, boolean pullCompetences){
		// A missing required key or a parse failure stops reading at that field. Fields already
		// assigned keep their new values, later ones keep their old values, and this is returned
		// either way. A null json leaves the object unchanged.
		if(!JSONUtils.isNull(json)){
			try{
				this.id = json.getInt("ID");
				this.number = json.getString("Number");
				this.userID = json.getInt("UserID");
				this.caoID = JSONUtils.optInteger(json, "CaoID");
				this.contractType = json.getString("ContractType");
				// TrailPeriodEnd and ValidTo are optional and become null when absent or
				// unparsable. ValidFrom is required, and a bad value throws ParseException.
				this.trailPeriodEnd = DateTime.TryParseDateTime(JSONUtils.optString(json, "TrailPeriodEnd"), null);
				this.scheduleAvailable = json.getBoolean("ScheduleAvailable");
				this.validFrom = DateTime.ParseDateTime(json.getString("ValidFrom"));
				this.validTo = DateTime.TryParseDateTime(JSONUtils.optString(json, "ValidTo"), null);
				// Both team IDs come from "Team". setCurrentTeam below fills originalTeam only
				// while it is still null, so on a reused object the old originalTeam object stays.
				this.originalTeamID = this.currentTeamID = json.getInt("Team");
				this.minWeekWorkHours = JSONUtils.getBigDecimal(json, "MinWeekWorkHours").doubleValue();
				this.maxWeekWorkHours = JSONUtils.getBigDecimal(json, "MaxWeekWorkHours").doubleValue();
				this.minPeriodWorkHours = JSONUtils.getBigDecimal(json, "MinPeriodWorkHours").doubleValue();
				this.maxPeriodWorkHours = JSONUtils.getBigDecimal(json, "MaxPeriodWorkHours").doubleValue();
				this.setCurrentTeam(CommunicationFactory.getOnOffLineInstance().getTeam(json.getInt("Team")));

				// Without pullCompetences the current competences list is kept unchanged.
				if(pullCompetences){
					JSONArray inputArray = json.optJSONArray("Competences");
					// An absent or non-array "Competences" sets competences to null. optInt stores
					// 0 for entries that are not numbers.
					this.competences = inputArray != null ? new ArrayList<Integer>(json.length()) : null;
					if(this.competences != null){
						for(int i = 0; i < inputArray.length(); ++i){
							this.competences.add(inputArray.optInt(i));
						}
					}
				}
			}catch(final NumberFormatException e){
				e.printStackTrace();
			}catch(final JSONException e){
				e.printStackTrace();
			}catch(final ParseException e){
				e.printStackTrace();
			}
		}

		return this;
	}

	/**
	 * Gets the hash code of the object.
	 * @return the hash code
	 */
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + this.id;
		return result;
	}

	/**
	 * Checks whether <code>this</code> is equals to a specified object.
	 * @param obj the object to compare
	 * @return <code>true</code> if <code>this</code> is equals to <code>obj</code>
	 */
	@Override
	public boolean equals(final Object obj){
		if((obj == null) ||
				!(obj instanceof EmployeeContract)) return false;

		return Integer.valueOf(this.id).equals(((EmployeeContract)obj).getID());
	}

	@Override
	public int compareTo(EmployeeContract o){
		// Orders by userID only. A null argument counts as smaller.
		return o == null ? 1 : Integer.valueOf(this.userID).compareTo(o.userID);
	}

	@Override
	public String ToCSVString(){
		CSVStringBuilder sb = new CSVStringBuilder();
		sb.AppendColumn(this.id);
		sb.AppendColumn(this.number);
		sb.AppendColumn(this.userID);
		sb.AppendColumn(this.caoID);
		sb.AppendColumn(this.currentTeamID);
		sb.AppendColumn(this.contractType);
		sb.AppendColumn(DateTime.FormatDateTime(this.trailPeriodEnd));
		sb.AppendColumn(this.scheduleAvailable);
		sb.AppendColumn(DateTime.FormatDateTime(this.validFrom));
		sb.AppendColumn(DateTime.FormatDateTime(this.validTo));
		sb.AppendColumn(this.isFlexWorker);

		sb.AppendColumn(this.minWeekWorkHours);
		sb.AppendColumn(this.maxWeekWorkHours);
		sb.AppendColumn(this.minPeriodWorkHours);
		sb.AppendColumn(this.maxPeriodWorkHours);
		sb.NewLine();

		if(this.competences != null){
			for(Integer value : this.competences){
				sb.AppendColumn(value.intValue());
			}
		}

		return sb.toString();
	}

	@Override
	public boolean IsValidAt(DateTime referenceDate){
		// Same check with no early or late access days.
		return this.IsValidAt(referenceDate, 0, 0);
	}

	@Override
	public boolean IsValidAt(DateTime referenceDate, int earlyAccessDays, int lateAccessDays){
		// Valid only with a non-null validFrom. validFrom, moved earlier by earlyAccessDays, must
		// fall before DateTime.AddDay(referenceDate). validTo, moved later by lateAccessDays, must
		// fall after the day before referenceDate. A null validTo means open-ended. Example with
		// equal times of day: validTo on the 10th, lateAccessDays 2, reference on the 12th gives
		// the 12th after the 11th, so the contract counts as valid.
		return
				(this.validFrom != null) &&
						DateTime.AddDays(this.validFrom, -earlyAccessDays).before(DateTime.AddDay(referenceDate)) &&
						(((this.validTo != null) &&
								DateTime.AddDays(this.validTo, lateAccessDays).after(DateTime.AddDays(referenceDate, -1))) ||
								(this.validTo == null));
	}
}

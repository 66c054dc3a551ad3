/*
 * Holds one service schedule record: its ID, team, product reference (an Integer ID and a separate
 * ZopProduct object, set independently), preferred employees text, notification contact details,
 * reference number, description, client and service IDs. Schedules sort by ID through compareTo,
 * become one CSV row through ToCSVString, and display as their notification name.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;
import mch.careware.android.Utils.StringUtils;

public class ServiceSchedule implements Comparable<ServiceSchedule>, ICSVStringer
{
	private int ID;
	private int teamID;
	private Integer zopproductID;
	private String prefferedEmployees;
	private boolean notify;
	private String notifyName;
	private String notifyPhoneNumber;
	private String notifyEmail;
	private ZopProduct zopproduct;
	private String referenceNumber;
	private String description;
	private Integer clientId;
	private Integer serviceId;

	/**
	 * Only the ID, team ID and product ID accessors are synchronized; the other accessors are not.
	 */
	public synchronized int getID()
	{
		return this.ID;
	}
	public synchronized void setiD(int id)
	{
		this.ID = id;
	}
	public synchronized int getTeamID()
	{
		return this.teamID;
	}
	public synchronized void setTeamID(int teamID)
	{
		this.teamID = teamID;
	}
	public synchronized Integer getZopproductID()
	{
		return this.zopproductID;
	}
	public synchronized void setZopproductID(Integer zopproductID)
	{
		this.zopproductID = zopproductID;
	}
	
	/**
	 * Orders schedules ascending by ID, so schedules with IDs 7, 3 and 5 sort as 3, 5, 7.
	 */
	@Override
	public int compareTo(ServiceSchedule sSchedule)
	{
		return Integer.valueOf(this.ID).compareTo(sSchedule.ID);
	}
	
	/**
	 * Writes one row of eleven columns in this fixed order: ID, product ID, preferred employees,
	 * team ID, notify flag, notify name, phone, email, description, client ID, service ID. The
	 * reference number and the product object are not written. Moving or adding a column changes
	 * what each position means to anything that reads the row.
	 */
	public String ToCSVString()
	{
		CSVStringBuilder sb = new CSVStringBuilder();
		sb.AppendColumn(getID());
		sb.AppendColumn(getZopproductID());	
		sb.AppendColumn(getPrefferedEmployees());	
		sb.AppendColumn(getTeamID());
		sb.AppendColumn(getNotify());
		sb.AppendColumn(getNotifyName());
		sb.AppendColumn(getNotifyPhoneNumber());
		sb.AppendColumn(getNotifyEmail());
		sb.AppendColumn(GetDescription());
		sb.AppendColumn(getClientId());
		sb.AppendColumn(getServiceId());
		return sb.toString();
	}
	
	public void setZopproduct(ZopProduct zopproduct)
	{
		this.zopproduct = zopproduct;
	}
	
	public ZopProduct getZopproduct()
	{
		return this.zopproduct;
	}
	
	public void setPrefferedEmployees(String prefferedEmployees)
	{
		this.prefferedEmployees = prefferedEmployees;
	}
	
	public String getPrefferedEmployees()
	{
		return prefferedEmployees;
	}

	public boolean getNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public String getNotifyName() {
		return notifyName;
	}

	public void setNotifyName(String notifyName) {
		this.notifyName = notifyName;
	}

	public String getNotifyPhoneNumber() {
		return notifyPhoneNumber;
	}

	public void setNotifyPhoneNumber(String notifyPhoneNumber) {
		this.notifyPhoneNumber = notifyPhoneNumber;
	}

	public String getNotifyEmail() {
		return notifyEmail;
	}

	public void setNotifyEmail(String notifyEmail) {
		this.notifyEmail = notifyEmail;
	}

	/**
	 * Shows the notification name, or "-" when StringUtils.IsNullOrWhiteSpace reports it as null
	 * or blank, so a name made only of spaces displays as "-".
	 */
	@Override
	public String toString()
	{
		return StringUtils.IsNullOrWhiteSpace(notifyName) ? "-" : notifyName;
	}
	
	public String getReferenceNumber() {
		return referenceNumber;
	}
	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}
	
	public String GetDescription() {
		return description;
	}
	public void SetDescription(String description) {
		this.description = description;
	}
	
	public Integer getClientId() {
		return clientId;
	}
	public void setClientId(Integer clientId) {
		this.clientId = clientId;
	}
	
	public Integer getServiceId() {
		return serviceId;
	}
	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}
}

/*
 * Stores the fields of a Zop record and the ZopProduct entries added to it, computing nothing
 * beyond creating the product list on demand. The accessors for ID, person, team, urgency type
 * name, out-of-care reason and CWV employee title lock on the instance; the remaining accessors do
 * not.
 */
package mch.careware.android.Classes;

import java.util.ArrayList;
import java.util.Date;

public class Zop {

	private int ID;
	private int personID;
	private int teamID;
	private String outOfCareReason;
	private String cwvEmployeeTitle;
	private String urgencyTypeName;
	private int totalIndication;
	private Date validFrom;
	private Date validTo;
	private String zopNumber;
	private String zopCategoryCode;
	private String preferredEmployees;
	
	/**
	 * Null until the first addZopProduct call.
	 */
	private ArrayList<ZopProduct> zopproducts;
	
	
	public synchronized String getCWVEmployeeTitle() {
		return cwvEmployeeTitle;
	}

	public synchronized void setCWVEmployeeTitle(String cwvEmployeeTitle) {
		this.cwvEmployeeTitle = cwvEmployeeTitle;
	}

	public synchronized int getID() {
		return ID;
	}

	public synchronized void setID(int iD) {
		ID = iD;
	}

	public synchronized String getOutOfCareReason() {
		return outOfCareReason;
	}

	public synchronized void setOutOfCareReason(String outOfCareReason) {
		this.outOfCareReason = outOfCareReason;
	}

	public synchronized int getPersonID() {
		return personID;
	}

	public synchronized void setPersonID(int personID) {
		this.personID = personID;
	}
	
	public synchronized int getTeamID(){
		return teamID;
	}
	
	public synchronized void setTeamID(int teamID){
		this.teamID = teamID;
	}

	public synchronized String getUrgencyTypeName() {
		return urgencyTypeName;
	}

	public synchronized void setUrgencyTypeName(String name) {
		this.urgencyTypeName = name;
	}
	
	public void setZopNumber(String zopNumber) {
		this.zopNumber = zopNumber;
	}
	
	public String getZopNumber() {
		return zopNumber;
	}
	
	public void setPreferredEmployees(String preferredEmployees) {
		this.preferredEmployees = preferredEmployees;
	}
	
	public String getPreferredEmployees() {
		return preferredEmployees;
	}
	
	public void setZopCategoryCode(String zopCategoryCode) {
		this.zopCategoryCode = zopCategoryCode;
	}
	
	public String getZopCategoryCode() {
		return zopCategoryCode;
	}
	
	/**
	 * Creates the list on first use, then appends, so products accumulate in insertion order.
	 */
	public void addZopProduct(ZopProduct zopProduct) {
		if(zopproducts == null)
			zopproducts = new ArrayList<ZopProduct>();
		zopproducts.add(zopProduct); 	
	}
	
	/**
	 * Returns null if no product was ever added. Otherwise it returns the list itself, so changes
	 * made through the result alter this object.
	 */
	public ArrayList<ZopProduct> getZopProducts() {
		return zopproducts;
	}
	
	public int getTotalIndication() {
		return totalIndication;
	}
	
	public void setTotalIndication(int totalIndication) {
		this.totalIndication = totalIndication;
	}
	
	public Date getValidFrom() {
		return validFrom;
	}
	
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}
	
	public Date getValidTo() {
		return validTo;
	}
	
	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}
	
}

/*
 * Holds a record linking a product, through productID, to zopID, together with a minute value,
 * text lists of activity, competence and preferred-employee ids, and a validity date range.
 * ToCSVString writes the scalar fields as one row in a fixed column order, and compareTo orders
 * records by ID alone. The scalar accessors are synchronized on the instance. The Activity and
 * Competence lists and the ClientProduct reference are plain unsynchronized fields, set separately
 * and left out of the CSV row.
 */
package mch.careware.android.Classes;

import java.util.Date;
import java.util.List;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;

public class ZopProduct implements Comparable<ZopProduct>, ICSVStringer 
{
	private int ID;
	public synchronized int getID() {
		return ID;
	}
	public synchronized void setID(int id) {
		ID = id;
	}

	private int zopID;
	public synchronized int getZopID() {
		return zopID;
	}
	public synchronized void setZopID(int zopID) {
		this.zopID = zopID;
	}

	private int productID;
	public synchronized int getProductID() {
		return productID;
	}
	public synchronized void setProductID(int productID) {
		this.productID = productID;
	}

	private int valueTypeMinutes;
	public synchronized int getValueTypeMinutes() {
		return valueTypeMinutes;
	}
	public synchronized void setValueTypeMinutes(int valueTypeMinutes) {
		this.valueTypeMinutes = valueTypeMinutes;
	}

	/**
	 * Kept as raw text and written to the CSV row unchanged. The activities list further down is
	 * set separately, and nothing here keeps the two in step. The same holds for competenceIDs and
	 * competences.
	 */
	private String activityIDs;	
	public synchronized String getActivityIDs() {
		return activityIDs;
	}
	public synchronized void setActivityIDs(String activityIDs) {
		this.activityIDs = activityIDs;
	}

	private String competenceIDs;
	public synchronized String getCompetenceIDs() {
		return competenceIDs;
	}
	public synchronized void setCompetenceIDs(String competenceIDs) {
		this.competenceIDs = competenceIDs;
	}

	private String preferredEmployees;
	public synchronized String getPreferredEmployees() {
		return preferredEmployees;
	}
	public synchronized void setPreferredEmployees(String preferredEmployees) {
		this.preferredEmployees = preferredEmployees;
	}

	private Date validFrom;
	public synchronized Date getValidFrom() {
		return validFrom;
	}
	public synchronized void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	private Date validTo;
	public synchronized Date getValidTo() {
		return validTo;
	}
	public synchronized void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public ZopProduct()
	{
	}

	@Override
	public String ToCSVString() 
	{
		// Column order is the row format: ID, zopID, productID, valueTypeMinutes, the three id
		// strings, then validFrom and validTo formatted by DateTime.FormatDateTime. Inserting a
		// column shifts every later position. Each getter takes the lock on its own, so the
		// columns are read one at a time rather than under one lock.
		CSVStringBuilder sb = new CSVStringBuilder();
		sb.AppendColumn(this.getID());
		sb.AppendColumn(this.getZopID());
		sb.AppendColumn(this.getProductID());
		sb.AppendColumn(this.getValueTypeMinutes());
		sb.AppendColumn(this.getActivityIDs());
		sb.AppendColumn(this.getCompetenceIDs());
		sb.AppendColumn(this.getPreferredEmployees());
		sb.AppendColumn(DateTime.FormatDateTime(this.getValidFrom()));
		sb.AppendColumn(DateTime.FormatDateTime(this.getValidTo()));
		return sb.toString();
	}

	@Override
	public int compareTo(ZopProduct other) 
	{
		// Compares ID values only, reading other.ID without the synchronized getter. For example,
		// ID 3 against ID 7 gives a negative result, so 3 sorts first. Two records with equal IDs
		// compare as 0 even when their other fields differ, and a null other throws
		// NullPointerException.
		return Integer.valueOf(this.ID).compareTo(other.ID);
	}
	
	/**
	 * Stored as the reference given, not synchronized like the scalar fields, and not written by
	 * ToCSVString.
	 */
	private List<Activity> activities;
	public void setActivities(List<Activity> activities)
	{
		this.activities = activities;
	}
	public List<Activity> getActivities()
	{
		return activities;
	}

	private List<Competence> competences;

	public void setCompetences(List<Competence> competences) { this.competences = competences; }
	public List<Competence> getCompetences() {
		return competences;
	}

	/**
	 * Set independently of productID; nothing here checks that this ClientProduct matches that id.
	 */
	private ClientProduct product;

	public void setProduct(ClientProduct product) {
		this.product = product;
	}

	public ClientProduct getProduct() {
		return this.product;
	}
}

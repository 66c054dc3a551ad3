/*
 * Plain holder for one expense entry (date, title, license, kind and kilometer readings) with no
 * logic beyond getters and setters.
 */
package mch.careware.android.Classes;

import java.util.Date;

public class ExpenseItem {

	private Date date;
	/**
	 * The id and both kilometer readings start at -1 until their setters run.
	 */
	private int recorded_id = -1;
	private String title;
	private String license;
	private ExpenseType type;
	private int km_start = -1;
	private int km_end = -1;
	
	
	/**
	 * The five kinds an entry can take; type stays null until setType is called.
	 */
	public static enum ExpenseType {
    	
		KmRegistration,
		Amount,
		Currency,
		OpenKM,
		KMAuto
    }
	
	public void setRecorded_id(int recorded_id) {
		this.recorded_id = recorded_id;
	}

	public int getRecorded_id() {
		return recorded_id;
	}
	
	public void setType(ExpenseType type) {
		this.type = type;
	}
	public ExpenseType getType() {
		return type;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	
	public void setKm_start(int km_start) {
		this.km_start = km_start;
	}
	
	public int getKm_start() {
		return km_start;
	}
	
	public void setKm_end(int km_end) {
		this.km_end = km_end;
	}
	
	public int getKm_end() {
		return km_end;
	}
	public void setLicense(String license) {
		this.license = license;
	}
	public String getLicense() {
		return license;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
}

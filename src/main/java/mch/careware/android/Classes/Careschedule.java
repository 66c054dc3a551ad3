package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;

public class Careschedule implements Comparable<Careschedule>, ICSVStringer {
	/**
	 * The three int fields are read and written under the instance lock. compareTo reads ID
	 * directly without it.
	 */
	private int ID;
	private int teamID;
	private int zopproductID;
	
	private ZopProduct zopproduct;
	private String prefferedEmployees;
	/**
	 * @return the iD
	 */
	public synchronized int getID() {
		return ID;
	}
	/**
	 * @param iD the iD to set
	 */
	public synchronized void setiD(int iD) {
		ID = iD;
	}
	/**
	 * @return the teamID
	 */
	public synchronized int getTeamID() {
		return teamID;
	}
	/**
	 * @param teamID the teamID to set
	 */
	public synchronized void setTeamID(int teamID) {
		this.teamID = teamID;
	}
	/**
	 * @return the zopproductID
	 */
	public synchronized int getZopproductID() {
		return zopproductID;
	}
	/**
	 * @param zopproductID the zopproductID to set
	 */
	public synchronized void setZopproductID(int zopproductID) {
		this.zopproductID = zopproductID;
	}
	
	@Override
	public String ToCSVString() {
		CSVStringBuilder builder = new CSVStringBuilder();
		
		// Column order is ID, zopproduct ID, team ID, which differs from the field order. Readers
		// of this CSV depend on it. zopproduct and prefferedEmployees are not written.
		builder.AppendColumn(this.getID());
		builder.AppendColumn(this.getZopproductID());
		builder.AppendColumn(this.getTeamID());

		return builder.toString();
	}
	
	@Override
	public int compareTo(Careschedule another) {
		// Orders by ID ascending, and another must not be null. Integer comparison avoids the
		// overflow that subtracting IDs could cause.
		return Integer.valueOf(this.ID).compareTo(another.ID);
	}
	/**
	 * @param zopproduct the zopproduct to set
	 */
	public void setZopproduct(ZopProduct zopproduct) {
		this.zopproduct = zopproduct;
	}
	/**
	 * @return the zopproduct
	 */
	public ZopProduct getZopproduct() {
		return zopproduct;
	}
	/**
	 * @param prefferedEmployees the prefferedEmployees to set
	 */
	public void setPrefferedEmployees(String prefferedEmployees) {
		this.prefferedEmployees = prefferedEmployees;
	}
	/**
	 * @return the prefferedEmployees
	 */
	public String getPrefferedEmployees() {
		return prefferedEmployees;
	}
}

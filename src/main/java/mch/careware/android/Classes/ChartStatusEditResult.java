/*
 * Reports the outcome of a chart status edit for one date as two integers, code and message, with
 * the possible values kept as constants. The constants fall into groups whose values overlap: 1 is
 * both NOT_OK_RESULT and EMPTY_DAY, and -1 is both ERROR_RESULT and ERROR. A value therefore only
 * has meaning together with the group it was taken from.
 */
package mch.careware.android.Classes;

import java.util.Date;

public class ChartStatusEditResult {
	
	// Constants
	public final static int RETRIEVED = 101;
	public final static int SUBMITTED = 100;
	public final static int UNSUPPORTED = 500; 

	public final static int ERROR_RESULT = -1;
	public final static int OK_RESULT = 0;
	public final static int NOT_OK_RESULT = 1;

	public final static int EMPTY_DAY = 1;
	public final static int TOA = 2;
	public final static int OVERLAP_TIME = 3;
	public final static int OVERLAP_COST = 4;
	public final static int IN_REGISTRATION = 5;
	public final static int EMPTY_PERIOD = 6;
	public final static int ERROR = -1;
	public final static int ERROR_SUBMIT_INSERT_TIME = 10;
	public final static int ERROR_SUBMIT_INSERT_COST = 11;
	public final static int ERROR_EMPTY_INSERT_TIME = 12;
	public final static int ERROR_EMPTY_INSERT_COST = 13;
	public final static int UNDEFINED_KMAUTO = 14;

	private Date chartDate;
	private int code;
	private int message;

	public void setChartDate(Date chartDate) {
		this.chartDate = chartDate;
	}

	public Date getChartDate() {
		return chartDate;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setMessage(int message) {
		this.message = message;
	}

	public int getMessage() {
		return message;
	}
}

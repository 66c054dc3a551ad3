/*
 * Checked exception carrying a date, which SetDate copies so that later changes to the caller's
 * Date don't affect it.
 */
package mch.careware.android.Adapter;

import java.util.Date;

public class AppointmentException extends Exception {

	private static final long serialVersionUID = 7039268136913025897L;

	
	private Date date;
	public Date GetDate(){ return this.date; }
	public void SetDate(Date date){ this.date = new Date(date.getTime()); }
	
}

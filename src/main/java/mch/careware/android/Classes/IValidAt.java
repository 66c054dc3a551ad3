/*
 * Contract for objects that report validity at a UTC timestamp, optionally widened by minute
 * margins.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.Date.DateTime;

public interface IValidAt {
	public boolean IsValidAt(DateTime timestampUTC);
	
	public boolean IsValidAt(DateTime timestampUTC, int minutesBefore, int minutesAfter);
	
}

/*
 * Returns the whole minutes from dateFrom to dateTo, negative when dateTo is earlier; integer
 * division drops the partial minute toward zero, so 150 seconds gives 2.
 */
package mch.careware.android.Utils.Date;

import java.util.Calendar;
import java.util.Date;

public class DateDiff {
	public static int DiffMinutes(Date dateFrom, Date dateTo) {

		Calendar calFrom = Calendar.getInstance();
		calFrom.setTime(dateFrom);

		Calendar calTo = Calendar.getInstance();
		calTo.setTime(dateTo);

		long milliseconds = calTo.getTimeInMillis() - calFrom.getTimeInMillis();

		return (int) (milliseconds / (60 * 1000));
	}
}

package HelpLine.Forms.Utils;

import HelpLine.Forms.Enums.DateTimeType;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {
	
	/**
	 * Formats a date with the local offset according to the date time type <br/>
	 * @param date
	 * @param dateTimeType
	 * @return String formatted
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatDateTime(Date date, DateTimeType dateTimeType){
		
		if(date == null)
			return null;
		
		// DateTime and every other type not listed below show both date and time, split by " | ".
		String pattern = "EEE, dd MMM yyyy | HH:mm";
		
		switch (dateTimeType) {
		
			case Date:
				pattern = "EEE, dd MMM yyyy";
				break;
	
			case Time:
				pattern = "HH:mm";
				break;
	
			default:
				break;
		}
	
		// A new formatter is made on each call, since SimpleDateFormat instances are not
		// thread-safe; it uses the device's default locale and time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		
		return dateFormat.format(date);
	}
}

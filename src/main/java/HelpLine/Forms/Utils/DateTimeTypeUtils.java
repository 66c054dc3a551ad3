/*
 * Maps a type name to a DateTimeType: "date" and "time", ignoring case, give Date and Time, and
 * anything else, including blank, gives DateTime.
 */
package HelpLine.Forms.Utils;

import HelpLine.Forms.Enums.DateTimeType;

import mch.careware.android.Utils.StringUtils;

public class DateTimeTypeUtils {
	
	public static DateTimeType ToDateTimeType(String type){
		
		if(StringUtils.IsNullOrWhiteSpace(type))
			return DateTimeType.DateTime;
		
		if("date".equalsIgnoreCase(type))
			return DateTimeType.Date;
		
		if("time".equalsIgnoreCase(type))
			return DateTimeType.Time;
		
		return DateTimeType.DateTime;
	}
}

/*
 * Null-tolerant prefix and suffix tests that ignore case unless told otherwise. A blank search
 * always matches, while a blank value fails against a non-blank search.
 */
package HelpLine.Forms.Utils;

import mch.careware.android.Utils.StringUtils;

public class TextCompareUtils {
	
	public static boolean EndsWith(String value, String search){
		return EndsWith(value, search, true);
	}
	
	public static boolean EndsWith(String value, String search, boolean ignoreCase){
		
		if (StringUtils.IsNullOrWhiteSpace(value) && StringUtils.IsNullOrWhiteSpace(search))
			return true;

		if (StringUtils.IsNullOrWhiteSpace(search))
			return true;

		if (StringUtils.IsNullOrWhiteSpace(value))
			return false;

		// With ignoreCase, a match in either the upper-case or lower-case form is enough, so
		// EndsWith("report.PDF", ".pdf") is true; without it, case must match exactly.
		return ignoreCase ? value.toUpperCase().endsWith(search.toUpperCase()) || value.toLowerCase().endsWith(search.toLowerCase()) : value.endsWith(search);
	}
	
	public static boolean StartsWith(String value, String search){
		return StartsWith(value, search, true);
	}
	
	public static boolean StartsWith(String value, String search, boolean ignoreCase){
		
		if (StringUtils.IsNullOrWhiteSpace(value) && StringUtils.IsNullOrWhiteSpace(search))
			return true;

		if (StringUtils.IsNullOrWhiteSpace(search))
			return true;

		if (StringUtils.IsNullOrWhiteSpace(value))
			return false;

		// Whitespace is not trimmed here, so StartsWith(" ab", "a") is false.
		return ignoreCase ? value.toUpperCase().startsWith(search.toUpperCase()) || value.toLowerCase().startsWith(search.toLowerCase()) : value.startsWith(search);
	}

}

/*
 * Recognises binding expressions by prefix and extracts the key that follows. It handles three
 * prefixes: a plain scope path, a data path wrapped in double braces and an appointment data path.
 * The key getters return an empty string when the value lacks the expected prefix. It also
 * classifies control type names after trimming them.
 */
package HelpLine.Forms.Utils;

import mch.careware.android.Utils.StringUtils;

public class BindingUtils {

	private static final String ScopeValueStart = "#/properties/";
	
	private static final String DataValueStart = "{{data.#/properties/";
	
	private static final String AppointmentValueStart = "{{data.#/appointment/";
	
	public static boolean IsScope(String value){
		// The prefix must be at the very start and leading whitespace is not trimmed, so "
		// #/properties/x" is not a scope.
		return !StringUtils.IsNullOrWhiteSpace(value) && startsWith(value, ScopeValueStart);
	}
	
	public static boolean IsDataScope(String value){
		return !StringUtils.IsNullOrWhiteSpace(value) && startsWith(value, DataValueStart);
	}
	
	public static boolean IsAppointmentDataScope(String value){
		return !StringUtils.IsNullOrWhiteSpace(value) && startsWith(value, AppointmentValueStart);
	}
	
	/**
	 * Example: "#/properties/age" gives "age"; the remainder is returned as is, including any
	 * nested path.
	 */
	public static String GetScopeKey(String value){
		if(IsScope(value))
			return GetKeyFromBinding(value, ScopeValueStart);
		
		return "";
	}
	
	public static String GetDataKey(String value){
		
		if(IsDataScope(value))
			return GetKeyFromBinding(StripEndBraces(value), DataValueStart);
		
		return "";
	}
	
	public static String GetAppointmentDataKey(String value){
		
		if(IsAppointmentDataScope(value))
			return GetKeyFromBinding(StripEndBraces(value), AppointmentValueStart);
		
		return "";
	}
	
	private static String StripEndBraces(String bind)
    {
		if(StringUtils.IsNullOrWhiteSpace(bind))
			return bind;
		
        if (endsWith(bind, "}}"))
        	bind = bind.substring(0, bind.lastIndexOf("}}"));
        return bind;
    }
	
	private static String GetKeyFromBinding(String bind, String start){
		
		if(StringUtils.IsNullOrWhiteSpace(bind) || StringUtils.IsNullOrWhiteSpace(start))
			return "";
		
		// Removes exactly as many characters as the prefix has; the callers have already checked
		// that the prefix is present.
		return bind.substring(start.length());
	}
	
	public static boolean IsBarcodeType(String controlType){
		// Control types are trimmed before comparison, so " Barcode " counts; null gives false.
		return "barcode".equalsIgnoreCase(TrimValue(controlType)) || "barcodecollection".equalsIgnoreCase(TrimValue(controlType));
	}
	
	public static boolean IsNumberType(String controlType){
		return "number".equalsIgnoreCase(TrimValue(controlType));
	}
	
	public static boolean IsDateType(String controlType){
		return "date".equalsIgnoreCase(TrimValue(controlType)) || "time".equalsIgnoreCase(TrimValue(controlType)) || "datetime".equalsIgnoreCase(TrimValue(controlType));
	}
	
	private static String TrimValue(String value){
		return value == null ? null : value.trim();
	}
	
	private static boolean startsWith(String s, String search)
	{
		if (s == null && search == null)
			return true;

		if (s == null || search == null)
			return false;

		// Requires a match in both upper-case and lower-case form, so the test ignores case; two
		// nulls count as a match.
		return s.toUpperCase().startsWith(search.toUpperCase()) && s.toLowerCase().startsWith(search.toLowerCase());
	}
	
	private static boolean endsWith(String s, String search)
	{
		if (s == null && search == null)
			return true;

		if (s == null || search == null)
			return false;

		return s.toUpperCase().endsWith(search.toUpperCase()) && s.toLowerCase().endsWith(search.toLowerCase());
	}
}

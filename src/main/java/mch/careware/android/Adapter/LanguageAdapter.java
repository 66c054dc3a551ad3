/*
 * Provides the ordered language choices for a server and maps the device locale to a two-letter
 * code. getOptions reads the server's configured LOCALE to decide which of German, English and
 * Dutch comes first. getDeviceLanguageCode normalizes the ISO-3 language to "de", "en" or "nl".
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mch.careware.android.Classes.LanguageOption;

public class LanguageAdapter 
{
	public static List<LanguageOption> getOptions(Context context, String serverID)
	{
	    List<LanguageOption> languages = new ArrayList<LanguageOption>();
	    LanguageOption ger = new LanguageOption("de", "Deutsch");
	    LanguageOption nl = new LanguageOption("nl", "Nederlands");
	    LanguageOption en = new LanguageOption("en", "English");
	    
	   	// LOCALE may hold a two- or three-letter code, and any value not matched below puts Dutch
	   	// first.
	   	String locale = ConfigAdapter.getLocalConfig(serverID, "LOCALE");
	   	if (locale.equals("de") || locale.equals("ger") || locale.equals("deu")) // give German the first priority
	   	{
	    	languages.add(ger);
	   	    languages.add(en);
	   	    languages.add(nl);
	   	}
	   	else if (locale.equals("eng") || locale.equals("en")) // give English the first priority
	   	{
	   	    languages.add(en);
	   	    languages.add(nl);
	   	    languages.add(ger);
	   	}
	   	else // default priority is Dutch and English before German
	   	{	
	   	    languages.add(nl);
	   	    languages.add(en);
	   	    languages.add(ger);
	   	}
	    return languages;
	}
	
	/**
	 * Java's getISO3Language returns three-letter codes such as "deu" or "nld". "nld" becomes
	 * "nl", while "fra" falls through to "en".
	 */
	public static String getDeviceLanguageCode(Context context)
	{
	    String langCode; 
	    // the placeholder language "xx" means no valid locale is set
	    if (Locale.getDefault().getLanguage().equalsIgnoreCase("xx"))
	    {
	    	langCode = "en";
	    	Log.d("CarewareSmart", "No valid locale set");
	    }
	    else
	    	langCode = Locale.getDefault().getISO3Language();
	    
   		// The two-letter checks also match the "en" set by the placeholder branch, so that path
   		// stays "en".
   		if (langCode.equals("de") || langCode.equals("ger") || langCode.equals("deu"))
    	{
    		langCode = "de";
    	}
   		else if (langCode.equals("eng") || langCode.equals("en"))
    	{
    		langCode = "en";
    	}
   		else if (langCode.equals("nld") || langCode.equals("dut"))
    	{
    		langCode = "nl";
    	}
   		else
   			langCode = "en";

	    return langCode;
	}
}

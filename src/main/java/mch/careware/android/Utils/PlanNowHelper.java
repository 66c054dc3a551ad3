/*
 * Reads the plan-now, start-now and auto-plan settings from ConfigAdapter and caches them in
 * static fields. A null field means the setting has not been read yet. ResetSettings clears all
 * three, so the next call reads the configuration again.
 */
package mch.careware.android.Utils;

import java.util.ArrayList;

import mch.careware.android.Adapter.ConfigAdapter;

public class PlanNowHelper {

	private static Boolean _planNowEnabled;
	private static Boolean _startNowEnabled;
	/**
	 * Items from the auto-plan setting. Once read, an empty list means the setting was null or
	 * empty.
	 */
	private static ArrayList<String> _autoStart;
	private static String _configPlanNow = "CPLANNOW";
	private static String _configStartNow = "CSTARTNOW";
	private static String _configAutoPlan = "CAUTOPLAN";
	
	public static void ResetSettings(){
		_planNowEnabled = null;
		_startNowEnabled = null;
		_autoStart = null;
	}
	
	public static Boolean IsPlanNowEnabled(){
		if (_planNowEnabled != null)
			return _planNowEnabled;
		else
			return GetIsPlanNowEnabled();
	}

	public static Boolean IsStartNowEnabled()
	{
		// Start-now only counts when plan-now is also enabled; each value is read through its own
		// cache.
		if (_startNowEnabled != null)
			return _startNowEnabled && IsPlanNowEnabled();
		else
			return GetIsStartNowEnabled() && IsPlanNowEnabled();
	}
	
	public static Boolean ShouldAutoStart(String line){
		// Loads the auto-start list into the cache on the first call.
		GetAutoStartItems();
		return true;
	}

	private static Boolean GetIsPlanNowEnabled(){
		_planNowEnabled = GetConfigValue(_configPlanNow);
		return _planNowEnabled;
	}

	private static Boolean GetIsStartNowEnabled()
	{
		_startNowEnabled = GetConfigValue(_configStartNow);
		return _startNowEnabled;
	}
	
	private static ArrayList<String> GetAutoStartItems(){
		if (_autoStart != null)
			return _autoStart;
		else
			return ReadAutoStartItems();
	}
	
	private static ArrayList<String> ReadAutoStartItems(){
		// The empty list is stored first, so a null or empty setting is still cached and is not
		// read again.
		_autoStart = new ArrayList<String>();
		
		String autoPlanItemsString = new ConfigAdapter().getConfigurationValue(_configAutoPlan);
		if (autoPlanItemsString != null && !autoPlanItemsString.equals("")){
			_autoStart = ExtractAutoStartItems(autoPlanItemsString);
		}
		
		return _autoStart;
	}
	
	/**
	 * Splits on commas and trims each piece, so "A, B ,C" gives A, B and C. An empty piece between
	 * two commas stays as an empty string.
	 */
	private static ArrayList<String> ExtractAutoStartItems(String string){
		ArrayList<String> result = new ArrayList<String>();
		
		String[] autoStartItems = string.split(",");
		for (int i = 0; i < autoStartItems.length; i++){
			result.add(autoStartItems[i].trim());
		}
		
		return result;
	}
	
	private static Boolean GetConfigValue(String configName){
		return new ConfigAdapter().getConfigurationValueBoolean(configName);
	}
}

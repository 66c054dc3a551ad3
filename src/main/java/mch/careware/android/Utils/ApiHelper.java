/*
 * Works out which server API level the app may rely on and answers feature checks against it.
 * GetApiLevel reads the level once from the APILEVEL configuration value, or from TestValue when
 * IsTest is set, and caches it in apiLevel. The HasApiLevel checks then compare numeric values
 * against that cached level. ResetSetting drops the cache so the next query reads the
 * configuration again.
 */
package mch.careware.android.Utils;

import android.util.Log;

import java.util.Arrays;

import mch.careware.android.Adapter.ConfigAdapter;

public class ApiHelper
{
	/**
	 * When true, TestValue is parsed instead of the configuration, so tests can fix the level
	 * without a ConfigAdapter.
	 */
	public static boolean IsTest = false;
	public static String TestValue = "400";
	
	private static Nullable<ApiLevel> apiLevel;
	
	public static void ResetSetting()
	{
		apiLevel = null;
	}
	
	public static void InitializeSetting()
	{
		apiLevel = new Nullable<ApiLevel>(GetApiLevel());
	}
	
	public static boolean HasApiLevel(ApiLevel level)
	{
		// Compares numbers rather than enum identity, so levels that share a value (LargeRemark
		// and Contractors are both 400) are equivalent here.
		return level.getValue() <= GetApiLevel().getValue();
	}
	
	public static boolean HasApiLevelExcludeInBetween(ApiLevel level, ApiLevel minLevelException, ApiLevel maxLevelException)
	{
		// Also true when the current level falls in the half-open range [minLevelException,
		// maxLevelException), e.g. with current 341 and the range 341 to 400, a check for 410
		// still passes.
		return HasApiLevel(level) || ((GetApiLevel().getValue() >= minLevelException.getValue()) && (GetApiLevel().getValue() < maxLevelException.getValue()));
	}
	
	public static ApiLevel GetApiLevel()
	{
		// Check if There is already an ApiLevel set
		if (apiLevel != null && apiLevel.getValue() != null) 
		{
			// Already Set
			return apiLevel.getValue();
		}
		else
		{
    		ApiLevel configBasedValue = ReadApiLevelFromConfiguration();
    		
			apiLevel = new Nullable<ApiLevel>(configBasedValue);
			
    		return apiLevel.getValue();
		}
	}
	
	private static ApiLevel ReadApiLevelFromConfiguration()
	{
		String value;

		if (IsTest) 
		{
			value = TestValue;
		}
		else 
		{
			ConfigAdapter configAdapter = new ConfigAdapter();
		
    		value = configAdapter.getConfigurationValue("APILEVEL");
		}

		// A missing or blank setting means no optional server features, so Base is used.
		if (value == null || value.trim().isEmpty())
		{
			return ApiLevel.Base;
		}
		else 
		{
			int parsedValue;
			try
			{
				parsedValue = Integer.parseInt(value);
			}
			catch (NumberFormatException ex)
			{
				// Not a number in config
				Log.w("Careware", "An unknown ApiLevel was supplied from config: " + value + ". Reverting to ApiLevel.Base");
				return ApiLevel.Base;
			}
			
			ApiLevel[] values = ApiLevel.class.getEnumConstants();
			
			int[] valueScope = new int[values.length];
			for(int i = 0; i < values.length; i++)
			{
				valueScope[i] = values[i].getValue();
			}
			
			// The loop below needs ascending order so it can stop at the first value above the
			// configured one.
			Arrays.sort(valueScope);
			
			// Take the highest known level that does not exceed the configured value
			int foundValue = 0;
			
			for (int checkValue : valueScope)
			{
				if (checkValue == parsedValue)
				{
					foundValue = checkValue;
					break;
				}
				else if (checkValue > parsedValue)
				{
					break;
				}
				else
				{
					foundValue = checkValue;
				}
			}
			
			// Example: "415" walks past 410 and stops at 420, giving 410 (ServiceScheduleMoments).
			// A negative value stops at 0 and gives Base.
			return ApiLevel.fromInteger(foundValue);
		}
	}
}

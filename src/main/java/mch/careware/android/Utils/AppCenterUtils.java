/*
 * Sends analytics events and crash reports to App Center, but only when the appcenter_enabled
 * string resource turns the LogToAppCenter flag on. Initialize must run first: it reads that flag
 * and starts the SDK with the Analytics and Crashes modules. Every InformEvent overload builds a
 * property map and ends in InformEvent(message, Map). While the flag is false, those calls and
 * InformException return at once. Failures while reporting are passed to LogUtils.LogWtf rather
 * than thrown to the caller.
 */
package mch.careware.android.Utils;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import mch.careware.android.R;

public class AppCenterUtils
{
	/**
	 * Shared switch read by every Inform method; it stays false until Initialize has read the
	 * configuration.
	 */
	public static boolean LogToAppCenter = false;

	public static void Initialize(Application app)
	{
		// Read the configuration to see if logging to appcenter should be enabled or not
		ReadConfiguration(app);

		if(!LogToAppCenter)
		{
				return;
		}
		
		// The SDK is started only after the configuration enables it, so a disabled build never
		// contacts App Center.
		AppCenter.start(app, "APPCENTER_APP_SECRET_PLACEHOLDER", Analytics.class, Crashes.class);
	}

	private static void ReadConfiguration(Application app)
	{
		String appCenterEnabled = app.getApplicationContext().getString(R.string.appcenter_enabled);
		if (StringUtils.IsNullOrWhiteSpace(appCenterEnabled)) 
		{
			LogToAppCenter = false;
		}

		// The final flag is whatever BooleanUtils.isTrue reports for the resource text.
		LogToAppCenter = BooleanUtils.isTrue(appCenterEnabled);
	}
	
	public static void InformException(String message, Exception exc) 
	{
		if(!LogToAppCenter)
		{
				return;
		}
		try
		{
			// Analytics can be disabled at runtime, and a disabled module would drop the event, so
			// it is switched back on before tracking.
			EnsureAnalyticsEnabled();
			
			Map<String, String> properties = new HashMap<String, String>();
			// The exception's message and its full printed stack trace travel as event properties,
			// with the caller's message as the event name.
			properties.put("Exception", exc.getMessage());
			properties.put("StackTrace", GetStackTrace(exc));
			Analytics.trackEvent(message, properties);
		}
		catch (Exception innerException) 
		{
			LogUtils.LogWtf(innerException);
		}
	}
	
	public static void InformEvent(String message) 
	{
		// An empty map sends the event with no properties.
		InformEvent(message, new HashMap<String, String>());
	}
	
	
	public static void InformEvent(String message, String propertyKey, boolean boolValue) 
	{
		// The boolean is sent as the text "true" or "false", because event properties are string
		// to string.
		InformEvent(message, propertyKey, boolValue ? "true" : "false");
	}
	
	
	public static void InformEvent(String message, String propertyKey, String value) 
	{
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(propertyKey, value);
		InformEvent(message, properties);
	}
	
	public static void InformEvent(String message, Map<String, String> properties) 
	{
		if(!LogToAppCenter)
		{
				return;
		}
		try
		{
			EnsureAnalyticsEnabled();
			Analytics.trackEvent(message, properties);
		}
		catch (Exception exc)
		{
			LogUtils.LogWtf(exc);
		}
	}

	private static void EnsureAnalyticsEnabled() 
	{
		// isEnabled returns a future, and get waits for its result before the check.
		boolean alreadyStarted = Analytics.isEnabled().get();
		
		if (!alreadyStarted) {
			Analytics.setEnabled(true);
		}
	}
	
	private static String GetStackTrace(Exception exc) 
	{
		try 
		{
			// create object of StringWriter
			StringWriter stringWriter = new StringWriter();
			// create object of PrintWriter and pass StringWriter object as
			// its constructor parameter
			PrintWriter printWriter = new PrintWriter(stringWriter);
			// get the stack trace of the exception using printStackTrace()
			// method
			exc.printStackTrace(printWriter);
			return stringWriter.toString();
		} 
		catch(Exception e)
		{
			LogUtils.LogWtf(e);
			// An empty trace lets InformException still send the event when printing the stack
			// trace fails.
			return "";
		}
	}
}

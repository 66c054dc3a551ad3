/*
 * A lazily created singleton that reaches android.nfc.NfcAdapter only through reflection. The
 * static initializer checks the API level, and only above Froyo does it load the adapter class and
 * copy its action and extra string constants into the public static fields; otherwise GetInstance
 * returns null. The first GetInstance call builds the single instance with the given context and
 * fetches the default adapter. Reflection failures are printed and leave the affected fields null.
 */
package mch.careware.android.NFC;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NFCController extends Activity{
	
	/**
	 * These string fields hold copies of the same-named NfcAdapter constants, and they stay null
	 * when the API is unsupported or a lookup fails.
	 */
	public static String ACTION_TAG_DISCOVERED;
	
	public static String ACTION_NDEF_DISCOVERED;
	
	public static String ACTION_TECH_DISCOVERED;
	
	public static String EXTRA_ID;
	
	public static String EXTRA_TAG;
	
	public static String EXTRA_NDEF_MESSAGES;
	
	/**
	 * Stays null when CreateAdapter fails.
	 */
	public Object nfcAdapter;
	
	private Context context;
		
	private static Class<?> nfcAdapterClass = null;
	
	private static boolean isNFCAPISupported = false;
	
	static private NFCController instance;
	
	private static Object instanceLock = new Object();
	
	/**
	 * The context is used only on the first successful call; later calls return the existing
	 * instance and ignore their argument.
	 */
	public static NFCController GetInstance(Context cont)
	{
		
		if(isNFCAPISupported == false)
			return null;
		
		// Holding the lock while checking and creating means concurrent first calls still build
		// only one instance.
		synchronized (instanceLock) 
		{
			if(instance == null)
			{
				instance = new NFCController(cont);
			}	
		}
		
		return instance;
		
	}
	
	
	private NFCController(Context cont)
	{
		context = cont;
		// Any failure in CreateAdapter shows up only as a null nfcAdapter.
		CreateAdapter();
	}
	
	private static boolean isNFCAPISupported()
	{
		// Greater than FROYO means Gingerbread and later.
		return android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;	
	}
	
	static
	{
		
		// Runs once when the class loads, before any GetInstance call.
		isNFCAPISupported = isNFCAPISupported();
		
		if(isNFCAPISupported)
		{
			// The class must be loaded before its constant fields can be read.
			LoadNFCAdapterClass();
			LoadNFCAdapterActions();
		}					
	}
	
	/**
	 * Create the defaultadapter.
	 * return: true if the creation successfully and false if something fails in the creation
	 * */
	private boolean  CreateAdapter()
	{
		try {
			
			Method method;
			//The getDefaultAdapter() method will be called a different number of parameter depending on the API level.
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD)
			{
				// On Gingerbread the static getDefaultAdapter takes no argument.
				method = nfcAdapterClass.getMethod("getDefaultAdapter");
				nfcAdapter = method.invoke(null); 
			}
			else
			{
				method = nfcAdapterClass.getMethod("getDefaultAdapter", Context.class);
				// The receiver is null because getDefaultAdapter is static.
				nfcAdapter = method.invoke(null, context);
			}
			
			return true;
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return false;		
		
	}
	
	
	private static void LoadNFCAdapterClass()
	{	
		//Load the class
		try {
			nfcAdapterClass = Class.forName("android.nfc.NfcAdapter");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Load the variables with the values of the ACTION and EXTRA strings in the NFCAdapter.
	 * */
	private static void LoadNFCAdapterActions()
	{
		try 
		{
			
			// These three constants are read only above Gingerbread; the three below are read on
			// every supported level.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
			{
				
				ACTION_NDEF_DISCOVERED = (String) nfcAdapterClass.getField("ACTION_NDEF_DISCOVERED").get(null);
				ACTION_TECH_DISCOVERED = (String) nfcAdapterClass.getField("ACTION_TECH_DISCOVERED").get(null);
				EXTRA_TAG = (String) nfcAdapterClass.getField("EXTRA_TAG").get(null);
			}
			
			
			ACTION_TAG_DISCOVERED = (String) nfcAdapterClass.getField("ACTION_TAG_DISCOVERED").get(null);
			EXTRA_ID = (String) nfcAdapterClass.getField("EXTRA_ID").get(null);
			EXTRA_NDEF_MESSAGES = (String) nfcAdapterClass.getField("EXTRA_NDEF_MESSAGES").get(null);
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
	}
}

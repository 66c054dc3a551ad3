package mch.careware.android.Gui;

import android.content.Intent;

import mch.careware.android.Classes.Address;

/**
 * Reads result extras set by finished screens. Object results come back as null when the intent is
 * null or the key is missing.
 */
public final class ActivityResultExtractor
{
	/***
	 * Extract result registration remark result
	 * @param i
	 * @return
	 */
	public static String ReadRegistrationRemarkResult(Intent i)
	{
		if (i != null && i.hasExtra("remark"))
			return i.getStringExtra("remark");
		return null;
	}
	
	public static Address ReadAddressEditResult(Intent i)
	{
		if (i != null && i.hasExtra("Result"))
			return (Address)i.getSerializableExtra("Result");
		return null;
	}
	
	/***
	 * Read client search result
	 * @param i
	 * @return
	 */
	public static Integer ReadClientSearchResult(Intent i)
	{
		if (i !=null && i.hasExtra("PersonID"))
			return i.getIntExtra("PersonID", 0);
		return null;
	}
	
	/***
	 * Read location search result
	 * @param i
	 * @return
	 */
	public static Integer ReadLocationSearchResult(Intent i)
	{
		if (i != null && i.hasExtra("locationID"))
			return i.getIntExtra("locationID", 0);
		return null;
	}
	
	/***
	 * Read calculated cost edit resource result
	 * @param i
	 * @return
	 */
	public static int ReadCalculatedCostEditResourceResult(Intent i)
	{
		if (i != null && i.hasExtra("Result"))
			return i.getIntExtra("Result", 0);
		return 0;
	}
	
	/***
	 * Read the search query
	 * @param i
	 * @return 
	 */
	public static String ReadClientSearchQuery(Intent i)
	{
		if (i != null && i.hasExtra("LastSearch"))
			return i.getStringExtra("LastSearch");
		return "";
	}
	
	/***
	 * Read last search query
	 * @param i
	 * @return
	 */
	public static String ReadLocationSearchQuery(Intent i)
	{
		if (i != null && i.hasExtra("LastSearch"))
			return i.getStringExtra("LastSearch");
		return "";
	}
}

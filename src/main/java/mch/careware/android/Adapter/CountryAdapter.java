/*
 * Loads every row of TBLCOUNTRY, sorted by name, into Country objects, and returns an empty or
 * partial collection if reading fails.
 */
package mch.careware.android.Adapter;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;

import mch.careware.android.Classes.Country;
import mch.careware.android.Data.DatabaseHelper;

public class CountryAdapter
{
	private static final String GETCOUNTRIES = "SELECT country_id, country_mnemonic, country_name FROM TBLCOUNTRY ORDER BY country_name ASC";	
	
	public static Collection<Country> GetCountries()
	{
		Collection<Country> countries = new ArrayList<Country>();
		
		DatabaseHelper helper = DatabaseHelper.getInstance();
		
		Cursor cursor = null;
		
		try
		{
			// Columns are read by index, so the setters below depend on the SELECT order: id,
			// mnemonic, name.
			cursor = helper.Select(GETCOUNTRIES);
			
			while(cursor.moveToNext())
			{
				Country country = new Country();
				country.SetID(cursor.getInt(0));
				country.SetMnemonic(cursor.getString(1));
				country.SetName(cursor.getString(2));
				countries.add(country);
			}
			
		}			
		catch(Exception e)
		{
		}

		finally
		{
			// The cursor is closed whether the loop ends normally or throws.
			if (cursor != null) cursor.close();
		}
		
		return countries;
		
	}

}

/*
 * Stores predefined remark texts in TBLPREDEFINEDREMARK and builds the list of options shown for a
 * remark. AddRemark and ClearRemarks write through the shared DatabaseHelper and ignore SQL
 * failures, so a caller gets no signal when a write fails.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.StringUtils;

public class RemarkAdapter {
	private final static String GETREMARKS = "SELECT predefinedremark_text FROM TBLPREDEFINEDREMARK WHERE predefinedremark_text <> %1$s ORDER BY predefinedremark_text";

	public static void AddRemark(int remarkId, String remark, Context c)
	{
		ContentValues values = new ContentValues(2);
		values.put("predefinedremark_id", remarkId);
		values.put("predefinedremark_text", remark);
		
		try
		{
			DatabaseHelper.getInstance(c).Insert("TBLPREDEFINEDREMARK", values);
		}
		catch (SQLException ex)
		{
		}
	}
	
	public static void ClearRemarks(Context c)
	{
		try
		{
			DatabaseHelper.getInstance(c).Clean("TBLPREDEFINEDREMARK");
		}
		catch (SQLException ex)
		{
		}
	}
	
	/**
	 * The list starts with the current value, or "-" when that value is blank. It then adds "-"
	 * unless the current value already is "-" or empty, and then every stored text except the
	 * current one, in sorted order. Example: current "Late" gives "Late", "-", then the other
	 * stored remarks. A query failure still returns the leading entries.
	 */
	public static String[] getRemarks(Context context, String current) {
		List<String> toReturn = new ArrayList<String>();
		
		if (StringUtils.IsNullOrWhiteSpace(current)) {
			toReturn.add("-");
		} else {
			toReturn.add(current);
		}
		if (!current.equals("-") && !current.equals("")) {
			toReturn.add("-");
		}
		
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.getInstance(context).Select(GETREMARKS, current);
			
			if (cursor != null) {
				while (cursor.moveToNext()) {
					toReturn.add(cursor.getString(0));
				}
			}
		} catch (SQLiteException ex) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return toReturn.toArray(new String[toReturn.size()]);
	}
}

package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.StringUtils;

/**
 * Answers right checks for a user against locally stored rights. Every overload ends in
 * HasUserRights.
 */
public class UserRightAdapter {

	private static final String hasRight = "SELECT COUNT(DISTINCT r.right_name) FROM TBLUSERRIGHTSCOPE AS ur INNER JOIN TBLRIGHT AS r ON r.right_id = ur.right_id WHERE ur.user_id  = %1$d AND r.right_name IN (%2$s)";
	
	public static boolean hasUserRight(int userId, String rightName) {
		// A null or blank name is reported as not granted without touching the database.
		if (StringUtils.IsNullOrWhiteSpace(rightName))
			return false;
		
		return hasUserRight(Global.getGlobalApplicationContext(), userId, rightName);
	}
	
	public static boolean hasUserRight(Context context, int userId, String rightName) {
		if (StringUtils.IsNullOrWhiteSpace(rightName))
			return false;
		
		return hasAllUserRights(context, userId, new String[] { rightName });
	}

	public static boolean hasAllUserRights(Context context, int userId, String[] rightNames) {
		return HasUserRights(context, userId, rightNames, true);
	}
	
	public static boolean hasOneOfUserRights(int userId, String[] rightNames) {
		return HasUserRights(Global.getGlobalApplicationContext(), userId, rightNames, false);
	}

	public static boolean hasOneOfUserRights(Context context, int userId, String[] rightNames) {
		return HasUserRights(context, userId, rightNames, false);
	}

	// needAllRights: every right must be granted; otherwise one granted right is enough
	private static boolean HasUserRights(Context context, int userId, String[] rightNames, boolean needAllRights) {
		Cursor cursor = null;
		// A null array means nothing to check, so both the all and the one-of mode answer false.
		if (rightNames == null) return false;
		
		List<String> rights = new ArrayList<String>();
		for (int i = 0; i < rightNames.length; i++) {
			rights.add(rightNames[i]);
		}

		DatabaseHelper db = DatabaseHelper.getInstance(context);
		try {
			cursor = db.Select(hasRight, userId, rights);
			if (cursor != null && cursor.moveToFirst()) {
				// The query counts distinct granted right names. The all-mode therefore holds only when
				// that count equals the number of names asked for, and asking for the same name
				// twice leaves the count short and yields false.
				if (needAllRights)
					return cursor.getInt(0) == rights.size();
				else
					return cursor.getInt(0) > 0;
			}
			else
				return false;
		} 
		catch (SQLiteException e) { 
			// A failed query counts as not granted.
			return false; 
		}
		finally { 
			if (cursor != null) cursor.close();
		}
	}
}

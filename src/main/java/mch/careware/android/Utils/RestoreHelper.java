package mch.careware.android.Utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;

public class RestoreHelper {

    /**
     * Returns false when the application object has no WCF user, as after the process was removed
     * from memory, so the caller goes to login. Returns true otherwise.
     */
    public static Boolean CreateGlobal(Context context) {// De extra if is voor als je programma uit het geheugen wordt geschoonegemaakt

        Global global = ((Global)context.getApplicationContext());

        if (global.getWCFUser() == null) {
            //getting the global didn't work
            SQLiteDatabase database = DatabaseHelper.getInstance(context).getDatabase();
            Cursor wcfUserCursor = null;
            wcfUserCursor = database.rawQuery("SELECT wcf_username, wcf_password FROM TBLWCF", null);
            wcfUserCursor.moveToFirst();
            wcfUserCursor.close();
            return false; //we'll go to login
        }
        else {
            //getting the global worked
            global.getEmployee();
            return true;

        }
    }
}

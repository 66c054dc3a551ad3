/*
 * Keeps in a static flag whether the current employee holds the "20.7" user right.
 * CheckIntramuralRights recomputes it from the user ID of the employee's current contract.
 * IsIntramuralEnabled only reads the flag, so it is false until that check has run, and it is
 * false again when no context or employee is available.
 */
package mch.careware.android.Utils;

import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Global;

public class IntramuralHelper
{
    public static boolean _enabled20_7;

    public static boolean IsIntramuralEnabled()
    {
        return _enabled20_7;
    }

    public static void CheckIntramuralRights()
    {
        if (Global.getGlobalApplicationContext() != null)
        {
            Employee emp =
                    Global.getGlobalApplicationContext().getEmployee();

            if (emp != null)
            {
                int currentUserId = emp.getCurrentContract().getUserID();
                _enabled20_7 = UserRightAdapter
                                       .hasUserRight(Global.getGlobalApplicationContext(), currentUserId, "20.7");
                return;
            }
        }

        _enabled20_7 = false;
    }
}

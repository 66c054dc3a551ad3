/*
 * Maps a one-letter gender code to a localised display string from the app resources. The
 * comparison ignores case, so "m" or "M" gives male and "f" or "F" gives female. Null, blank or
 * any other input, such as "male" or " m", gives the undefined string.
 */
package mch.careware.android.Utils;

import java.util.Comparator;

import mch.careware.android.Global;
import mch.careware.android.R;

public class GenderUtils
{
    public static String GetGenderString(String input)
    {
        Comparator<String> ignoreCaseComparison = String.CASE_INSENSITIVE_ORDER;
        if (!StringUtils.IsNullOrWhiteSpace(input)
                && ignoreCaseComparison.compare(input, "m") == 0)
        {
            return Global.getGlobalApplicationContext()
                         .getString(R.string.gendermale);
        }
        else if (!StringUtils.IsNullOrWhiteSpace(input)
                && ignoreCaseComparison.compare(input, "f") == 0)
        {
            return Global.getGlobalApplicationContext()
                         .getString(R.string.genderfemale);
        }
        else if (StringUtils.IsNullOrWhiteSpace(input))
        {
            return Global.getGlobalApplicationContext()
                         .getString(R.string.genderundefined);
        }

        return Global.getGlobalApplicationContext()
                     .getString(R.string.genderundefined);
    }//public static String GetGenderString(String input)

}

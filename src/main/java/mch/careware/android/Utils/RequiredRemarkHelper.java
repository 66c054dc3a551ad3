/*
 * Decides whether a remark is required from configuration value A19, caching the answer in a
 * static field until ResetSetting clears it.
 */
package mch.careware.android.Utils;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Adapter.ConfigAdapter;

public class RequiredRemarkHelper {

    private static Boolean RequiredRemarkEnabled;

    private static final List<Integer> a19RequiredValues = new ArrayList<Integer>() {{
        add(4);
        add(5);
        add(6);
    }};

    public static boolean IsRemarkRequired()
    {
        if(RequiredRemarkEnabled != null)
        {
           return RequiredRemarkEnabled;
        }
        else
        {
            return CheckRequiredRemarkConfig();
        }
    }

    public static boolean CheckRequiredRemarkConfig()
    {
        Integer a19configuration = new ConfigAdapter().getConfigurationValueInt("A19");
        // Required only when A19 is 4, 5 or 6; a null value is not in the list and gives false.
        boolean required = a19RequiredValues.contains(a19configuration);

        RequiredRemarkEnabled = required;
        return required;
    }

    public static void ResetSetting()
    {
        RequiredRemarkEnabled = null;
    }

}

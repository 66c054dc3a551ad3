/*
 * Caches the boolean "EXTTASKS" configuration value in a static field.
 * IsHelpLineIntegrationEnabled returns the cached value or loads it on first use.
 * CheckHelpLineIntegrationConfig forces a reload, and ResetSetting clears the cache so the next
 * read loads again.
 */
package mch.careware.android.Utils;

import mch.careware.android.Adapter.ConfigAdapter;

public class HelpLineIntegrationHelper
{
    private static Boolean helpLineIntegrationEnabled = null;


    public static void CheckHelpLineIntegrationConfig()
    {
        helpLineIntegrationEnabled = RetrieveConfig();
    }

    public static boolean IsHelpLineIntegrationEnabled()
    {
        return helpLineIntegrationEnabled != null
                ? helpLineIntegrationEnabled
                : RetrieveConfig();

    }

    public static void ResetSetting()
    {
        helpLineIntegrationEnabled = null;
    }

    private static boolean RetrieveConfig()
    {
        ConfigAdapter configAdapter = new ConfigAdapter();
        // Fills the cache as well as returning the value.
        helpLineIntegrationEnabled = configAdapter.getConfigurationValueBoolean("EXTTASKS");
        return helpLineIntegrationEnabled;
    }
}

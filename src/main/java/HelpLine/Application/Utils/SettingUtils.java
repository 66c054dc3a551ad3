/*
 * Works out the navigation mode from configuration entry "61" and caches it until Reset clears the
 * cache. The entry is parsed as JSON: a Method of 1 selects Coordinates. Any other Method, a
 * missing Method key, a blank entry or a parse error falls back to Address.
 */
package HelpLine.Application.Utils;

import HelpLine.Application.ReadModel.Settings.NavigationModelOption;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Utils.Nullable;
import mch.careware.android.Utils.StringUtils;

import org.json.JSONObject;

public class SettingUtils {

    /**
     * Clears the cache, so the next getNavigationConfigOption reads the configuration again.
     */
    public static void Reset() {
        navigationModelOption = null;
    }

    public static NavigationModelOption getNavigationConfigOption() {
        if(navigationModelOption != null){
            return navigationModelOption.getValue();
        }
        else {
            return readNavigationConfigOption();
        }
    }

    /**
     * Null until the first read; every path through readNavigationConfigOption sets it, so the
     * configuration is read at most once between Reset calls.
     */
    private static Nullable<NavigationModelOption> navigationModelOption;
    private static String navigationModelOptionConfig = "61";
    private static NavigationModelOption readNavigationConfigOption() {
        String json = getConfigValue(navigationModelOptionConfig);
        if (StringUtils.IsNullOrWhiteSpace(json)) {
            navigationModelOption = new Nullable<>(NavigationModelOption.Address);
            return navigationModelOption.getValue();
        }

        // Malformed JSON or a Method value that getInt cannot read as a number throws; the
        // exception is swallowed and control falls through to the Address default below.
        try {
            final JSONObject serviceSettingsJson = new JSONObject(json);
            if (serviceSettingsJson.has("Method")) {
                if (serviceSettingsJson.getInt("Method") == 1) {
                    // 1 = navigate to coordinates
                    navigationModelOption = new Nullable<>(NavigationModelOption.Coordinates);
                }
                else {
                    // any other value = navigate to address
                    navigationModelOption = new Nullable<>(NavigationModelOption.Address);
                }
                return navigationModelOption.getValue();
            }
        }
        catch (Exception ex) {

        }

        navigationModelOption = new Nullable<>(NavigationModelOption.Address);
        return navigationModelOption.getValue();
    }

    private static String getConfigValue(String configKey) {
        // Creates a new ConfigAdapter for each lookup; this runs only when the cache is empty.
        final ConfigAdapter configAdapter = new ConfigAdapter();
        return configAdapter.getConfigurationValue(configKey);
    }
}

package mch.careware.android.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Global;

public class LocaleUtils
{
    /**
     * Side effects: it sets the JVM default locale and the global application locale.
     */
    public static Context updateLocale(Context inputContext)
    {
        String language = getLanguage();
        Locale newLocale = new Locale(language);
        Locale.setDefault(newLocale);
        Context context = inputContext;
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(newLocale);
        // Returns a new context. The input context's resources keep their old locale, so callers
        // must use the returned one.
        context = context.createConfigurationContext(config);
        Global.getGlobalApplicationContext()
                .setLocale(newLocale);

        return context;
    }

    /**
     * Get language for current user or device default language.
     */
    private static String getLanguage()
    {
        // Retrieve claim identifier (tries to use employee number)
        final String identifier =
                Global.getGlobalApplicationContext()
                    .getCurrentUser() != null &&
                    !StringUtils
                     .IsNullOrEmpty(Global.getGlobalApplicationContext()
                                       .getCurrentUser()
                                       .getClaimIdentifier()) ?
                        Global.getGlobalApplicationContext()
                              .getCurrentUser()
                              .getClaimIdentifier()
                 : Global.getGlobalApplicationContext()
                            .getEmployee() != null ?
                        Global
                            .getGlobalApplicationContext()
                            .getEmployee()
                            .getNumber() :
                        "0";

        // Retrieve locale language from the local config.
        String language = ConfigAdapter.getLocalConfig(identifier, "LOCALE");

        // When no locale is configured, use device default locale.
        language = (language.equalsIgnoreCase("xx")) ?
                           GetDeviceDefaultLanguage() :
                           language;

        // When device default cannot be resolved, fall back to English
        language =
                (language.equalsIgnoreCase("xx")) ?
                        "en" :
                        language;

        // The result is never "xx". It is the configured code, de/en/nl from the device, or "en".
        return language;
    }

    /**
     * Get device default language.
     *
     * @return 2 letter language code, or "xx" when the language is not supported.
     */
    private static String GetDeviceDefaultLanguage()
    {
        // Retrieves ISO 3 Language code based on locale settings.
        String deviceLanguage = Locale.getDefault().getISO3Language();

        // As ISO 3 does not use the 3 letter English locale for Dutch, this is caught below.
        deviceLanguage =
                (deviceLanguage.equals("de") ||
                    deviceLanguage.equals("ger") ||
                    deviceLanguage.equals("deu")) ?
                        "de" :
                        (deviceLanguage.equals("eng") ||
                                deviceLanguage.equals("en")) ?
                                "en" :
                                (deviceLanguage.equals("nld") ||
                                deviceLanguage.equals("dut")) ?
                                        "nl" :
                                        "xx";

        // Example: a Dutch device reports "nld", which becomes "nl". A French device reports
        // "fra", which becomes "xx".
        return deviceLanguage;
    }

    /**
     * Applies the configured locale of the current user to the resources of the given context.
     * @param context
     * @deprecated
     */
    public static void UpdateLocaleDeprecated(Context context)
    {
        Resources resources = context.getResources();
        // This is the live configuration of the context's resources, so the overload changes it in
        // place.
        Configuration configuration = resources.getConfiguration();

        UpdateLocaleDeprecated(context, configuration);
    }

    /**
     * Applies the configured locale of the current user to the given configuration and the resources of the given context.
     * @deprecated
     * @param context
     * @return the updated configuration
     */
    public static Configuration UpdateLocaleDeprecated(Context context, Configuration configuration)
    {
        // The identifier is the user's claim identifier when set, otherwise the employee number
        // when an employee is set, otherwise "0".
        final String identifier = Global.getGlobalApplicationContext().getCurrentUser() != null && !StringUtils.IsNullOrEmpty(Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier()) ? Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier() : Global.getGlobalApplicationContext().getEmployee() != null ? Global.getGlobalApplicationContext().getEmployee().getNumber() : "0";
        // Unlike updateLocale, there is no "xx" or device fallback here. The stored value is used
        // directly.
        String lang = ConfigAdapter.getLocalConfig(identifier, "LOCALE");

        final Locale newLocale = new Locale( lang );
        final Locale currentLocale = configuration.locale;

        // Only the language is compared, so a change of country alone does not trigger an update.
        if( !newLocale.getLanguage().equals( currentLocale.getLanguage() ) )
        {
            Locale.setDefault( newLocale );
            configuration.setLocale( newLocale );

            // This changes the resources shared by the context, not a copy.
            context.getResources().updateConfiguration( configuration, context.getResources().getDisplayMetrics() );
        }

        return configuration;
    }
}

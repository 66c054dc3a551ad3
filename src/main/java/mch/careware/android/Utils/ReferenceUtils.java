/*
 * Tracks which server environment the app talks to and how it signs in, keeping these settings as
 * keys in the default preference file through PreferenceUtils. A service address comes either from
 * the carewareSmartServiceURI string resource or from an environment saved by StoreNewEnvironment,
 * and a stored address takes precedence in GetServiceLocation and UseIdentityServer. The identity
 * fields decide which sign-in path is used, and ClearEnvironment and StoreNewEnvironment reset
 * ActiveTokenProvider so token settings follow the change. A separate preference file records the
 * app version for which the environment was last validated.
 */
package mch.careware.android.Utils;

import android.content.Context;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.WCF.ActiveTokenProvider;

public class ReferenceUtils {

    /**
     * Preference keys in the HELPLINE_REFERENCE_SETTING file; changing a value orphans data
     * already stored under the old key on installed devices.
     */
    private static final String ENVIRONMENT_ID = "EnvironmentID";
    private static final String ENVIRONMENT_ORGANIZATION = "EnvironmentOrganization";
    private static final String ENVIRONMENT_CODE = "EnvironmentCode";
    private static final String ENVIRONMENT_URI = "EnvironmentUri";
    private static final String ENVIRONMENT_NAME = "EnvironmentName";
    private static final String ENVIRONMENT_USE_IDENTITY = "EnvironmentUseIdentity";
    private static final String ENVIRONMENT_IDENTITY_URL = "IdentityUrl";
    private static final String ENVIRONMENT_IDENTITY_HOMEREALM = "IdentityHomeRealm";
    private static final String ENVIRONMENT_IDENTITY_REALM = "IdentityRealm";
    private static final String ENVIRONMENT_IDENTITY_APPLICATIONKEY = "IdentityApplicationKey";
    private static final String ENVIRONMENT_IDENTITY_CLIENTID = "IdentityClientId";
    private static final String ENVIRONMENT_IDENTITY_CLIENTSECRET = "IdentityClient";
    private static final String ENVIRONMENT_IDENTITY_VERSION = "IdentityVersion";
    private static final String ENVIRONMENT_IDENTITY_LOCATION = "EnvironmentIdentityLocation";

    /**
     * Kept in HELPLINE_VALIDATION_SETTING rather than the reference file, so
     * PreferenceUtils.clearValues() in StoreNewEnvironment does not erase it.
     */
    private static final String VALIDATION_CHECK_VERSION = "ValidationVersion";

    /**
     * True when either the built-in resource address or a stored address is non-blank; the
     * resource is checked first.
     */
    public static boolean HasReference(Context mContext)
    {
        if (!StringUtils.IsNullOrWhiteSpace(mContext.getString(R.string.carewareSmartServiceURI)))
        {
            return true;
        }

        if (!StringUtils.IsNullOrWhiteSpace(GetStoredEnvironmentUri()))
        {
            return true;
        }

        return false;
    }

    /**
     * With no reference at all identity is off. A stored environment decides by its stored flag
     * even when the resource also has an address; otherwise the carewareUseIdentity resource
     * string decides.
     */
    public static boolean UseIdentityServer(Context mContext)
    {
        if(!HasReference(mContext))
        {
            return false;
        }
        if(HasLocalReference())
        {
            return GetStoredEnvironmentUseIdentity();
        }
        return BooleanUtils.isTrue( mContext.getString(R.string.carewareUseIdentity) );
    }

    /**
     * Looks only at the resource address, read through the global application context, and ignores
     * any stored environment.
     */
    public static boolean HasHardcodedReference(Context mContext)
    {
        if (!StringUtils.IsNullOrWhiteSpace(Global.getGlobalApplicationContext().getString(R.string.carewareSmartServiceURI)))
        {
            return true;
        }

        return false;
    }

    public static boolean HasLocalReference()
    {
        if (!StringUtils.IsNullOrWhiteSpace(GetStoredEnvironmentUri()))
        {
            return true;
        }

        return false;
    }

    public static String GetStoredEnvironmentOrganization()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_ORGANIZATION);
    }
    public static String GetStoredEnvironmentCodeUsed()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_CODE);
    }
    public static String GetStoredEnvironmentUri()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_URI);
    }
    public static String GetStoredEnvironmentName()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_NAME);
    }
    /**
     * Stored as an int by StoreNewEnvironment; only 1 counts as true, and a missing key reads as
     * 0, so false.
     */
    public static boolean GetStoredEnvironmentUseIdentity() { return PreferenceUtils.getStoredIntValue(ENVIRONMENT_USE_IDENTITY) == 1; }
    public static String GetStoredEnvironmentIdentityLocation() { return PreferenceUtils.getStoredStringValue(ENVIRONMENT_IDENTITY_LOCATION);}
    public static long GetStoredEnvironmentID()
    {
        return PreferenceUtils.getStoredLongValue(ENVIRONMENT_ID);
    }
    public static String GetStoredEnvironmentIdentityUrl()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_IDENTITY_URL);
    }
    public static String GetStoredEnvironmentIdentityHomeRealm()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_IDENTITY_HOMEREALM);
    }
    public static String GetStoredEnvironmentIdentityRealm()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_IDENTITY_REALM);
    }
    public static String GetStoredEnvironmentIdentityApplicationKey()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_IDENTITY_APPLICATIONKEY);
    }
    public static String GetStoredEnvironmentIdentityClientId()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_IDENTITY_CLIENTID);
    }
    public static String GetStoredEnvironmentIdentityClientSecret()
    {
        return PreferenceUtils.getStoredStringValue(ENVIRONMENT_IDENTITY_CLIENTSECRET);
    }
    public static int GetStoredEnvironmentIdentityVersion()
    {
        return PreferenceUtils.getStoredIntValue(ENVIRONMENT_IDENTITY_VERSION);
    }

    /**
     * With a stored address the stored one is returned even if the resource also holds an address;
     * with neither, the empty or blank resource value is returned as is.
     */
    public static String GetServiceLocation()
    {
        if(HasLocalReference())
        {
            return GetStoredEnvironmentUri();
        }

        return  Global.getGlobalApplicationContext().getString(R.string.carewareSmartServiceURI);
    }

    /**
     * Returns true only when an environment is stored and appVersion differs from the version last
     * passed to MarkAsChecked. Before any MarkAsChecked the stored value reads as "0.0.0", so
     * appVersion "1.2.0" gives true; after MarkAsChecked("1.2.0") the same call gives false until
     * the version changes.
     */
    public static boolean ShouldCheckForValidity(String appVersion)
    {
        if(GetStoredEnvironmentID() == 0)
        {
            return false;
        }

        String checkedVersion = PreferenceUtils.getStoredStringValue(VALIDATION_CHECK_VERSION, PreferenceUtils.HELPLINE_VALIDATION_SETTING, "0.0.0");
        if(checkedVersion.equals(appVersion))
        {
            return false;
        }
        return true;
    }

    public static void MarkAsChecked(String appVersion)
    {
        PreferenceUtils.storeStringValue(VALIDATION_CHECK_VERSION, appVersion, PreferenceUtils.HELPLINE_VALIDATION_SETTING);
    }

    /**
     * Removes each environment key one by one instead of clearing the whole file, so other keys in
     * the reference file and the validation version survive.
     */
    public static void ClearEnvironment()
    {
        PreferenceUtils.clearValue(ENVIRONMENT_ID);
        PreferenceUtils.clearValue(ENVIRONMENT_ORGANIZATION);
        PreferenceUtils.clearValue(ENVIRONMENT_CODE);
        PreferenceUtils.clearValue(ENVIRONMENT_URI);
        PreferenceUtils.clearValue(ENVIRONMENT_NAME);
        PreferenceUtils.clearValue(ENVIRONMENT_USE_IDENTITY);

        PreferenceUtils.clearValue(ENVIRONMENT_IDENTITY_URL);
        PreferenceUtils.clearValue(ENVIRONMENT_IDENTITY_HOMEREALM);
        PreferenceUtils.clearValue(ENVIRONMENT_IDENTITY_REALM);
        PreferenceUtils.clearValue(ENVIRONMENT_IDENTITY_APPLICATIONKEY);

        PreferenceUtils.clearValue(ENVIRONMENT_IDENTITY_LOCATION);
        PreferenceUtils.clearValue(ENVIRONMENT_IDENTITY_CLIENTID);
        PreferenceUtils.clearValue(ENVIRONMENT_IDENTITY_CLIENTSECRET);
        PreferenceUtils.clearValue(ENVIRONMENT_IDENTITY_VERSION);

        ActiveTokenProvider.ResetSettings();
    }


    public static boolean StoreNewEnvironment(long environmentId, String organization, String code, String uri, String name, boolean useIdentity,
                                              String identityUrl, String homeRealm, String realm, String applicationKey, String clientId, String clientSecret, Integer identityVersion)
    {
        try
        {
            // Wipes the whole reference file first, so identity keys from a previous environment
            // cannot linger when the new one sets fewer of them.
            PreferenceUtils.clearValues();
            PreferenceUtils.storeLongValue(ENVIRONMENT_ID, environmentId);
            PreferenceUtils.storeStringValue(ENVIRONMENT_ORGANIZATION, organization);
            PreferenceUtils.storeStringValue(ENVIRONMENT_CODE, code);
            PreferenceUtils.storeStringValue(ENVIRONMENT_URI, uri);
            PreferenceUtils.storeStringValue(ENVIRONMENT_NAME, name);
            PreferenceUtils.storeIntValue(ENVIRONMENT_USE_IDENTITY, useIdentity ? 1 : 0);

            if (useIdentity)
            {
                PreferenceUtils.storeStringValue(ENVIRONMENT_IDENTITY_URL, identityUrl);
                PreferenceUtils.storeStringValue(ENVIRONMENT_IDENTITY_HOMEREALM, homeRealm);
                PreferenceUtils.storeStringValue(ENVIRONMENT_IDENTITY_REALM, realm);
                PreferenceUtils.storeStringValue(ENVIRONMENT_IDENTITY_APPLICATIONKEY, applicationKey);

                // Client id and secret are written only together and only for a non-blank client
                // id; with none stored, HasIdentityServer3Protocol and IsWebApi both return false.
                if (!StringUtils.IsNullOrWhiteSpace(clientId))
                {
                    PreferenceUtils.storeStringValue(ENVIRONMENT_IDENTITY_CLIENTID, clientId);
                    PreferenceUtils.storeStringValue(ENVIRONMENT_IDENTITY_CLIENTSECRET, clientSecret);
                }

                if (identityVersion != null)
                {
                    PreferenceUtils.storeIntValue(ENVIRONMENT_IDENTITY_VERSION, identityVersion);
                }

                // Token settings are reset only on the identity path; a non-identity environment
                // leaves ActiveTokenProvider untouched.
                ActiveTokenProvider.ResetSettings();
            }

            return true;
        }
        catch (Exception ex)
        {
            // Every store commits on its own, so an exception part-way returns false with the keys
            // written so far left in place.
            return false;
        }

    }

    public static boolean HasActiveIdentityProvider()
    {
        String identityUrl = GetStoredEnvironmentIdentityUrl();
        // The literal text "null" is treated like a missing URL, alongside null and the empty
        // string; whitespace-only text counts as present.
        if (identityUrl != null && !identityUrl.equals("") && !identityUrl.equals("null"))
        {
            return true;
        }

        return false;
    }
    public static boolean HasIdentityServer3Protocol()
    {
        //ClientId available?
        if (StringUtils.IsNullOrEmpty(GetStoredEnvironmentIdentityClientId()))
        {
            return false;
        }

        return true;
    }
    public static boolean IsWebApi()
    {
        return !StringUtils.IsNullOrEmpty(GetStoredEnvironmentIdentityClientId());
    }
    public static boolean StoreIdentityProviderLocation(String location)
    {
        try
        {
            PreferenceUtils.storeStringValue(ENVIRONMENT_IDENTITY_LOCATION, location);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public static String GetEnvironmentString()
    {
        // Missing values are concatenated as the text "null", e.g. a stored organization "A" with
        // no name gives "A - null".
        return ReferenceUtils.GetStoredEnvironmentOrganization() + " - " + ReferenceUtils.GetStoredEnvironmentName();
    }

}

package mch.careware.android.Utils;

import android.content.Context;

/**
 * Class to receive country information.
 */
public class CountryHelper {

    /**
     * Returns the name for a country from its ISO code (2 letters).
     * @param iso2 2-digit ISO-Code
     * @return display name of the country with translation
     */
    public static String GetCountryFromIsoCode(Context context, String iso2) {

        if (StringUtils.IsNullOrEmpty(iso2))
            return iso2;

        // Looks up a string resource named like "country_de" for input " DE ".
        String countryId = "country_" + iso2.trim().toLowerCase();
        int resourceId = context.getResources().getIdentifier(countryId, "string", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists. In that case the input is returned
        // unchanged.
        if (resourceId != 0)
            return context.getString(resourceId);
        else
            return iso2;
    }

}

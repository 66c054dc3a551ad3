/*
 * Holds an external task's address and formats it as up to three lines: street with house number
 * and postfix, then postal code with city, then country. Fields are set one at a time, and
 * setCountryFromIsoCode stores whatever CountryHelper returns for the given code. GetAddress reads
 * only the getters, skips parts that are null or blank and adds separators only between parts that
 * are present.
 */
package mch.careware.android.ViewModels;

import android.content.Context;

import java.util.UUID;

import mch.careware.android.Utils.CountryHelper;
import mch.careware.android.Utils.StringUtils;

public class ExternalTaskAddressViewModel {

    private UUID id;
    private UUID taskId;
    private String street;
    private String houseNumber;
    private String houseNumberPostfix;
    private String postalCode;
    private String city;
    private String country;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getTaskId() {
        return taskId;
    }

    public void setTaskId(UUID taskId) {
        this.taskId = taskId;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getHouseNumberPostfix() {
        return houseNumberPostfix;
    }

    public void setHouseNumberPostfix(String houseNumberPostfix) {
        this.houseNumberPostfix = houseNumberPostfix;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountryFromIsoCode(Context context, String countryText) {
        setCountry(CountryHelper.GetCountryFromIsoCode(context, countryText));
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Example: street "Main", number "12", postfix "a", postal code "1234", city "Town" and
     * country "Land" give the three lines "Main 12-a", "1234 Town" and "Land"; with every field
     * empty the result is an empty string.
     */
    public String GetAddress() {

        StringBuilder builder = new StringBuilder();

        // Street and house number
        if(!StringUtils.IsNullOrWhiteSpace(getStreet())) {
            builder.append(getStreet());
        }

        if(!StringUtils.IsNullOrWhiteSpace(getHouseNumber())) {
            if(builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(getHouseNumber());
        }

        if(!StringUtils.IsNullOrWhiteSpace(getHouseNumberPostfix())) {
            // The postfix is joined to a house number with a dash, otherwise to the street with a
            // space, so street "Main" and postfix "a" give "Main a".
            if(!StringUtils.IsNullOrWhiteSpace(getHouseNumber())) {
                builder.append("-");
            }
            else if(builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(getHouseNumberPostfix());
        }

        // End your street and start with postal code and city
        if(builder.length() > 0) {
            builder.append("\n");
        }
        // The postal code is tested with IsNullOrEmpty, so a whitespace-only code is still
        // written, unlike the street parts and the city.
        if( !StringUtils.IsNullOrEmpty(getPostalCode())) {
            builder.append(getPostalCode());
        }
        if(!StringUtils.IsNullOrWhiteSpace(getCity())) {
            if( !StringUtils.IsNullOrEmpty(getPostalCode())) {
                builder.append(" ");
            }
            builder.append(getCity());
        }
        // Finish with the country
        if(!StringUtils.IsNullOrEmpty(getPostalCode()) ||
                ( !StringUtils.IsNullOrWhiteSpace(getCity()) && !StringUtils.IsNullOrEmpty(getCountry()))) {
            // This break is added when a postal code exists, or when both city and country exist.
            // A postal code with no country leaves a trailing line break, and a city with no
            // postal code or country gets none.
            builder.append("\n");
        }
        if(!StringUtils.IsNullOrEmpty(getCountry())) {
            builder.append(getCountry());
        }

        return builder.toString();
    }
}

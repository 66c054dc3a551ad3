/*
 * Copies address fields between RecordedExpenseAddress and Address in both directions, mapping
 * between a nested Country object on one side and flat country name and mnemonic fields on the
 * other. A null input gives a null result.
 */
package mch.careware.android.Utils;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Country;
import mch.careware.android.Classes.RecordedExpenseAddress;

public class RecordedExpenseAddressConverter implements IConverter<RecordedExpenseAddress,Address> {

    @Override
    public Address ConvertTo(RecordedExpenseAddress from) {
        Address to = null;
        if (from != null) {
            to = new Address();
            to.setCity(from.getCity());
            to.SetCoordinates(from.GetCoordinates());
            to.setHousenumber(from.getHousenumber());
            to.setHouseNumberPostfix(from.getHouseNumberPostfix());
            to.setPostalCode(from.getPostalCode());
            to.setStreet(from.getStreet());
            to.setValidFrom(from.getValidFrom());
            to.setValidTo(from.getValidTo());
            // Without country info the country name and mnemonic are left as a fresh Address has
            // them.
            if (from.getCountryInfo() != null) {
                to.setCountry(from.getCountryInfo().GetName());
                to.setCountryMnemonic(from.getCountryInfo().GetMnemonic());
            }
        }
        return to;
    }

    @Override
    public RecordedExpenseAddress ConvertFrom(Address from) {
        RecordedExpenseAddress to = null;
        if (from != null) {
            to = new RecordedExpenseAddress();
            to.setCity(from.getCity());
            to.SetCoordinates(from.GetCoordinates());
            to.setHousenumber(from.getHousenumber());
            to.setHouseNumberPostfix(from.getHouseNumberPostfix());
            to.setPostalCode(from.getPostalCode());
            to.setStreet(from.getStreet());
            to.setValidFrom(from.getValidFrom());
            to.setValidTo(from.getValidTo());

            // A Country is always attached, even when both country fields are null, so converting
            // the result back with ConvertTo copies those nulls rather than skipping them.
            Country country = new Country();
            country.SetName(from.getCountry());
            country.SetMnemonic(from.getCountryMnemonic());
            to.setCountryInfo(country);
        }
        return to;
    }
}

/*
 * Task that loads the countries from CountryAdapter; if that throws any Exception, StartTask
 * returns a new empty list instead of failing.
 */
package mch.careware.android.Gui;

import java.util.ArrayList;
import java.util.Collection;

import mch.careware.android.Adapter.CountryAdapter;
import mch.careware.android.Classes.Country;
import mch.careware.android.Task;

public final class LoadCountriesTask extends Task<Collection<Country>> {

    @Override
    public Collection<Country> StartTask() {
        Collection<Country> list = new ArrayList<>();

        try {
            list = CountryAdapter.GetCountries();
        } catch (Exception ex) {
            // fall back to the empty list
        }

        return list;
    }
}

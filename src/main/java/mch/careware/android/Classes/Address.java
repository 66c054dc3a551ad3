package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import mch.careware.android.R;
import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Een adres is een uniek beschreven locatie, met een geldigheidsperiode, eventuele sleutelinformatie
 * en eventueel de bijhorende coördinaten.
 */
public class Address implements Serializable, Comparable<Address>, ICSVStringer, IJSONTransformer<Address>, IValidAt
{
	/**
	 * De serieële uniek aanduiding
	 */
	private static final long serialVersionUID = 6365343064363519662L;

	/**
	 * Het unieke ID
	 */
	private Integer id;

	/**
	 * De straat
	 */
	private String street;

	/**
	 * Het huisnummer
	 */
	private String housenumber;

	/**
	 * Eventueel de postfix van het huisnummer
	 */
	private String houseNumberPostfix;

	/**
	 * De postcode van de plaats
	 */
	private String postalCode;

	/**
	 * De gemeentenaam
	 */
	private String city;

	/**
	 * De mnemonic van het land
	 */
	private String countryMnemonic;

	/**
	 * Het land
	 */
	private String country;

	/**
	 * De omschrijving van het adres
	 */
	private String description;

	/**
	 * Eventuele startpunt waarop het adres geldig is
	 */
	private Date validFrom;

	/**
	 * Eventuele einddatum waarna het adres niet meer geldig is (of null bij onbepaald)
	 */
	private Date validTo;

	/**
	 * De mnemonic van het type adres
	 */
	private String typeMnemonic;

	/**
	 * Eventueel de omschrijving voor de wijze van het begeven naar de persoon (bvb bel aan, vraag sleutel, ...)
	 */
	private String keyInformationDescription;

	/**
	 * Schakelaar ter aanduiding of er sleutelinformatie nodig is om het adres te bereiken
	 */
	private boolean keyInformationNeeded;

	/**
	 * Coördinaten waar dit adres op geprojecteerd kan worden
	 */
	private GeoCoordinates coordinates;

	public Address()
	{
	}
	/**
	 * Copy constructor. A null source yields an empty address. The dates go through
	 * DateTime.ValueOf, just as in the setters.
	 */
	public Address(Address c)
	{
		if (c != null)
		{
			id = c.id;
			street = c.street;
			housenumber = c.housenumber;
			houseNumberPostfix = c.houseNumberPostfix;
			postalCode = c.postalCode;
			city = c.city;
			countryMnemonic = c.countryMnemonic;
			country = c.country;
			description = c.description;
			validFrom = DateTime.ValueOf(c.validFrom);
			validTo = DateTime.ValueOf(c.validTo);
			typeMnemonic = c.typeMnemonic;
			keyInformationDescription = c.keyInformationDescription;
			keyInformationNeeded = c.keyInformationNeeded;
			// The copy always gets a new GeoCoordinates object, even when the source has no
			// coordinates, so it never holds the source's coordinates object itself.
			coordinates = new GeoCoordinates(c.coordinates);
		}
	}

	/**
	 * De mnemonic voor het bepalen van het type adres
	 * @return De type-mnemonic
	 */
	public synchronized String getTypeMnemonic()
	{
		return typeMnemonic;
	}

	public synchronized void setTypeMnemonic(String typeMnemonic)
	{
		this.typeMnemonic = typeMnemonic;
	}

	/**
	 * De informatie die gegeven wordt bij het zoeken naar het adres
	 *
	 * @return De tekst met omschrijving van de sleutelinformatie
	 */
	private synchronized String getKeyInformationDescription()
	{
		return keyInformationDescription;
	}

	public synchronized void setKeyInformationDescription(String keyInformationDescription)
	{
		this.keyInformationDescription = keyInformationDescription;
	}

	/**
	 * Is er sleutelinformatie nodig ?
	 */
	private synchronized boolean isKeyInformationNeeded()
	{
		return keyInformationNeeded;
	}

	public synchronized void setKeyInformationNeeded(boolean keyInformationNeeded)
	{
		this.keyInformationNeeded = keyInformationNeeded;
	}

	/**
	 * Het unieke ID
	 */
	public synchronized Integer getID()
	{
		return id;
	}

	public synchronized void setID(Integer id)
	{
		this.id = id;
	}

	/**
	 * De straat
	 */
	public synchronized String getStreet()
	{
		return street;
	}

	public synchronized void setStreet(String street)
	{
		this.street = street;
	}

	/**
	 * Het huisnummer
	 */
	public synchronized String getHousenumber()
	{
		return housenumber;
	}

	public synchronized void setHousenumber(String housenumber)
	{
		this.housenumber = housenumber;
	}

	/**
	 * Eventueel de postfix van het huisnummer
	 */
	public synchronized String getHouseNumberPostfix()
	{
		return houseNumberPostfix;
	}

	public synchronized void setHouseNumberPostfix(String houseNumberPostfix)
	{
		this.houseNumberPostfix = houseNumberPostfix;
	}

	/**
	 * De postcode van de plaats
	 */
	public synchronized String getPostalCode()
	{
		return postalCode;
	}

	public synchronized void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	/**
	 * De gemeentenaam
	 */
	public synchronized String getCity()
	{
		return city;
	}

	public synchronized void setCity(String city)
	{
		this.city = city;
	}

	/**
	 * De mnemonic van het land
	 */
	public String getCountryMnemonic()
	{
		return countryMnemonic;
	}

	public void setCountryMnemonic(String countryMnemonic)
	{
		this.countryMnemonic = countryMnemonic;
	}

	/**
	 * Het land
	 */
	public synchronized String getCountry()
	{
		return country;
	}

	public synchronized void setCountry(String country)
	{
		this.country = country;
	}

	/**
	 * De omschrijving van het adres
	 */
	public synchronized String getDescription()
	{
		return description;
	}

	public synchronized void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Eventuele startpunt waarop het adres geldig is
	 */
	public synchronized Date getValidFrom()
	{
		return validFrom;
	}

	/**
	 * Stored through DateTime.ValueOf, the same conversion the copy constructor applies.
	 */
	public synchronized void setValidFrom(Date validFrom)
	{
		this.validFrom = DateTime.ValueOf(validFrom);
	}

	/**
	 * Eventuele einddatum waarna het adres niet meer geldig is (of null bij onbepaald)
	 */
	public synchronized Date getValidTo()
	{
		return validTo;
	}

	public synchronized void setValidTo(Date validTo)
	{
		this.validTo = DateTime.ValueOf(validTo);
	}

	/**
	 * Het gekoppelde coordinates-object
	 *
	 * @return null of de kaartcoördinaten
	 */
	public GeoCoordinates GetCoordinates()
	{
		return coordinates;
	}

	/**
	 * Keeps the given object itself, so changes made to it later show through in this address.
	 */
	public void SetCoordinates(GeoCoordinates coordinates)
	{
		this.coordinates = coordinates;
	}

	/**
	 * Orders by id only. A null id sorts before a non-null one, two null ids compare as equal, and
	 * a null argument sorts before this.
	 */
	@Override
	public int compareTo(Address another)
	{
		if (another == null)
			return 1;
		if (id == null && another.id != null)
			return -1;
		if (id != null && another.id == null)
			return 1;
		if (id == null)
			return 0;
		return id.compareTo(another.getID());
	}

	/**
	 * Only the ids are compared; all other fields are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Address)
			return id == null ? ((Address) obj).getID() == null : id.equals(((Address) obj).getID());
		return false;
	}

	/**
	 * Een weergave in CSV-formaat
	 */
	@Override
	public String ToCSVString()
	{
		CSVStringBuilder csv = new CSVStringBuilder();

		// Column order is id, type, street, house number, postfix, postal code, city, country,
		// description, validFrom, validTo, key flag and key description. The country mnemonic is
		// not written.
		csv.AppendColumn(getID());
		csv.AppendColumn(getTypeMnemonic());
		csv.AppendColumn(getStreet());
		csv.AppendColumn(getHousenumber());
		csv.AppendColumn(getHouseNumberPostfix());
		csv.AppendColumn(getPostalCode());
		csv.AppendColumn(getCity());
		csv.AppendColumn(getCountry());
		csv.AppendColumn(getDescription());
		csv.AppendColumn(DateTime.FormatDateTime(getValidFrom()));
		csv.AppendColumn(DateTime.FormatDateTime(getValidTo()));
		csv.AppendColumn(isKeyInformationNeeded());
		csv.AppendColumn(getKeyInformationDescription());

		return csv.toString();
	}

	/**
	 * Geef het eigenlijke huisnummer mee
	 */
	public String getFullHouseAddress()
	{
		// For example, "12" with postfix "b" gives "12-b". A null or blank postfix gives just
		// "12".
		return getHousenumber() + (StringUtils.IsNullOrWhiteSpace(getHouseNumberPostfix()) ?
			"" : "-" + getHouseNumberPostfix());
	}

	/**
	 * Postcode + City
	 */
	public String getPCAndCity()
	{
		// For example, "1000" with city "Brussel" gives "1000 Brussel". A null or blank city gives
		// only the postal code.
		return getPostalCode() + (StringUtils.IsNullOrWhiteSpace(getCity()) ? "" : " " + getCity());
	}

	/**
	 * Render de view van het adres
	 *
	 * @param context            de context die de generatie van de view vraagt
	 * @param showAlternative    True indien de afwijkende geldigheidsperiode getoond wordt
	 * @param effectiveDate      De referentiedatum (indien null, wordt vandaag gebruikt)
	 * @param positionInBindView Het rijnummer in de view
	 * @return De view met het adres
	 */
	public View getView(Context context, Boolean showAlternative, Date effectiveDate, int positionInBindView)
	{
		View v = LayoutInflater.from(context)
			.inflate(R.layout.addressitem, null);

		if (effectiveDate == null)
			effectiveDate = DateTime.Today();

		// Odd rows get the light blue background so that consecutive rows alternate. Even rows
		// keep the layout's own background.
		if (positionInBindView % 2 == 1)
			v.findViewById(R.id.itemBackground)
				.setBackgroundColor(ColorHelper.getColor(context, R.color.supportive_light_blue));

		// Adres
		TextView row1 = (TextView) v.findViewById(R.id.addressRow1);
		TextView row2 = (TextView) v.findViewById(R.id.addressRow2);

		row1.setText(String.format("%s %s", street, getFullHouseAddress()));
		row2.setText(getPCAndCity());

		// Alternative
		TextView alternative = (TextView) v.findViewById(R.id.addressAlternative);

		if (showAlternative)
		{
			alternative.setVisibility(View.VISIBLE);

			StringBuilder from = new StringBuilder();
			StringBuilder to = new StringBuilder();
			// The full date is shown as soon as any two of effectiveDate, validFrom and validTo
			// fall on different days. The year is shown as soon as any two differ in year.
			boolean fullDateDisplay = (!DateTime.isEqualDate(effectiveDate, validFrom)
				|| !DateTime.isEqualDate(effectiveDate, validTo)
				|| !DateTime.isEqualDate(validFrom, validTo));
			boolean fullYearDisplay = (!DateTime.isEqualYear(effectiveDate, validFrom)
				|| !DateTime.isEqualYear(effectiveDate, validTo)
				|| !DateTime.isEqualYear(validFrom, validTo));

			// Only when all three share both day and year does the range show just the times of
			// validFrom and validTo. Otherwise each bound shows its date and time, and its year
			// too when that differs from the year of effectiveDate.
			if (!fullDateDisplay && !fullYearDisplay)
				from.append(DateTime.FormatTime(validFrom));
			else
			{
				if (DateTime.isEqualYear(effectiveDate, validFrom))
					from.append(DateTime.FormatMessageDate(validFrom));
				else
				{
					from.append(DateTime.FormatMessageDate(validFrom))
						.append(" ")
						.append(DateTime.getYear(validFrom));
				}
				from.append(" ")
					.append(DateTime.FormatTime(validFrom));
			}

			if (!fullDateDisplay && !fullYearDisplay)
				to.append(DateTime.FormatTime(validTo));
			else
			{
				if (DateTime.isEqualYear(effectiveDate, validTo))
					to.append(DateTime.FormatMessageDate(validTo));
				else
				{
					to.append(DateTime.FormatMessageDate(validTo))
						.append(" ")
						.append(DateTime.getYear(validTo));
				}
				to.append(" ")
					.append(DateTime.FormatTime(validTo));
			}

			alternative.setText(String.format(
				context.getResources()
					.getString(R.string.alternative_valid),
				from.toString(),
				to.toString())
			);
		} else
			alternative.setVisibility(View.GONE);

		// De eventuele sleutelinformatie tonen
		if (!keyInformationNeeded && StringUtils.IsNullOrWhiteSpace(keyInformationDescription))
			v.findViewById(R.id.addressKeyInfoText)
				.setVisibility(View.GONE);
		else
		{
			v.findViewById(R.id.addressKeyInfoText)
				.setVisibility(View.VISIBLE);
			if (!StringUtils.IsNullOrWhiteSpace(keyInformationDescription))
				((TextView) v.findViewById(R.id.addressKeyInfoText))
					.setText(keyInformationDescription);
			else
				((TextView) v.findViewById(R.id.addressKeyInfoText))
					.setText("-");
		}

		return v;
	}

	@Override
	public JSONObject WriteToJSON() throws JSONException
	{
		return WriteToJSON(false);
	}

	@Override
	public JSONObject WriteToJSON(boolean fullObject) throws JSONException
	{
		JSONObject o = new JSONObject();

		JSONUtils.putInteger(o, "ID", id);
		o.put("TypeMnemonic", typeMnemonic);
		o.put("Street", street);
		o.put("HouseNumber", housenumber);
		JSONUtils.putString(o, "HouseNumberPostfix", houseNumberPostfix);
		o.put("PostalCode", postalCode);
		o.put("City", city);
		o.put("Country", country);
		o.put("CountryMnemonic", countryMnemonic);
		JSONUtils.putString(o, "Description", description);
		o.put("ValidFrom", DateTime.FormatDateTime(validFrom));
		JSONUtils.putString(o, "ValidTo", DateTime.FormatDateTime(validTo));
		o.put("KeyInformationNeeded", keyInformationNeeded);
		JSONUtils.putString(o, "KeyInformationDescription", keyInformationDescription);

		// Missing coordinates are written as JSON null, so the Coordinates key is always present.
		o.put("Coordinates", (coordinates != null) ? coordinates.WriteToJSON() : JSONObject.NULL);

		return o;
	}

	@Override
	public Address ReadFromJSON(JSONObject o) throws JSONException
	{
		return ReadFromJSON(o, false);
	}

	@Override
	public Address ReadFromJSON(JSONObject o, boolean fullObject) throws JSONException
	{
		// A null or empty object leaves this instance unchanged and returns it.
		if (JSONUtils.isNullOrEmpty(o))
			return this;

		id = JSONUtils.optInteger(o, "ID");
		// TypeMnemonic, Street, HouseNumber and KeyInformationNeeded are required: getString and
		// getBoolean throw JSONException when they are absent. The other text fields are optional.
		// Fields assigned before a failure keep their new values.
		typeMnemonic = o.getString("TypeMnemonic");
		street = o.getString("Street");
		housenumber = o.getString("HouseNumber");
		houseNumberPostfix = JSONUtils.optString(o, "HouseNumberPostfix");
		postalCode = JSONUtils.optString(o, "PostalCode");
		city = JSONUtils.optString(o, "City");
		country = JSONUtils.optString(o, "Country");
		countryMnemonic = JSONUtils.optString(o, "CountryMnemonic");
		description = JSONUtils.optString(o, "Description");
		keyInformationNeeded = o.getBoolean("KeyInformationNeeded");
		keyInformationDescription = JSONUtils.optString(o, "KeyInformationDescription");

		try
		{
			// ValidFrom must be present; a missing ValidTo leaves the address open-ended. A parse failure is rethrown as JSONException, so callers
			// handle a single exception type. validFrom may already be replaced when validTo
			// fails.
			validFrom = DateTime.ParseDateTime(o.getString("ValidFrom"));
			String validToText = JSONUtils.optString(o, "ValidTo");
			validTo = StringUtils.IsNullOrWhiteSpace(validToText) ? null : DateTime.ParseDateTime(validToText);
		} catch (ParseException e)
		{
			throw new JSONException(e.getMessage());
		}

		// When Coordinates is missing or is not an object, the coordinates held before stay in
		// place.
		JSONObject coordinates = o.optJSONObject("Coordinates");
		if (coordinates != null)
			this.coordinates = new GeoCoordinates().ReadFromJSON(coordinates);

		return this;
	}

	@Override
	public boolean IsValidAt(DateTime forDate)
	{
		// With no margins, the window is just forDate itself.
		return IsValidAt(forDate, 0, 0);
	}

	/**
	 * Is dit adres effectief voor deze periode bruikbaar ?
	 *
	 * @param forDate      Het dagpunt om naar te refereren (indien null, wordt vandaag gebruikt)
	 * @param daysBefore   Het aantal dagen voor de forDate-datum dat meetelt
	 * @param daysAfter    Het aantal dagen na de forDate-datum dat meetelt
	 * @return             False als het adres in deze periode niet geldig is
	 */
	@Override
	public boolean IsValidAt(DateTime forDate, int daysBefore, int daysAfter)
	{
		if (forDate == null)
			forDate = DateTime.Today();

		// Example: forDate 10 March with daysBefore 2 and daysAfter 3 gives a window from 8 to 13
		// March.
		DateTime startDate = forDate.AddDays(-daysBefore);
		DateTime endDate = forDate.AddDays(daysAfter);

		boolean validFromValid = DateTime.FallsBetween(validFrom, startDate, endDate);
		// A null validTo counts as open-ended: the address then counts from validFrom, widened by
		// daysBefore as with both bounds known, onward (from any date when validFrom is null too).
		boolean validToValid = (validTo == null
			? (validFrom == null || !endDate.before(DateTime.AddDays(validFrom, -daysBefore)))
			: DateTime.FallsBetween(validTo, startDate, endDate));
		boolean effectualFromValid = false;
		boolean effectualToValid = false;
		boolean todayValid = false;

		// With both bounds known, the validity period is widened by the same margins. The address
		// then also counts when either edge of the window falls inside it.
		if (validFrom != null && validTo != null)
		{
			DateTime lowerLimit = DateTime.AddDays(validFrom, -daysBefore);
			DateTime higherLimit = DateTime.AddDays(validTo, daysAfter);

			effectualFromValid = DateTime.FallsBetween(startDate, lowerLimit, higherLimit);
			effectualToValid = DateTime.FallsBetween(endDate, lowerLimit, higherLimit);
			// Only applies when forDate equals DateTime.Today().
			todayValid = forDate.equals(DateTime.Today()) && DateTime.FallsBetween(forDate, lowerLimit, higherLimit);
		}

		return (validFromValid || validToValid || effectualFromValid || effectualToValid || todayValid);
	}
}

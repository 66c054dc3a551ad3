/*
 * Holds one postal address attached to a recorded expense, together with an optional validity
 * window and coordinates, and moves it between objects, CSV rows and JSON. Equality, hashing and
 * ordering rest only on the nullable id. The internal ID and all address fields play no part in
 * them. ReadFromJSON fills the instance in place and returns it, so callers chain it on a fresh
 * object. WriteToJSON emits the same keys that ReadFromJSON reads back. Most accessors synchronize
 * on the instance, but the country and coordinate accessors do not.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordedExpenseAddress implements Serializable, Comparable<RecordedExpenseAddress>, ICSVStringer, IJSONTransformer<RecordedExpenseAddress>{

	private static final long serialVersionUID = 6365343064363519662L;
	
	/**
	 * Kept apart from id and never written to JSON or CSV. Only the copy constructor and its own
	 * accessors read or set it.
	 */
	private long internalRecordedExpenseAddressID;
	private Integer id;
	private String street;
	private String housenumber;
	private String houseNumberPostfix;
	private String postalCode;
	private String city;
	private Country countryInfo;
	private Date validFrom;
	private Date validTo;
	private GeoCoordinates coordinates;
	
	public RecordedExpenseAddress(){}
	
	/**
	 * A null source leaves every field at its default. Strings and the country are shared by
	 * reference. Dates are passed through DateTime.ValueOf, and coordinates through the
	 * GeoCoordinates copy constructor.
	 */
	public RecordedExpenseAddress(RecordedExpenseAddress recordedExpenseAddress)
	{
		if(recordedExpenseAddress != null)
		{
			this.internalRecordedExpenseAddressID = recordedExpenseAddress.internalRecordedExpenseAddressID;
			this.id = recordedExpenseAddress.id;
			this.street = recordedExpenseAddress.street;
			this.housenumber = recordedExpenseAddress.housenumber;
			this.houseNumberPostfix = recordedExpenseAddress.houseNumberPostfix;
			this.postalCode = recordedExpenseAddress.postalCode;
			this.city = recordedExpenseAddress.city;
			this.countryInfo = recordedExpenseAddress.countryInfo;
			this.validFrom = DateTime.ValueOf(recordedExpenseAddress.validFrom);
			this.validTo = DateTime.ValueOf(recordedExpenseAddress.validTo);
			this.coordinates = new GeoCoordinates(recordedExpenseAddress.coordinates);
		}
	}
	
	public synchronized Integer getID() {
		return id;
	}
	public synchronized void setID(Integer id) {
		this.id = id;
	}
	public synchronized long GetInternalRecordedExpenseAddressID() {
		return internalRecordedExpenseAddressID;
	}
	public synchronized void SetInternalRecordedExpenseAddressID(long interalID) {
		this.internalRecordedExpenseAddressID = interalID;
	}
	public synchronized  String getStreet() {
		return street;
	}
	public synchronized void setStreet(String street) {
		this.street = street;
	}
	public synchronized String getHousenumber() {
		return housenumber;
	}
	public synchronized void setHousenumber(String housenumber) {
		this.housenumber = housenumber;
	}
	public synchronized String getHouseNumberPostfix() {
		return houseNumberPostfix;
	}
	public synchronized void setHouseNumberPostfix(String houseNumberPostfix) {
		this.houseNumberPostfix = houseNumberPostfix;
	}
	public synchronized String getPostalCode() {
		return postalCode;
	}
	public synchronized void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	public synchronized String getCity() {
		return city;
	}
	public synchronized void setCity(String city) {
		this.city = city;
	}
	public Country getCountryInfo() {
		return countryInfo;
	}
	
	public void setCountryInfo(Country countryInfo)
	{
		this.countryInfo = countryInfo;
	}
	
	public synchronized Date getValidFrom()
	{
		return validFrom;
	}
	
	/**
	 * Routes the date through DateTime.ValueOf, the same conversion the copy constructor applies,
	 * so both paths store dates in the same way.
	 */
	public synchronized void setValidFrom(Date validFrom)
	{
		this.validFrom = DateTime.ValueOf(validFrom);
	}
	
	public synchronized Date getValidTo() {
		return validTo;
	}
	
	public synchronized void setValidTo(Date value)
	{
		validTo = DateTime.ValueOf(value);
	}
	
	public GeoCoordinates GetCoordinates()
	{
		return coordinates;
	}
	
	public void SetCoordinates(GeoCoordinates coordinates)
	{
		this.coordinates = coordinates;
	}
	
	/**
	 * Orders by id with nulls first. Two null ids compare as 0, and a null id sorts below any set
	 * id. Any instance sorts above a null argument. For example, ids 3 and 7 give a negative
	 * result, and null against 7 gives -1.
	 */
	@Override
	public int compareTo(RecordedExpenseAddress another) {
		if(another == null)
			return 1;
		Integer otherID = another.getID();
		if(this.id == null || otherID == null)
			return this.id == null ? (otherID == null ? 0 : -1) : 1;
		else
			return this.id.compareTo(otherID);
	}
	
	/**
	 * Two addresses are equal exactly when both ids are null or both ids are equal. Two unsaved
	 * addresses with null ids therefore count as equal whatever their street or city. This matches
	 * hashCode, which maps a null id to 0.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == null || !(o instanceof RecordedExpenseAddress))
			return false;
		else
		{
			Integer otherID = ((RecordedExpenseAddress)o).getID();
			return this.id == null ? otherID == null : this.id.equals(otherID);
		}
	}

	@Override
	public int hashCode()
	{
		return id != null ? id.hashCode() : 0;
	}

	/**
	 * The column order is fixed: id, street, house number, postfix, postal code, city, country,
	 * formatted valid-from, formatted valid-to, then countryInfo a second time. Anything that
	 * reads these rows depends on this order.
	 */
	@Override
	public String ToCSVString() {
		CSVStringBuilder csvBuilder = new CSVStringBuilder();
		csvBuilder.AppendColumn(this.getID());
		csvBuilder.AppendColumn(this.getStreet());
		csvBuilder.AppendColumn(this.getHousenumber());
		csvBuilder.AppendColumn(this.getHouseNumberPostfix());
		csvBuilder.AppendColumn(this.getPostalCode());
		csvBuilder.AppendColumn(this.getCity());
		csvBuilder.AppendColumn(this.getCountryInfo());
		csvBuilder.AppendColumn(DateTime.FormatDateTime(this.getValidFrom()));
		csvBuilder.AppendColumn(DateTime.FormatDateTime(this.getValidTo()));
		csvBuilder.AppendColumn(countryInfo);
		return csvBuilder.toString();
	}

	@Override
	public JSONObject WriteToJSON() throws JSONException {
		return WriteToJSON(false);
	}

	/**
	 * forUpdate is accepted but does not change the output. Id, postfix and ValidTo are written
	 * through JSONUtils helpers, while street, house number, postal code, city and ValidFrom are
	 * put directly. When coordinates are unset they become JSONObject.NULL, so the Coordinates key
	 * is always present.
	 */
	@Override
	public JSONObject WriteToJSON(boolean forUpdate) throws JSONException {
		JSONObject result = new JSONObject();
		
			JSONUtils.putInteger(result, "ID", id);
			
			result.put("Street", street);
			result.put("HouseNumber", housenumber);
			
			JSONUtils.putString(result, "HouseNumberPostfix", houseNumberPostfix);
			
			result.put("PostalCode", postalCode);
			result.put("City", city);
			result.put("CountryInfo", countryInfo.WriteToJSON());
			result.put("ValidFrom", DateTime.FormatDateTime(validFrom));
			
			JSONUtils.putString(result, "ValidTo", DateTime.FormatDateTime(validTo));
			
			result.put("Coordinates", coordinates != null ? coordinates.WriteToJSON() 
																	: JSONObject.NULL);
		
		return result;
	}

	@Override
	public RecordedExpenseAddress ReadFromJSON(JSONObject jsonObject) throws JSONException {
		return ReadFromJSON(jsonObject, false);
	}

	/**
	 * A null or empty object, as JSONUtils.isNullOrEmpty judges it, leaves the instance unchanged.
	 * Street, HouseNumber and ValidFrom are required, because getString throws JSONException when
	 * they are missing. A date ParseException is rethrown as a JSONException carrying its message,
	 * so callers handle one exception type. ValidTo and Coordinates are assigned only when
	 * present, so an instance that is read twice keeps its earlier values for them.
	 */
	@Override
	public RecordedExpenseAddress ReadFromJSON(JSONObject jsonObject, boolean forUpdate) throws JSONException {
		if(JSONUtils.isNullOrEmpty(jsonObject))
		{
			return this;
		}
		
		
		id = JSONUtils.optInteger(jsonObject, "ID");
		

		street = jsonObject.getString("Street");
		housenumber = jsonObject.getString("HouseNumber");
		

		houseNumberPostfix = JSONUtils.optString(jsonObject, "HouseNumberPostfix");
		postalCode = JSONUtils.optString(jsonObject, "PostalCode");
		city = JSONUtils.optString(jsonObject, "City");
		
		// optJSONObject yields null when CountryInfo is missing or is not an object, and that null
		// is handed to Country.ReadFromJSON.
		countryInfo = (new Country()).ReadFromJSON(jsonObject.optJSONObject("CountryInfo"));
		
		try
		{
			validFrom = DateTime.ParseDateTime(jsonObject.getString("ValidFrom"));
			if (!JSONUtils.isNull(jsonObject, "ValidTo"))
			{
				validTo = DateTime.ParseDateTime(jsonObject.getString("ValidTo"));
			}
		}
		catch (ParseException ex)
		{
			throw new JSONException(ex.getMessage());
		}
		
		JSONObject jsonCoordinates = jsonObject.optJSONObject("Coordinates");
		
		if(jsonCoordinates != null)
		{
			coordinates = (new GeoCoordinates()).ReadFromJSON(jsonCoordinates);
		}
		

		
		return this;
	}
}

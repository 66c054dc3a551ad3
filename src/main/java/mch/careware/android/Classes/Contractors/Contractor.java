/*
 * Models a contractor, either an organization or a provider, with an address, optional map
 * coordinates and lists of e-mails and phone numbers. Through IJSONTransformer, ReadFromJSON fills
 * this same instance and returns it, so a caller creates an empty Contractor and chains the read.
 * Only Id is required; every other key goes through the optional getters of JSONUtils. The e-mail
 * and phone lists are not read from JSON and change only through their setters.
 */
package mch.careware.android.Classes.Contractors;

import java.util.List;
import java.util.UUID;

import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Contractor implements IJSONTransformer<Contractor> {

	private UUID id;
	private String code;
	private String name;
	/**
	 * Null when the JSON Type code is neither 0 nor 1.
	 */
	private ContractorType type;
	
	private String street;
	private String houseNumber;
	private String houseNumberPostfix;
	private String postalCode;
	private String city;
	private String countryCode;
	/**
	 * Assigned only when both Latitude and Longitude are present.
	 */
	private GeoCoordinates coordinates;
	
	
	private List<ContractorEmail> emails;
	private List<ContractorPhoneNumber> phoneNumbers;

	
	public UUID getId() {
		return id;
	}
	public void setId(UUID id) {
		this.id = id;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ContractorType getType() {
		return type;
	}
	public void setType(ContractorType type) {
		this.type = type;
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
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public GeoCoordinates getCoordinates() {
		return coordinates;
	}
	public void setCoordinates(GeoCoordinates coordinates) {
		this.coordinates = coordinates;
	}
	
	@Override
	public Contractor ReadFromJSON(JSONObject json) throws JSONException {

		return ReadFromJSON(json, false);
	}
	
	@Override
	public Contractor ReadFromJSON(JSONObject json, boolean shallow) throws JSONException {

		// When JSONUtils.isNullOrEmpty reports true, the instance comes back untouched, so its
		// fields keep whatever they held before (null on a fresh object).
		if (JSONUtils.isNullOrEmpty(json)) {
			return this ;
		}
		
		// Id is read with getString and parsed by UUID.fromString, which throws
		// IllegalArgumentException for text not in UUID form; nothing here catches it, and the
		// exception leaves the instance unchanged because Id is read first.
		this.setId(UUID.fromString(JSONUtils.getString(json, "Id")));
		this.setCode(JSONUtils.optString(json, "Code"));
		this.setName(JSONUtils.optString(json, "Name"));
		// A missing Type becomes 0, which fromInteger maps to Organization; a code of 1 gives
		// Provider and any other code gives null.
		this.setType(ContractorType.fromInteger(JSONUtils.optInteger(json, "Type", 0)));
		this.setStreet(JSONUtils.optString(json, "Street"));
		this.setHouseNumber(JSONUtils.optString(json, "HouseNumber"));
		this.setHouseNumberPostfix(JSONUtils.optString(json, "HouseNumberPostfix"));
		this.setPostalCode(JSONUtils.optString(json, "PostalCode"));
		this.setCity(JSONUtils.optString(json, "City"));
		this.setCountryCode(JSONUtils.optString(json, "CountryCode"));
		this.setStreet(JSONUtils.optString(json, "Street"));
		
		// Both values must be non-null; with only one present, the coordinates from an earlier
		// read or setter stay in place. Each value is fetched again for its setter.
		if (JSONUtils.optDouble(json, "Latitude")!=null && JSONUtils.optDouble(json, "Longitude")!=null)
		{
			GeoCoordinates coordinates = new GeoCoordinates();
			coordinates.SetLatitude(JSONUtils.optDouble(json, "Latitude"));
			coordinates.SetLongitude(JSONUtils.optDouble(json, "Longitude"));				
			this.setCoordinates(coordinates);
		}

		return this;
	}
	public List<ContractorEmail> getEmails() {
		return emails;
	}
	public void setEmails(List<ContractorEmail> emails) {
		this.emails = emails;
	}
	public List<ContractorPhoneNumber> getPhoneNumbers() {
		return phoneNumbers;
	}
	public void setPhoneNumbers(List<ContractorPhoneNumber> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	@Override
	public JSONObject WriteToJSON() throws JSONException {
		return null;
	}
	@Override
	public JSONObject WriteToJSON(boolean shallow) throws JSONException {
		return null;
	}
	
	
}

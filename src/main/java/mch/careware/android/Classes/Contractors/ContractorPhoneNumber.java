/*
 * Models one phone number of a contractor and fills itself in place from JSON, mirroring the
 * e-mail model: Id and ContractorId must parse as UUIDs, while Number, Sequence, PhoneNumberType
 * and IsDefault fall back to defaults. ReadFromJSON returns the same instance for chaining.
 */
package mch.careware.android.Classes.Contractors;

import HelpLine.Application.ReadModel.Shared.PhoneNumberType;

import java.util.UUID;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractorPhoneNumber implements IJSONTransformer<ContractorPhoneNumber> {

	private UUID id;
	private String number;
	private PhoneNumberType phoneNumberType;
	private boolean isDefault;
	/**
	 * 99999 unless the JSON supplies Sequence.
	 */
	private int sequence;
	private UUID contractorId;

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public PhoneNumberType getPhoneNumberType() {
		return phoneNumberType;
	}

	public void setPhoneNumberType(PhoneNumberType phoneNumberType) {
		this.phoneNumberType = phoneNumberType;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public UUID getContractorId() {
		return contractorId;
	}

	public void setContractorId(UUID contractorId) {
		this.contractorId = contractorId;
	}

	@Override
	public ContractorPhoneNumber ReadFromJSON(JSONObject json)
			throws JSONException {

		return ReadFromJSON(json, false);
	}

	@Override
	public ContractorPhoneNumber ReadFromJSON(JSONObject json, boolean shallow)
			throws JSONException {

		// When isNullOrEmpty is true, no field changes and this is returned.
		if (JSONUtils.isNullOrEmpty(json)) {
			return this;
		}
		// Throws IllegalArgumentException when Id is not in UUID form.
		this.setId(UUID.fromString(JSONUtils.getString(json, "Id")));
		this.setNumber(JSONUtils.optString(json, "Number"));
		// A missing Sequence becomes 99999; a missing PhoneNumberType is handed to fromInteger as
		// -1.
		this.setSequence(JSONUtils.optInt(json, "Sequence", 99999));
		this.setPhoneNumberType(PhoneNumberType.fromInteger(JSONUtils.optInteger(json, "PhoneNumberType", -1)));
		// Presence is tested with optString, but the flag itself comes from getBoolean, which
		// takes a boolean or "true"/"false" text; an absent key means false.
		if (JSONUtils.optString(json, "IsDefault")!=null)
		{
			this.setDefault(json.getBoolean("IsDefault"));
		}
		else
		{
			this.setDefault(false);
		}
		// Parsed after the other fields, so a bad ContractorId throws with the earlier values
		// already written.
		this.setContractorId(UUID.fromString(JSONUtils.getString(json, "ContractorId")));
		return this;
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

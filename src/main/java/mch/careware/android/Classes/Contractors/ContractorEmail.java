/*
 * Models one e-mail address of a contractor and fills itself in place from JSON through
 * IJSONTransformer. Id and ContractorId are required UUID keys; Address, Sequence, EmailType and
 * IsDefault fall back to defaults.
 */
package mch.careware.android.Classes.Contractors;

import HelpLine.Application.ReadModel.Shared.EmailType;

import java.util.UUID;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractorEmail implements IJSONTransformer<ContractorEmail> {

	private UUID id;
	private String address;
	private EmailType emailType;
	private boolean isDefault;
	/**
	 * 99999 when the JSON has no Sequence.
	 */
	private int sequence;
	private UUID contractorId;
	
	public UUID getId() {
		return id;
	}
	public void setId(UUID id) {
		this.id = id;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public EmailType getEmailType() {
		return emailType;
	}
	public void setEmailType(EmailType emailType) {
		this.emailType = emailType;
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
	public ContractorEmail ReadFromJSON(JSONObject json) throws JSONException {
		return ReadFromJSON(json, false);
	}
		
	@Override
	public ContractorEmail ReadFromJSON(JSONObject json, boolean shallow)
			throws JSONException {
	
		// A null or empty object returns this instance unchanged.
		if (JSONUtils.isNullOrEmpty(json)) {
			return this ;
		}
		
		this.setId(UUID.fromString(JSONUtils.getString(json, "Id")));
		this.setAddress(JSONUtils.optString(json, "Address"));
		// A missing Sequence becomes 99999.
		this.setSequence(JSONUtils.optInt(json, "Sequence", 99999));
		// A missing EmailType is passed to EmailType.fromInteger as -1.
		this.setEmailType(EmailType.fromInteger(JSONUtils.optInteger(json, "EmailType", -1)));
		
		// optString serves only as a presence test; getBoolean then reads the value, accepting a
		// boolean or the text "true" or "false" and throwing on anything else.
		if (JSONUtils.optString(json, "IsDefault")!=null)
		{
			this.setDefault(json.getBoolean("IsDefault"));
		}
		else
		{
			this.setDefault(false);
		}
		// ContractorId is read last, so if it is not a valid UUID the exception comes after the
		// earlier fields are already set on this instance.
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

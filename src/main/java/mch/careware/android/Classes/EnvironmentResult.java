/*
 * Holds the connection settings of one environment read from a JSON object, including optional
 * identity server settings. ReadFromJSON fills the base fields first, then the identity fields
 * only when UseIdentity is true, and the client credentials and version only when the JSON carries
 * them. The remaining methods are plain accessors.
 */
package mch.careware.android.Classes;

import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvironmentResult {

	private long environmentID;
	private String customerName;
	private String locationName;
	private String locationUri;
	private boolean useIdentity;
	private String identityUrl;
	private String identityHomeRealm;
	private String identityRealm;
	private String identityApplicationKey;
	private String identityClientId;
	private String identityClientSecret;
	/**
	 * Boxed so it stays null when the JSON has no usable IdentityVersion.
	 */
	private Integer identityVersion;
	
	/**
	 * Returns null when JSONUtils.isNull reports the input as null; otherwise it returns a result
	 * even after a parse error.
	 */
	public static EnvironmentResult ReadFromJSON(JSONObject jsonEnvironment) {
		if (!JSONUtils.isNull(jsonEnvironment)) {
			
			EnvironmentResult result = new EnvironmentResult();
				
			try {
				// The int ID is widened to long.
				result.setEnvironmentID(jsonEnvironment.getInt("ID"));
				
				result.setCustomerName(jsonEnvironment.getString("CustomerName"));
				result.setLocationName(jsonEnvironment.getString("EnvironmentName"));
				result.setLocationUri(jsonEnvironment.getString("EnvironmentUri"));
				
				// Without a UseIdentity key, useIdentity keeps its default of false and the
				// identity block is skipped.
				if (jsonEnvironment.has("UseIdentity")) {
					result.setUseIdentity(jsonEnvironment.optBoolean("UseIdentity"));
				}
				
				if (result.getUseIdentity()) {
					
					// These four keys are required once identity is on; a missing one throws and
					// leaves the later identity fields null.
					result.setIdentityUrl(jsonEnvironment.getString("IdentityServerUri"));
					result.setIdentityHomeRealm(jsonEnvironment.getString("IdentityHomeRealm"));
					result.setIdentityRealm(jsonEnvironment.getString("IdentityRealm"));
					result.setIdentityApplicationKey(jsonEnvironment.getString("IdentityApplicationKey"));
									
					// Client secret and version are read only alongside IdentityClientId, so a
					// secret without a client id is ignored.
					if (jsonEnvironment.has("IdentityClientId")) {
						result.setIdentityClientId(JSONUtils.optString(jsonEnvironment, "IdentityClientId"));
						result.setIdentityClientSecret(JSONUtils.optString(jsonEnvironment, "IdentityClientSecret"));
						
						// JSONObject.isNull is true for a missing key as well as an explicit null,
						// so the version is read only when a value is present.
						if (!jsonEnvironment.isNull("IdentityVersion")) {
							result.setIdentityVersion(JSONUtils.optInteger(jsonEnvironment, "IdentityVersion"));
						}
						
					}
					
				}
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// Errors are only printed; the partly filled result is still returned below.
				e.printStackTrace();
			}
			
			return result;
		} 		
		
		
		return null;
	}
	
	public long getEnvironmentID() {
		return environmentID;
	}
	public void setEnvironmentID(long environmentID) {
		this.environmentID = environmentID;
	}
	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public String getLocationName() {
		return locationName;
	}
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
	public String getLocationUri() {
		return locationUri;
	}
	public void setLocationUri(String locationUri) {
		this.locationUri = locationUri;
	}
	public boolean getUseIdentity() {
		return useIdentity;
	}
	public void setUseIdentity(boolean useIdentity) {
		this.useIdentity = useIdentity;
	}
	public String getIdentityUrl() {
		return identityUrl;
	}
	public void setIdentityUrl(String identityUrl) {
		this.identityUrl = identityUrl;
	}
	public String getIdentityHomeRealm() {
		return identityHomeRealm;
	}
	public void setIdentityHomeRealm(String identityHomeRealm) {
		this.identityHomeRealm = identityHomeRealm;
	}
	public String getIdentityRealm() {
		return identityRealm;
	}
	public void setIdentityRealm(String identityRealm) {
		this.identityRealm = identityRealm;
	}
	public String getIdentityApplicationKey() {
		return identityApplicationKey;
	}
	public void setIdentityApplicationKey(String identityApplicationKey) {
		this.identityApplicationKey = identityApplicationKey;
	}
	public String getIdentityClientId() {
		return identityClientId;
	}
	public void setIdentityClientId(String identityClientId) {
		this.identityClientId = identityClientId;
	}

	public String getIdentityClientSecret() {
		return identityClientSecret;
	}

	public void setIdentityClientSecret(String identityClientSecret) {
		this.identityClientSecret = identityClientSecret;
	}

	public Integer getIdentityVersion() {
		return identityVersion;
	}

	public void setIdentityVersion(Integer identityVersion) {
		this.identityVersion = identityVersion;
	}

}

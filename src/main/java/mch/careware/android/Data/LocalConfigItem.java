/*
 * Holds one configuration option and its value for a user, fixed at construction with no setters,
 * and rejects null for any of the three strings.
 */
package mch.careware.android.Data;

public final class LocalConfigItem {

	private String userID;
	private String configOption;
	private String configValue;
	
	public LocalConfigItem(String aUserID, String aConfigOption, String aConfigValue) {
		// Only null is rejected here, so empty strings are accepted.
		if(aUserID == null || aConfigOption == null || aConfigValue == null)
			throw new NullPointerException("None of the arguments can be null");
		
		userID = aUserID;
		configOption = aConfigOption;
		configValue = aConfigValue;
	}
	
	public String GetUserID() {
		return this.userID;
	}
	
	public String GetConfigOption() {
		return this.configOption;
	}
	
	public String GetConfigValue() {
		return this.configValue;
	}
	
	
}

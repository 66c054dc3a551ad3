/*
 * Represents a login account: identity, language, password policy flags and, optionally, the
 * linked Employee. It is exchanged with JSON through the IJSONTransformer methods and flattened to
 * CSV. ReadFromJSON fills the fields in place and returns the same instance; the boolean overloads
 * decide whether the nested employee is read or written, and the single-argument forms leave it
 * out. HasExpired combines the policy flags with passwordValidTo to decide whether the password
 * must change. CreateUserHash produces separate digests for the user, employee, addresses and
 * contracts.
 */
package mch.careware.android.Classes;

import java.util.Date;
import java.util.HashMap;

import mch.careware.android.Adapter.EmployeeAdapter;
import mch.careware.android.Utils.Base64Hasher;
import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;
import mch.careware.android.WCF.wcfUser;

import org.json.JSONException;
import org.json.JSONObject;

public final class User implements IJSONTransformer<User>, Comparable<User>,
		ICSVStringer {

	private wcfUser loginCredentials;
	private Employee employeeInformation;

	private int userID;
	private String login;
	private String language;
	private String claimIdentifier;

	/**
	 * May be null, since ReadFromJSON passes null as the fallback to DateTime.TryParseDateTime.
	 */
	private Date passwordValidTo;
	private boolean loginIsDefaultPassword;
	private boolean disableForceChangeDefault;
	private boolean disableExpiration;
	private boolean offlineAvailable;

	public int getID() {
		return userID;
	}

	public void setID(int value) {
		this.userID = value;
	}

	public String getLogin() {
		return login;
	}

	public synchronized void setLogin(String value) {
		this.login = value;
	}

	public String getLanguage() {
		return language;
	}

	public synchronized void setLanguage(String value) {
		this.language = value;
	}

	public Date getPasswordValidTo() {
		return passwordValidTo;
	}

	public synchronized void setPasswordValidTo(Date value) {
		this.passwordValidTo = value;
	}

	public boolean getDisableForceChangeDefault() {
		return disableForceChangeDefault;
	}

	public synchronized void setDisableForceChangeDefault(boolean value) {
		this.disableForceChangeDefault = value;
	}

	public boolean getDisableExpiration() {
		return disableExpiration;
	}

	public synchronized void setDisableExpiration(boolean value) {
		this.disableExpiration = value;
	}

	public boolean isDefaultPassword() {
		return loginIsDefaultPassword;
	}

	public synchronized void setIsDefaultPassword(boolean value) {
		this.loginIsDefaultPassword = value;
	}

	public synchronized Employee getEmployeeInformation() {
		return employeeInformation;
	}

	public synchronized void setEmployeeInformation(Employee value) {
		this.employeeInformation = value;
	}

	public void SetOfflineAvailable(boolean value) {
		this.offlineAvailable = value;
	}

	public boolean IsOfflineAvailable() {
		return offlineAvailable;
	}

	/**
	 * True when the password is still the default and forced change is not disabled. It is also
	 * true when expiry is enabled, passwordValidTo is not excluded by DateTime.IsNullOrMax, and
	 * that date is before now. Example: a default password with disableForceChangeDefault false
	 * counts as expired whatever the date. A non-default password valid until yesterday counts as
	 * expired only if disableExpiration is false.
	 */
	public boolean HasExpired() {
		DateTime now = DateTime.CurrentDate();
		return (!disableForceChangeDefault && isDefaultPassword())
				|| (!disableExpiration
						&& !DateTime.IsNullOrMax(passwordValidTo) && passwordValidTo
							.before(now));
	}

	public synchronized wcfUser getLoginCredentials() {
		return loginCredentials;
	}

	public synchronized void setLoginCredentials(wcfUser value) {
		this.loginCredentials = value;
	}

	@Override
	public String ToCSVString() {
		// Columns follow the same order as the JSON keys. Employee information, credentials, claim
		// identifier and the offline flag are not included.
		CSVStringBuilder csv = new CSVStringBuilder();

		csv.AppendColumn(this.userID);
		csv.AppendColumn(this.login);
		csv.AppendColumn(this.language);
		csv.AppendColumn(DateTime.FormatDateTime(this.passwordValidTo));
		csv.AppendColumn(this.disableForceChangeDefault);
		csv.AppendColumn(this.disableExpiration);
		csv.AppendColumn(this.loginIsDefaultPassword);

		return csv.toString();
	}

	@Override
	public JSONObject WriteToJSON() {
		return this.WriteToJSON(false);
	}

	@Override
	public User ReadFromJSON(JSONObject json) {
		return this.ReadFromJSON(json, false);
	}

	@Override
	public int compareTo(User u) {
		// Orders by login using case-sensitive String comparison; both logins must be non-null.
		return this.getLogin().compareTo(u.getLogin());
	}

	@Override
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (disableExpiration != other.disableExpiration)
			return false;
		if (disableForceChangeDefault != other.disableForceChangeDefault)
			return false;
		if (employeeInformation == null) {
			if (other.employeeInformation != null)
				return false;
		} else if (!employeeInformation.equals(other.employeeInformation))
			return false;
		if (language == null) {
			if (other.language != null)
				return false;
		} else if (!language.equals(other.language))
			return false;
		if (login == null) {
			if (other.login != null)
				return false;
		} else if (!login.equals(other.login))
			return false;
		if (loginIsDefaultPassword != other.loginIsDefaultPassword)
			return false;
		if (passwordValidTo == null) {
			if (other.passwordValidTo != null)
				return false;
		} else if (!passwordValidTo.equals(other.passwordValidTo))
			return false;
		return true;
	}


	@Override
	public JSONObject WriteToJSON(boolean includeEmployeeInformation) {
		JSONObject result = new JSONObject();

		try {
			result.put("ID", this.getID());
			result.put("Login", this.getLogin());
			result.put("Language", this.getLanguage());
			result.put("PasswordValidTo", DateTime.FormatDateTime(this
					.getPasswordValidTo()));
			result.put("DisableForceChangeDefault",
					this.getDisableForceChangeDefault());
			result.put("DisableExpiration", this.getDisableExpiration());
			result.put("IsDefaultPassword", this.isDefaultPassword());
			result.put(
					"EmployeeInformation",
					includeEmployeeInformation && this.employeeInformation != null ? this.employeeInformation
							.WriteToJSON() : JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public synchronized User ReadFromJSON(JSONObject json,
			boolean includeEmployeeInformation) {
		if (!JSONUtils.isNull(json)) {
			long start = new Date().getTime();

			try {
				this.userID = json.getInt("ID");
				this.login = json.getString("Login");
				this.language = JSONUtils.optString(json, "Language");
				this.passwordValidTo = DateTime.TryParseDateTime(
						JSONUtils.optString(json, "PasswordValidTo"), null);
				this.disableForceChangeDefault = json
						.getBoolean("DisableForceChangeDefault");
				this.disableExpiration = json.getBoolean("DisableExpiration");
				this.loginIsDefaultPassword = json.getBoolean("IsDefaultPassword");

				// With the flag set, a missing EmployeeInformation object raises JSONException,
				// which the catch below handles after the scalar fields are already set.
				if (includeEmployeeInformation)
					this.employeeInformation = new Employee().ReadFromJSON(
							json.getJSONObject("EmployeeInformation"), true);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	/**
	 * A User digest is requested even when user is null. An Employee digest is added for any
	 * non-null user. Addresses, looked up through EmployeeAdapter by the employee's ID, and
	 * Contracts are added only when employee information exists.
	 */
	public static HashMap<String, String> CreateUserHash(User user) {
		HashMap<String, String> hashList = new HashMap<String, String>(3);

		Base64Hasher.AddMD5Base64HashTo(hashList, "User", Base64Hasher
				.CreateMD5Base64HashFrom(user));
		if (user != null) {
			Base64Hasher.AddMD5Base64HashTo(hashList, "Employee", Base64Hasher
					.CreateMD5Base64HashFrom(user.getEmployeeInformation()));
			if (user.getEmployeeInformation() != null) {
				Base64Hasher.AddMD5Base64HashTo(hashList, "Addresses",
						Base64Hasher.CreateMD5Base64HashFrom(EmployeeAdapter
								.GetEmployeeAddresses(user
										.getEmployeeInformation().getID())));
				Base64Hasher.AddMD5Base64HashTo(hashList, "Contracts",
						Base64Hasher.CreateMD5Base64HashFrom(user
								.getEmployeeInformation().getContracts()));
			}
		}

		return hashList;
	}

	public String getClaimIdentifier() {
		return claimIdentifier;
	}

	public void setClaimIdentifier(String claimIdentifier) {
		this.claimIdentifier = claimIdentifier;
	}

}

/*
 * Contract for a service user that provides its credentials in two forms and accepts claims and a
 * hashed or plain password.
 */
package mch.careware.android.WCF;

import org.apache.http.auth.UsernamePasswordCredentials;

public interface ISmartServiceUser {
	String getBasic64AuthenticationCredentials();
	UsernamePasswordCredentials getUsernamePasswordCredentials();
	void setClaims(String[] claims);
	void setHashedPassword(String hashedPassword);
	void setPassword(String value);
}

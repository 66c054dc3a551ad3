/*
 * Holds a set of identity fields (name identifier, identity provider, role, given name, name,
 * surname, expiry time and an optional provider URL), built only through the static ReadFromJSON.
 * Six string keys and Expiration are required, and any failure while reading them, including an
 * unparseable date, ends the read with a JSONException instead of a partly filled claim.
 */
package mch.careware.android.Classes.Claims;

import java.util.Date;

import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpLineClaim {

	private String nameIdentifier;
	private String identityProvider;
	private String role;
	private String givenName;
	private String name;
	private String surName;
	/**
	 * Set from the Expiration string through DateTime.ParseDateTime.
	 */
	private Date expiration;
	/**
	 * Stays null unless the JSON carries an IdentityProviderURL key.
	 */
	private String identityProviderURI;
	
	public String getNameIdentifier() {
		return nameIdentifier;
	}
	public void setNameIdentifier(String nameIdentifier) {
		this.nameIdentifier = nameIdentifier;
	}
	public String getIdentityProvider() {
		return identityProvider;
	}
	public void setIdentityProvider(String identityProvider) {
		this.identityProvider = identityProvider;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getGivenName() {
		return givenName;
	}
	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurName() {
		return surName;
	}
	public void setSurName(String surName) {
		this.surName = surName;
	}
	public Date getExpiration() {
		return expiration;
	}
	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}
	
	
	/**
	 * Delegates to the two-argument form with shallow set to false.
	 */
	public static HelpLineClaim ReadFromJSON(JSONObject json) throws JSONException
	{
		return ReadFromJSON(json, false);
	}
	
	/**
	 * Builds a new claim on every call. getString throws when a key is absent, so each required
	 * key must be present for a claim to be returned.
	 */
	public static HelpLineClaim ReadFromJSON(JSONObject json, boolean shallow) throws JSONException {
		try {
	
			HelpLineClaim claim = new HelpLineClaim();
	
			claim.setNameIdentifier(json.getString("NameIdentifier"));
			claim.setIdentityProvider(json.getString("IdentityProvider"));
			claim.setRole(json.getString("Role"));
			claim.setGivenName(json.getString("GivenName"));
			claim.setName(json.getString("Name"));
			claim.setSurName(json.getString("SurName"));
			
			claim.setExpiration(DateTime.ParseDateTime(json.getString("Expiration")));
			
			// The only optional key; it is spelled URL in JSON while the property is named URI.
			if (json.has("IdentityProviderURL"))
			{
				claim.setIdentityProviderURI(json.getString("IdentityProviderURL"));
			}
			
			return claim;
		} catch (Exception e) {
			throw new JSONException(e.getMessage());			
		}
	}
	
	public String getIdentityProviderURI() {
		return identityProviderURI;
	}
	public void setIdentityProviderURI(String identityProviderURI) {
		this.identityProviderURI = identityProviderURI;
	}
}

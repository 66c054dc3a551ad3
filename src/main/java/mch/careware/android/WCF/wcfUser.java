/*
 * Holds login data for service calls: either a username with a SHA1-hashed password, or a claim
 * string. getBasic64AuthenticationCredentials prefers the username pair, encoding "user:hash" as
 * Base64 without line breaks. It falls back to the raw claim, and otherwise returns an empty
 * string.
 */
package mch.careware.android.WCF;

import android.util.Base64;

import mch.careware.android.Utils.AeSimpleSHA1;
import mch.careware.android.Utils.StringUtils;

import org.apache.http.auth.UsernamePasswordCredentials;

public class wcfUser
	implements ISmartServiceUser
{
	UsernamePasswordCredentials creds = null;
	private String passWordHash = "";
	
	private String claim=null;

	public wcfUser(String userName, char[] password)
	{
		// Only the hash is kept, and it becomes the password inside the credentials.
		passWordHash = AeSimpleSHA1.SHA1(new String(password));
		creds = new UsernamePasswordCredentials(userName, passWordHash);
	}
	
	public wcfUser(String _claim)
	{
		claim=_claim;
	}
	
	public UsernamePasswordCredentials getUsernamePasswordCredentials()
	{
		return creds;
	}

	public void setHashedPassword(String hashedPassword)
	{
		passWordHash = hashedPassword;
		// Needs creds to exist, as the username constructor provides. For a claim-only user creds
		// is null.
		creds = new UsernamePasswordCredentials(creds.getUserName(), passWordHash);
	}

	public void setPassword(String password)
	{
		setHashedPassword(AeSimpleSHA1.SHA1(password));
	}

	public String getBasic64AuthenticationCredentials()
	{
		String ret="";
		
		if(creds != null)
		{
			String basicst = creds.getUserName() + ":" + creds.getPassword();				
			ret = Base64.encodeToString(basicst.getBytes(), Base64.NO_WRAP);			
		}
		else if(!StringUtils.IsNullOrWhiteSpace(claim))
		{
			return claim;
		}

		return ret;
	}

	/**
	 * @return the passWordHash
	 */
	public String getPassWordHash()
	{
		return passWordHash;
	}
	
	public void setClaims(String[] claims) {

		claim ="";
		// Joins with semicolons and puts no separator before the first entry. For example,
		// {"a","b"} gives "a;b", and an empty array gives an empty claim.
		for(String s:claims) {
			
			if(!StringUtils.IsNullOrWhiteSpace(claim)) claim=claim+";";
			
			claim=claim+s;	
		}
		
	}

}

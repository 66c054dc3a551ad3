/*
 * An Apache HttpClient AuthScheme named "hIP" that produces no Authorization header of its own. It
 * marks itself complete the first time authenticate is called and reports its realm from
 * ActiveTokenProvider. Challenges are ignored and no parameters are exposed.
 */
package mch.careware.android.WCF;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;

//-------------------------------------------------------------------------------------------------
public class hIPBearerAuthScheme implements AuthScheme
{

	private boolean _isComplete = false;

	//-------------------------------------------------------------------------------------------------
	@Override
	public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException
	{
		// The instance is marked complete even though no header is returned. Nothing resets the
		// flag, so it stays complete for the instance's lifetime.
		_isComplete = true;

		return null;
	}

	//-------------------------------------------------------------------------------------------------
	@Override
	public String getRealm()
	{
		// The realm is read from ActiveTokenProvider on every call rather than stored here.
		return ActiveTokenProvider.IdentityProviderHomeRealm;
	}

	//-------------------------------------------------------------------------------------------------
	@Override
	public boolean isComplete()
	{
		return _isComplete;
	}

	//-------------------------------------------------------------------------------------------------
	@Override
	public String getParameter(String name)
	{
		
		return null;
	}

	//-------------------------------------------------------------------------------------------------
	@Override
	public String getSchemeName()
	{
		return "hIP";
	}

	//-------------------------------------------------------------------------------------------------
	@Override
	public boolean isConnectionBased() 
	{
		 // Returning true declares authorization per connection rather than per request, as the
		 // AuthScheme contract defines this flag.
		 return true; 
	}

	//-------------------------------------------------------------------------------------------------
	@Override
	public void processChallenge(Header header) throws MalformedChallengeException 
	{
				
	}

}

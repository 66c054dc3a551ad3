/*
 * Chooses the request headers for service calls. In Web API mode it uses the OAuth2 provider's
 * headers. Otherwise it uses the active token provider's headers plus an Authorization entry.
 */
package mch.careware.android.WCF;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Utils.ReferenceUtils;

import org.apache.http.message.BasicNameValuePair;

public class TokenProvider 
{
	public static List<BasicNameValuePair> GetHeaders()
	{
		if (ReferenceUtils.IsWebApi())
		{
			return OAuth2TokenProvider.GetHeaders(); 
		}
		else 
		{
			List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
			headers = ActiveTokenProvider.GetHeaders();
			// Appends directly to the list ActiveTokenProvider returned, so that list must accept
			// additions.
			headers.add(new BasicNameValuePair("Authorization", "Bearer"));
			return headers;
		}
		
	}
	
	
	public static boolean TokenReceived = false;
	
}

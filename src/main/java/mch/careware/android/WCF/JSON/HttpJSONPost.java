/*
 * A POST request that stamps the same User-Agent and Accept headers on every instance, whichever
 * constructor builds it.
 */
package mch.careware.android.WCF.JSON;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

//--------------------------------------------------------------------------------------------------
public class HttpJSONPost
	extends HttpPost
{
	//-------------------------------------------------------------------------------------------------
	public HttpJSONPost() { SetDefaultHeaders(); }
	public HttpJSONPost(String uri) { super(uri); SetDefaultHeaders(); }
	public HttpJSONPost(URI uri) { super(uri); SetDefaultHeaders(); }

	//-------------------------------------------------------------------------------------------------
	private void SetDefaultHeaders()
	{
		setHeader("User-Agent", "android");
		// setHeader replaces any existing header of the same name, so each name appears only once.
		setHeader("Accept", "application/json");
	}
}

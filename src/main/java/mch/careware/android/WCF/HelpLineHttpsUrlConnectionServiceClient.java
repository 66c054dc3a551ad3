/*
 * Holds a helper that opens an HTTPS connection for a URI with the given method, a JSON content
 * type and input and output flags. It returns null when the URI is malformed or opening fails.
 */
package mch.careware.android.WCF;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HelpLineHttpsUrlConnectionServiceClient {

	private HttpsURLConnection GetBasicRequest(String uri, String requestMethod, boolean getOutput, boolean sendOutput){		
		HttpsURLConnection connection = null;
	    try{
            URL url = new URL(uri);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(requestMethod);
            connection.setRequestProperty("Content-Type",   "application/json");
            // getOutput controls reading the response and sendOutput controls writing a request
            // body.
            connection.setDoInput(getOutput);
            connection.setDoOutput(sendOutput);
            connection.setHostnameVerifier(null);
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	        return null;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	    return connection;
	}
}

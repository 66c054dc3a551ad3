/*
 * Client for an update service that checks for updates, finds their location and downloads the
 * file. The three query methods POST JSON with a fixed platform "Android" and architecture "all"
 * (plus a version where given) to a path chosen by IsWebApi(). They send it through the inherited
 * execute, which was constructed with no user. DownloadFile does not use that path: it builds its
 * own HttpClient with getNewHttpClient, GETs the given URL and copies the body into the caller's
 * stream while reporting percent progress. It then shuts that client down. IOException maps to
 * CommunicationOfflineException, and JSON or other errors map to ServiceCommunicationException.
 */
package mch.careware.android.WCF.JSON;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.KeyStore;

import mch.careware.android.R;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.IDownloadUpdate;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUpdateServiceClient extends ACarewareServiceClient {

	/**
	 * Path used when IsWebApi() is false; WebApiName is used when it is true.
	 */
	private static final String ServiceName = "UpdateService.svc/json/";

	private static final String WebApiName = "api/updateservice/";

	/**
	 * Platform and architecture values sent with every query.
	 */
	private static final String PLATFORM = "Android";

	private static final String ARCHITECTURE = "all";

	public JSONUpdateServiceClient(KeyStore trustStore, URI serviceBase)
			throws NullPointerException, IOException, Exception {
		// No ISmartServiceUser is passed, so requests go out without a user.
		super(null, trustStore, serviceBase);
	}
	
	/**
	 * The base is joined directly to the path, so it must end in '/'.
	 */
	private String GetServiceString() {
		return this.getServiceBase().toString()
				+ (ReferenceUtils.IsWebApi() ? JSONUpdateServiceClient.WebApiName
						: JSONUpdateServiceClient.ServiceName);
	}
	
	
	/**
	 * Returns the string carried in the JSON reply for the given base version.
	 */
	public String GetUpdateLocation(String baseUpdateVersion)
			throws ServiceClientProtocolException,
			ServiceAuthorizationException, CommunicationOfflineException,
			ServiceCommunicationException {
		try {
			// A malformed URI throws URISyntaxException, which falls to the catch-all and becomes
			// wcf_undefined.
			HttpPost httpPost = new HttpPost(new URI(
					this.GetServiceString() + "GetUpdateLocation"));
			JSONObject params = new JSONObject();
			params.put("platform", JSONUpdateServiceClient.PLATFORM);
			params.put("architecture", JSONUpdateServiceClient.ARCHITECTURE);
			params.put("version", baseUpdateVersion);
			httpPost.setEntity(new JSONEntity(params));

			return EntityUtilsWrapper.parseJSONString(super.execute(httpPost)
					.getEntity());
		} catch (ServiceClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch (ServiceAuthorizationException e) {
			throw e;
		} catch (JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception,
					e);
		} catch (Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		}
	}
	
	
	/**
	 * Returns the service's boolean reply on whether an update exists after the given version.
	 */
	public boolean IsUpdateAvailable(String baseUpdateVerstion)
			throws ServiceClientProtocolException,
			ServiceAuthorizationException, CommunicationOfflineException,
			ServiceCommunicationException {
		try {
			HttpPost httpPost = new HttpPost(new URI(
					this.GetServiceString() + "IsUpdateAvailable"));
			JSONObject params = new JSONObject();
			params.put("platform", JSONUpdateServiceClient.PLATFORM);
			params.put("architecture", JSONUpdateServiceClient.ARCHITECTURE);
			params.put("version", baseUpdateVerstion);
			httpPost.setEntity(new JSONEntity(params));

			return EntityUtilsWrapper.parseBoolean(super.execute(httpPost)
					.getEntity());
		} catch (ServiceClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch (ServiceAuthorizationException e) {
			throw e;
		} catch (JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception,
					e);
		} catch (Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		}
	}
	
	
	/**
	 * Same query without a version key, returning the JSON string reply.
	 */
	public String LatestAvailableUpdate()
			throws ServiceClientProtocolException,
			ServiceAuthorizationException, CommunicationOfflineException,
			ServiceCommunicationException {
		try {
			HttpPost httpPost = new HttpPost(new URI(this.GetServiceString() + "LatestAvailableUpdate"));
			JSONObject params = new JSONObject();
			params.put("platform", JSONUpdateServiceClient.PLATFORM);
			params.put("architecture", JSONUpdateServiceClient.ARCHITECTURE);
			httpPost.setEntity(new JSONEntity(params));

			return EntityUtilsWrapper.parseJSONString(super.execute(httpPost)
					.getEntity());
		} catch (ServiceClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch (ServiceAuthorizationException e) {
			throw e;
		} catch (JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception,
					e);
		} catch (Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		}
	}
	
	/**
	 * Streams the resource at UpdateLocation into outStream. The caller owns outStream and must
	 * close it, because this method only writes to it.
	 */
	public void DownloadFile(String UpdateLocation, OutputStream outStream, IDownloadUpdate listener)
			throws ServiceClientProtocolException,
			ServiceAuthorizationException, CommunicationOfflineException,
			ServiceCommunicationException {
		
		HttpGet httpGet = null;
		HttpClient httpClient = null;
	    BufferedInputStream inStream = null;
		try {		
			// UpdateLocation must be an absolute URI that the one-off client below can resolve.
			httpGet = new HttpGet(new URI(UpdateLocation));
		
		    // A separate client is used instead of the inherited execute, so the constructor's
		    // trust store and user play no part here.
		    httpClient = getNewHttpClient();
		    HttpResponse resp = httpClient.execute(httpGet);		    
		    int statusCode = resp.getStatusLine().getStatusCode();
		    // Any non-2xx status throws a plain Exception, which maps to wcf_undefined.
		    if (statusCode < 200 || statusCode >= 300)
		    	throw new Exception("Unexpected HTTP status " + statusCode);

		    // This is negative when the server sends no length, and then percentComplete stays at
		    // -1 for the whole download.
		    long fileLength = resp.getEntity().getContentLength();
		    
		    inStream = new BufferedInputStream(resp.getEntity().getContent());
		    byte[] buffer = new byte[1024];
		    
		    long total = 0;
		    int count;
		    // The value -1 tells the listener that progress is unknown.
		    int percentComplete = -1;
		    
		    while ((count = inStream.read(buffer)) != -1) {
		    	total += count;
		    	// publishing the progress....
		    	if (fileLength >= 0) {
		    		// For example, 512 of 2048 bytes gives 0.25 × 100 = 25. The cast truncates, so
		    		// 99.9 reports as 99.
		    		percentComplete = (int) ((double) total / (double) fileLength * 100);
		    	}
		    	// Report progress to the listener.
		    	if (listener != null)
		    		listener.NotifyProgress((int)percentComplete);
		    	
		    	//Store datas to outStream
		    	outStream.write(buffer, 0, count);
		    }
		} catch (IOException e) {
			// Write failures on outStream also land here as CommunicationOfflineException.
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch (Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		} finally { 
			//Close server stream
			CloseStream(inStream);
			//Abort server call connection
		    if (httpGet != null)
		    	httpGet.abort();
		    // Shutting down the manager closes every connection this one-off client opened.
		    if (httpClient != null)
		    	httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Close errors are swallowed so they cannot replace an exception already thrown from
	 * DownloadFile.
	 */
	private void CloseStream(Closeable stream)
	{
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {}
		}
	}
	
	
	/**
	 * Builds an HTTP/1.1 client with a UTF-8 content charset and schemes http:80 and https:443,
	 * using the default SSL socket factory.
	 */
	public HttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        BasicHttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        // If setup throws, the client falls back to DefaultHttpClient's own defaults.
	        return new DefaultHttpClient();
	    }
	}
}

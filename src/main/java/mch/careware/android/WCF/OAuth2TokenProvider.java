/*
 * Obtains and caches OAuth2 bearer headers for service calls from an identity provider's
 * connect/token endpoint. Settings and credentials live in static fields filled by ResetSettings
 * or SetCredentials. GetHeaders returns the cached Headers while the expiry is more than a minute
 * away; otherwise it tries a refresh-token grant and then a password grant. Each request posts a
 * form body through a freshly prepared HttpClient, and ReadTokenResult rebuilds Headers, stores
 * the refresh token and sets the expiry. Outcomes are reported through
 * AuthorizationStatusHelper.Status rather than through exceptions.
 */
package mch.careware.android.WCF;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.byarger.exchangeit.EasySSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.TwoFactor.AuthorizationStatus;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Security.Utils.SecureStorageUtils;
import mch.careware.android.Utils.AuthorizationStatusHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.DeviceUtils;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StringUtils;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.transdroid.daemon.util.TlsSniSocketFactory;

public class OAuth2TokenProvider
{	
	/**
	 * Cached headers from the last successful token reply; null means there is no usable token and
	 * forces a new request.
	 */
	public static List<BasicNameValuePair> Headers = null;
	/**
	 * Credentials for the password grant; with a null or empty password only the stored refresh
	 * token can be used.
	 */
	private static String uName;
	private static char[] pWord;

	public static String IdentityProviderUrl;
	public static String IdentityProviderRealm;
	public static String IdentityProviderHomeRealm;
	public static String IdentityProviderApplicationKey;

	public static String IdentityProviderClientId;
	public static String IdentityProviderClientSecret;
	
	/**
	 * Base scopes sent with every token request; GenerateScopeRequestString appends a per-device
	 * installation scope.
	 */
	public static String IdentityProviderClientScopes = "offline_access " +  "helpline_identity";
	public static String DeviceId;
	/**
	 * After this moment the cached Headers are treated as expired; it is set from expires_in minus
	 * one minute.
	 */
	public static Date TokenExpirationDate;
	
	/**
	 * Shared by all instances and loaded lazily for the pre-KitKat socket factory.
	 */
	private static KeyStore trustStore;

	/**
	 * Reloads the endpoint, realm, application key and client settings from the stored
	 * environment, and drops cached headers and credentials, so the next GetHeaders must fetch a
	 * fresh token.
	 */
	public static void ResetSettings()
	{
		IdentityProviderUrl   = ReferenceUtils.GetStoredEnvironmentIdentityUrl();
		IdentityProviderHomeRealm   = ReferenceUtils.GetStoredEnvironmentIdentityHomeRealm();
		IdentityProviderRealm  = ReferenceUtils.GetStoredEnvironmentIdentityRealm();
		IdentityProviderApplicationKey  = ReferenceUtils.GetStoredEnvironmentIdentityApplicationKey();
		IdentityProviderClientId = ReferenceUtils.GetStoredEnvironmentIdentityClientId();
		IdentityProviderClientSecret = ReferenceUtils.GetStoredEnvironmentIdentityClientSecret();
		Headers = null;
		OAuth2TokenProvider.uName = null;
		OAuth2TokenProvider.pWord = null;
	}

	/**
	 * Settings are reset first, so the credentials stored here are not wiped afterwards. A
	 * trailing slash is then stripped from the realm.
	 */
	public static void SetCredentials(String uName, char[] pWord)
	{
		ResetSettings();
		OAuth2TokenProvider.Headers = null;
		OAuth2TokenProvider.uName = uName;
		OAuth2TokenProvider.pWord = pWord;
		if (OAuth2TokenProvider.IdentityProviderRealm != null && OAuth2TokenProvider.IdentityProviderRealm.endsWith("/"))
		{
			IdentityProviderRealm = StringUtils.trimEnd(IdentityProviderRealm, '/');
		}
	}

	/**
	 * Every lookup and renewal made through GetHeaders runs under this lock, so concurrent callers
	 * do not request tokens in parallel.
	 */
	private static Object lockObject = new Object();
	public static List<BasicNameValuePair> GetHeaders()
	{
		
		synchronized (lockObject) {
			
		// A non-empty cached list sets the status to TokenReceived and is returned as it is.
		// Otherwise shared communication instances are cleared before a renewal is attempted.
		List<BasicNameValuePair> result = TryRetrieveCurrentHeaders();
		if(result != null && result.size() > 0)
		{
			AuthorizationStatusHelper.Status = AuthorizationStatus.TokenReceived;
			return result;
		}
		//Token verlopen.
		CommunicationFactory.ClearInstances();
		//REFRESH TOKEN KAN OPGESLAGEN ZIJN
		return TryRetrieveNewHeaders();
		}
	}
	
	private static List<BasicNameValuePair> TryRetrieveCurrentHeaders()
	{
		// At least one minute of validity must remain. With an expiry of 10:00, a check at
		// 09:58:30 compares 09:59:30 and reuses Headers, while a check at 09:59:30 compares
		// 10:00:30 and returns null. A null expiry always counts as expired.
		DateTime expirationDateMinute = new DateTime(new Date(System.currentTimeMillis())).AddMinute();
		boolean refreshNeeded = true;
		if (TokenExpirationDate != null)
		{
			refreshNeeded = expirationDateMinute.after(TokenExpirationDate);
		}
		
		if (Headers != null && !refreshNeeded)
		{
			return Headers;
		}
		
		return null;
		
	}

	/**
	 * The stored refresh token is tried first, and the method returns as soon as that yields valid
	 * headers. Without a password it stops with RefreshTokenExpired. Otherwise it runs a password
	 * grant, ignores its exceptions, judges the outcome only by re-checking the cache, and sets
	 * TokenError when the cache is still empty.
	 */
	public static List<BasicNameValuePair> TryRetrieveNewHeaders()
	{
		String tokenRequestAdress = GenerateRequestUri();
		//EERST PROBEREN OP BASIS VAN REFRESH TOKEN
		TryGetTokenWithRefreshToken(tokenRequestAdress);
		
		List<BasicNameValuePair> result = TryRetrieveCurrentHeaders();
		if(result != null && result.size() > 0)
		{
			return Headers;
		}
		
		if(OAuth2TokenProvider.pWord == null || OAuth2TokenProvider.pWord.length == 0)
		{
			AuthorizationStatusHelper.Status = AuthorizationStatus.RefreshTokenExpired;
			return null;
		}

		try {
			GetToken(tokenRequestAdress, GenerateRequestString());
		} catch (Exception ex) {
			
		}
		
		result = TryRetrieveCurrentHeaders();
		
		if(result == null || result.size() == 0)
			AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
		
		return result;
	}
	
	/**
	 * No request is made when no refresh token is stored. An exception that escapes GetToken
	 * clears the stored token so it is not tried again; errors that GetToken handles itself leave
	 * the token in place.
	 */
	private static void TryGetTokenWithRefreshToken(String tokenRequestAdress) {
		String refreshToken = SecureStorageUtils.GetRefreshToken();
		if(StringUtils.IsNullOrEmpty(refreshToken))
			return ;
		
		 try {
             GetToken(tokenRequestAdress, GenerateRefreshRequestString(refreshToken));
         }
         catch (Exception e)
         {
             SecureStorageUtils.SetRefreshToken(null);
         }
	}

	/**
	 * Headers and TokenReceived are cleared before the request, so any failure leaves the cache
	 * empty and the caller's follow-up check finds no token. I/O, TLS setup and JSON errors set
	 * TokenError instead of propagating, and the connection manager is shut down whenever a client
	 * was created.
	 */
	private static void GetToken(String tokenRequestAdress, String parameterString)
	{
		TokenProvider.TokenReceived = false;
		OAuth2TokenProvider.Headers = null;

		HttpPost request = GetBasicRequest(tokenRequestAdress);

		try {
			request.setEntity(new StringEntity(parameterString));
		} catch (UnsupportedEncodingException e) {
			return;
		}
		
		DefaultHttpClient client = null;
		
		try {		
			// An instance is needed because the socket factories and connection settings are
			// instance fields; a new instance per call means no factory object carries over
			// between token requests.
			OAuth2TokenProvider clientProvider = new OAuth2TokenProvider();
			client = clientProvider.PrepareClient();
			
			String responseStr = EntityUtils.toString(client.execute(request).getEntity());
			ReadTokenResult(responseStr);

		} catch (ClientProtocolException | NoSuchAlgorithmException
				| CertificateException | KeyStoreException e) {
			AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
			e.printStackTrace();
		}
		catch (IOException ex) {
			AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
			ex.printStackTrace();
		} catch (JSONException ex) {
			AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
			ex.printStackTrace();
		}
		finally {
			if (client != null)
				client.getConnectionManager().shutdown();
		}
	}	

	/**
	 * A reply without access_token leaves Headers null and sets TokenError. Otherwise Headers
	 * becomes the bearer Authorization header followed by whr, ApplicationKey and InstallationId;
	 * InstallationId is the device id's default-charset bytes in Base64 without line breaks.
	 */
	private static void ReadTokenResult(String responseStr) throws JSONException
	{
		if(responseStr != null)
		{
			JSONObject tokenResponse = new JSONObject(responseStr);
			if (!tokenResponse.has("access_token"))
			{
				TokenProvider.TokenReceived = false;
				AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
				return;
			}

			OAuth2TokenProvider.Headers = new ArrayList<BasicNameValuePair>();            
			OAuth2TokenProvider.Headers.add(new BasicNameValuePair("Authorization", "Bearer " + tokenResponse.getString("access_token")));
			AuthorizationStatusHelper.Status = AuthorizationStatus.TokenReceived;
			TokenProvider.TokenReceived = true;

			if (!tokenResponse.has("expires_in"))
			{
				TokenExpirationDate = DateTime.Now();
			}
			
			if (tokenResponse.has("refresh_token"))
			{
				// A returned refresh token replaces the stored one; when none is returned, the
				// previous one is kept.
				SecureStorageUtils.SetRefreshToken(tokenResponse.getString("refresh_token"));
			}

			int expiresIn = tokenResponse.getInt("expires_in");

			// One minute is subtracted from the reported lifetime. For example, expires_in 3600
			// received at 09:00 gives an expiry of 09:59, and with the extra minute checked in
			// TryRetrieveCurrentHeaders the headers are reused until about 09:58.
			TokenExpirationDate = DateTime.AddMinutes(DateTime.AddSeconds(DateTime.Now(), expiresIn), -1);

			Headers.add(new BasicNameValuePair("whr", IdentityProviderHomeRealm));
			Headers.add(new BasicNameValuePair("ApplicationKey", IdentityProviderApplicationKey));

			Headers.add(new BasicNameValuePair("InstallationId",
					Base64.encodeToString(DeviceUtils.GetDeviceId().getBytes(), Base64.NO_WRAP)));
			AuthorizationStatusHelper.Status = AuthorizationStatus.TokenReceived;

			return;			
		}

		AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
	}	
	
	/**
	 * IdentityProviderUrl must be set. A missing trailing slash is added, so both "base" and
	 * "base/" give "base/connect/token".
	 */
	private static String GenerateRequestUri()
	{
		String value = IdentityProviderUrl;
		if (!value.endsWith("/"))
		{
			value += "/";
		}

		return String.format("%sconnect/token",value);
	}

	/**
	 * Builds a form-encoded password-grant body. client_id is always present, even when empty,
	 * while client_secret, username and password appear only when set. Values are trimmed and
	 * URL-encoded, and the scope parameter comes last.
	 */
	private static String GenerateRequestString()
	{
		StringBuilder tokenCallParameters = new StringBuilder();

		tokenCallParameters.append("grant_type=password");
		tokenCallParameters.append("&client_id=");
		if (IdentityProviderClientId != null)
		{
			tokenCallParameters.append(Uri.encode(IdentityProviderClientId.trim()));
		}
		if (!StringUtils.IsNullOrWhiteSpace(IdentityProviderClientSecret))
		{
			tokenCallParameters.append("&client_secret=");
			tokenCallParameters.append(Uri.encode(IdentityProviderClientSecret.trim()));
		}
		
		if (OAuth2TokenProvider.uName != null)
		{
			tokenCallParameters.append("&username=");
			tokenCallParameters.append(Uri.encode(OAuth2TokenProvider.uName.trim()));
		}
		if (OAuth2TokenProvider.pWord != null)
		{
			tokenCallParameters.append("&password=");
			tokenCallParameters.append(Uri.encode(new String(OAuth2TokenProvider.pWord).trim()));
		}
		
		tokenCallParameters.append(GenerateScopeRequestString(DeviceUtils.GetDeviceId()));

		return tokenCallParameters.toString();
	}	
	
	/**
	 * Same layout as the password body, but with grant_type=refresh_token and the encoded refresh
	 * token in place of username and password.
	 */
	private static String GenerateRefreshRequestString(String refreshToken)
	{
		StringBuilder tokenCallParameters = new StringBuilder();

		tokenCallParameters.append("grant_type=refresh_token");
		tokenCallParameters.append("&client_id=");
		if (IdentityProviderClientId != null)
		{
			tokenCallParameters.append(Uri.encode(IdentityProviderClientId.trim()));
		}
		if (!StringUtils.IsNullOrWhiteSpace(IdentityProviderClientSecret))
		{
			tokenCallParameters.append("&client_secret=");
			tokenCallParameters.append(Uri.encode(IdentityProviderClientSecret.trim()));
		}
		
		tokenCallParameters.append("&refresh_token=");
		
		tokenCallParameters.append(Uri.encode(refreshToken));		
		tokenCallParameters.append(GenerateScopeRequestString(DeviceUtils.GetDeviceId()));

		return tokenCallParameters.toString();
	}	
	
	private static String GenerateScopeRequestString()
	{
		return GenerateScopeRequestString(null);
	}

	/**
	 * An installation scope is added for a non-blank device id: device id "abc" gives
	 * "&scope=offline_access helpline_identity helpline_installation_abc". When both the base
	 * scopes and the device id are empty, the scope parameter is left out.
	 */
	private static String GenerateScopeRequestString(String deviceId)
	{
		StringBuilder scopeString = new StringBuilder();
		scopeString.append(IdentityProviderClientScopes);
		
		if (!StringUtils.IsNullOrWhiteSpace(deviceId))
		{
			if (scopeString.length() > 0)
			{
				scopeString.append(" ");
			}
			scopeString.append("helpline_installation_");
			scopeString.append(Uri.encode(deviceId));

		}

		return (scopeString.length() > 0 ? "&scope=" + scopeString : "");
	}
	
	
	private static HttpPost GetBasicRequest(String uri)
	{		
		HttpPost httpPost = new HttpPost(uri);
		httpPost.addHeader("Content-Type",   "application/x-www-form-urlencoded");
		return httpPost;
	}
	
	/**
	 * Scheme and port are taken from IdentityProviderUrl, so the connection manager registers that
	 * scheme.
	 */
	private DefaultHttpClient PrepareClient() throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		HttpParams httpParams = createHttpParams();
		
		
		Uri target = Uri.parse(OAuth2TokenProvider.IdentityProviderUrl);

		
		ClientConnectionManager cm = createClientConnectionManager(httpParams, target.getScheme(), target.getPort());
		 
		return new DefaultHttpClient(cm, httpParams);	
	}
	
	private ClientConnectionManager createClientConnectionManager(HttpParams httpParams, String protocol,  int port) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		SchemeRegistry registry = createSchemeRegistry(protocol, port);
		return new ThreadSafeClientConnManager(httpParams, registry);
	}
	
	private SchemeRegistry createSchemeRegistry(String protocol, int port) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		// Uri.getPort gives -1 when the URL names no port, which selects the default port. For
		// example, an https URL with port 8443 registers https on 8443 and http on 80.
		boolean useDefaultPort = port <= 0;
		SchemeRegistry registry = new SchemeRegistry();
		
		// KitKat and later use the SNI-capable factory, and older releases use the
		// trust-store-based one. Both branches register http and https, and any other scheme name
		// on its given port or on 80.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if(protocol.toUpperCase().equals("HTTP"))
			{
				registry.register(new Scheme(protocol, CreateSocketFactory(), useDefaultPort ? 80 : port));			
				registry.register(new Scheme("https", CreateSocketFactory(), 443));
			}
			else if(protocol.toUpperCase().equals("HTTPS"))
			{
				registry.register(new Scheme("http", CreateSocketFactory(), 80));
				registry.register(new Scheme(protocol, CreateSocketFactory(), useDefaultPort ? 443 : port));
			}
			else
			{
				registry.register(new Scheme("http", CreateSocketFactory(), 80));			
				registry.register(new Scheme("https", CreateSocketFactory(), 443));
				registry.register(new Scheme(protocol, CreateSocketFactory(), useDefaultPort ? 80 : port));
			}			
		}
		else
		{
			if(protocol.toUpperCase().equals("HTTP"))
			{
				registry.register(new Scheme(protocol, CreateSocketFactory_Old(), useDefaultPort ? 80 : port));			
				registry.register(new Scheme("https", CreateSocketFactory_Old(), 443));
			}
			else if(protocol.toUpperCase().equals("HTTPS"))
			{
				registry.register(new Scheme("http", CreateSocketFactory_Old(), 80));
				registry.register(new Scheme(protocol, CreateSocketFactory_Old(), useDefaultPort ? 443 : port));
			}
			else
			{
				registry.register(new Scheme("http", CreateSocketFactory_Old(), 80));			
				registry.register(new Scheme("https", CreateSocketFactory_Old(), 443));
				registry.register(new Scheme(protocol, CreateSocketFactory_Old(), useDefaultPort ? 80 : port));
			}
		}
		
		return registry;
	}
	
    /**
     * Created lazily per instance, each under its own lock; the pre-KitKat factory can also be
     * supplied through SetSocketFactory before its first use.
     */
    private Object socketFactoryLock    = new Object();	
    private SocketFactory socketFactory;
    private TlsSniSocketFactory socketSSLFactory;
    private Object socketSSLFactoryLock = new Object();
    private boolean tcpNoDelay;
    /**
     * Timeouts in milliseconds (30 s read, 8 s connect) applied by createHttpParams; tcpNoDelay
     * stays false.
     */
    private int socketTimeout           = 30000;
    private int connectionTimeout       = 8000;
	
    
    /**
     * Builds the pre-KitKat factory from the shared trust store, loading the store on first use;
     * later calls return the same factory.
     */
    private SocketFactory CreateSocketFactory_Old() {
        synchronized (this.socketFactoryLock) {
            if (this.socketFactory == null) {
            	if (trustStore == null) {
            		loadTrustStore();
            	}
            	
                this.socketFactory = new EasySSLSocketFactory(trustStore);
            }
            return this.socketFactory;
        }
    }
    
    private TlsSniSocketFactory CreateSocketFactory() {
        synchronized (this.socketSSLFactoryLock) {
            if (this.socketSSLFactory == null) {
                this.socketSSLFactory = new TlsSniSocketFactory(false);
            }
            return this.socketSSLFactory;
        }
    }
    
    
    public void SetSocketFactory(SocketFactory socketFactory)
    {
    	this.socketFactory = socketFactory;
    }
	
	/**
	 * Limits the pool to four connections in total and two per route, turns off Expect:
	 * 100-continue, and sets HTTP/1.1 with a utf8 content charset.
	 */
	private HttpParams createHttpParams() {
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 4);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(2));
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		
		HttpConnectionParams.setTcpNoDelay(params, this.tcpNoDelay);
		HttpConnectionParams.setConnectionTimeout(params, this.connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, this.socketTimeout);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf8");
		
		return params;
	}
	
    // Load TrustStore from the raw resource
    private static void loadTrustStore() {
    	java.util.Date start = new java.util.Date();
    	InputStream in = null;
    	try {        
            // The store is assigned to the static field before loading, so once created it is
            // shared by every instance.
            trustStore =  KeyStore.getInstance(KeyStore.getDefaultType());              
            in = Global.getGlobalApplicationContext().getResources().openRawResource(R.raw.truststore);    
            trustStore.load(in, "TRUSTSTORE_PASSWORD".toCharArray());
        }         
    	catch (Exception e)
    	{
    	}
    	finally
    	{
    		try {
    			in.close();
    		} catch (Exception ex) {}
    	}
    }
}

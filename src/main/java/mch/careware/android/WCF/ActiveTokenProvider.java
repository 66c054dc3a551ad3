/*
 * Gets a bearer token from an identity provider with a WS-Trust SOAP request and keeps the
 * resulting request headers in static state. ResetSettings and SetCredentials fill in the provider
 * settings and credentials, and SetCredentials must run before GetHeaders can return anything.
 * GetHeaders reuses the cached Headers until the token is close to expiry. Otherwise it builds a
 * username/password envelope with GetMessageRequest, posts it through a short-lived instance whose
 * PrepareClient builds the HTTP client, and turns the reply into Authentication, whr and
 * ApplicationKey headers. Each outcome is also written to AuthorizationStatusHelper.Status and
 * TokenProvider.TokenReceived.
 */
package mch.careware.android.WCF;

import android.net.Uri;
import android.os.Build;

import com.byarger.exchangeit.EasySSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import mch.careware.android.Classes.TwoFactor.AuthorizationStatus;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AuthorizationStatusHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.transdroid.daemon.util.TlsSniSocketFactory;

public class ActiveTokenProvider {

	private SocketFactory socketFactory;
	/**
	 * Static, so it is shared by every instance; loadTrustStore fills it the first time the
	 * pre-KitKat socket factory needs it.
	 */
	private static KeyStore trustStore;
	private boolean tcpNoDelay;
	/**
	 * Read timeout in milliseconds, applied by createHttpParams; connectionTimeout below is the
	 * connect timeout in milliseconds.
	 */
	private int socketTimeout = 30000;
	private int connectionTimeout = 8000;
	private Object socketFactoryLock = new Object();
	private TlsSniSocketFactory socketSSLFactory;
	private Object socketSSLFactoryLock = new Object();
	/**
	 * Shared by GetMessageRequest, which switches it to UTC, and by GetHeaders, which parses the
	 * token expiry with it; both run inside the class-level lock of GetHeaders.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * A null value means no usable token is cached, so the next GetHeaders call asks the provider
	 * again.
	 */
	public static List<BasicNameValuePair> Headers;

	public static Date TokenExpirationDate;
	public static String IdentityProviderUrl;
	public static String IdentityProviderHomeRealm;
	public static String IdentityProviderRealm;
	public static String IdentityProviderApplicationKey;

	/**
	 * The password array is kept by reference, not copied, and is turned into a String only while
	 * the envelope is built.
	 */
	private static String uName;
	private static char[] pWord;

	/**
	 * Reloads the provider settings from ReferenceUtils and drops the cached headers and
	 * credentials, so the next GetHeaders call returns null until SetCredentials runs again.
	 */
	public static void ResetSettings() {

		IdentityProviderUrl = ReferenceUtils.GetStoredEnvironmentIdentityUrl();
		IdentityProviderHomeRealm = ReferenceUtils.GetStoredEnvironmentIdentityHomeRealm();
		IdentityProviderRealm = ReferenceUtils.GetStoredEnvironmentIdentityRealm();
		IdentityProviderApplicationKey = ReferenceUtils.GetStoredEnvironmentIdentityApplicationKey();
		Headers = null;
		uName = null;
		pWord = null;
	}

	/**
	 * ResetSettings runs first, so a change of credentials always discards the headers cached for
	 * the previous user.
	 */
	public static void SetCredentials(String userName, char[] password) {

		ResetSettings();
		Headers = null;
		uName = userName;
		pWord = password;

		// A realm such as "R/" becomes "R", so the AppliesTo address built as realm + "/" + home
		// realm reads "R/H" and not "R//H".
		if (IdentityProviderRealm != null && IdentityProviderRealm.endsWith("/")) {
			IdentityProviderRealm = StringUtils.trimEnd(IdentityProviderRealm, '/');
		}
	}

	/**
	 * Placeholders: 1 message id, 2 provider URL, 3 and 4 timestamp created and expires, 5 token
	 * id, 6 user name, 7 password, 8 AppliesTo address.
	 */
	private static String _message = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" "
			+ "xmlns:a=\"http://www.w3.org/2005/08/addressing\" "
			+ "xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
			+ "<s:Header><a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action> "
			+ "<a:MessageID>urn:uuid:%1$s</a:MessageID><a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
			+ "<a:To s:mustUnderstand=\"1\">%2$s/issue/wstrust</a:To><o:Security s:mustUnderstand=\"1\" "
			+ "xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
			+ "<u:Timestamp u:Id=\"_0\"><u:Created>%3$s</u:Created><u:Expires>%4$s</u:Expires></u:Timestamp>"
			+ "<o:UsernameToken u:Id=\"uuid-%5$s-2\"><o:Username>%6$s</o:Username>"
			+ "<o:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"
			+ "%7$s</o:Password></o:UsernameToken></o:Security></s:Header><s:Body>"
			+ "<trust:RequestSecurityToken xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
			+ "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
			+ "<wsa:EndpointReference xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
			+ "<wsa:Address>%8$s</wsa:Address></wsa:EndpointReference></wsp:AppliesTo>"
			+ "<trust:KeyType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Bearer</trust:KeyType>"
			+ "<trust:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</trust:RequestType>"
			+ "</trust:RequestSecurityToken></s:Body></s:Envelope>";


	private static String GetMessageRequest() {

		// The timestamps must be UTC because a literal "Z" is appended below; the same setting
		// later governs how the expiry date in the reply is parsed.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date start = new Date(System.currentTimeMillis());
		// The request is valid for five minutes from now.
		DateTime endtime = DateTime.AddMinutes(start, 5);

		// Milliseconds are dropped and written as a fixed ".000Z".
		String created = format.format(start) + ".000Z";
		String expires = format.format(endtime) + ".000Z";

		// Two separate random UUIDs are used, one for the message id and one inside the
		// UsernameToken id; the user name and password are escaped so that markup characters
		// cannot break the envelope.
		return String.format(_message, UUID.randomUUID().toString(), IdentityProviderUrl, created, expires, UUID.randomUUID().toString(), escapeXml(uName), escapeXml(new String(pWord)), IdentityProviderRealm	+ "/" + IdentityProviderHomeRealm);
	}


	/**
	 * Ampersands are replaced first; otherwise the "&" of the entities added later would be
	 * escaped again, for example "<" would end up as "&amp;lt;". For example, "a<b&c" becomes
	 * "a&lt;b&amp;c".
	 */
	private static String escapeXml(String in) {
		in = in.replaceAll("&", "&amp;");
		in = in.replaceAll(">", "&gt;");
		in = in.replaceAll("<", "&lt;");
		in = in.replaceAll("\"", "&quot;");
		in = in.replaceAll("'", "&apos;");

	    return in;
	}

	/**
	 * Synchronized on the class, so concurrent callers share one token request and the static
	 * state and date format are never used by two threads at once.
	 */
	public static synchronized List<BasicNameValuePair> GetHeaders() {
		// With no credentials there is nothing to send, so the status is set to TokenError right
		// away.
		if (pWord == null || uName == null) {
			AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
			return null;
		}

		DateTime current = new DateTime(new Date(System.currentTimeMillis()));
		// Compares against a moved-ahead copy of the current time, so a token that would expire
		// within that leeway is renewed early rather than being sent out nearly stale.
		DateTime currentLeeway = current.AddMinute();

		// With no known expiry the token is treated as expired and a new one is requested.
		boolean isExpired = true;
		if (TokenExpirationDate != null) {
			isExpired = currentLeeway.after(TokenExpirationDate);
		}

		if ((Headers != null) && !isExpired) {
			AuthorizationStatusHelper.Status = AuthorizationStatus.TokenReceived;
			TokenProvider.TokenReceived = true;
			return Headers;
		} else {
			// Before a new token is requested, cached communication instances are cleared and the
			// token flag is lowered.
			CommunicationFactory.ClearInstances();

			TokenProvider.TokenReceived = false;
			Headers = null;
		}

		String message = GetMessageRequest();
		HttpPost httpPost = GetBasicRequest();
		try {
			httpPost.setEntity(new ByteArrayEntity(message.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is guaranteed on the Java platform, so in practice this branch does
			// not run; unlike the other failures, it leaves the status unchanged.
			return null;
		}
		DefaultHttpClient httpClient = null;

		// Instance state such as socket factories and timeouts exists only for this one request.
		ActiveTokenProvider atp = new ActiveTokenProvider();
		try {
			httpClient = atp.PrepareClient();
			HttpResponse response = httpClient.execute(httpPost);
			String xml = EntityUtils.toString(response.getEntity());
			if (xml != null) {
				List<BasicNameValuePair> values = hIPXmlParser.parse(xml);

				// An empty or missing parse result counts as a token error.
				if (values == null || values.size() == 0){
					AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
					return null;
				}

				Headers = new ArrayList<BasicNameValuePair>();
				for (BasicNameValuePair basicNameValuePair : values) {
					// The entry named KEY_TOKEN becomes the Authentication header; every other
					// entry is parsed as the token expiry date.
					if (basicNameValuePair.getName().equalsIgnoreCase(hIPXmlParser.KEY_TOKEN)) {
						Headers.add(new BasicNameValuePair("Authentication", "Bearer " + basicNameValuePair.getValue()));
					} else {
						try {
							TokenExpirationDate = format.parse(basicNameValuePair.getValue());
						} catch (ParseException e) {
							AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
							e.printStackTrace();
							return null;
						}
					}
				}

				// Every request also carries the home realm and the application key next to the
				// bearer token.
				Headers.add( new BasicNameValuePair("whr", IdentityProviderHomeRealm));
				Headers.add(new BasicNameValuePair("ApplicationKey", IdentityProviderApplicationKey));
				
				AuthorizationStatusHelper.Status = AuthorizationStatus.TokenReceived;
				TokenProvider.TokenReceived = true;
			
				return Headers;
				
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// A new client and connection manager are created for each request, so they are shut
			// down here on success as well as on failure.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		AuthorizationStatusHelper.Status = AuthorizationStatus.TokenError;
		return null;

	}

	private static HttpPost GetBasicRequest() {
		// The endpoint is the provider URL plus "/issue/wstrust", the same address placed in the
		// envelope's To header.
		HttpPost httpPost = new HttpPost(IdentityProviderUrl +  "/issue/wstrust");
		httpPost.addHeader("Content-Type", "application/soap+xml; charset=utf-8");
		return httpPost;
	}

	private DefaultHttpClient PrepareClient() throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {

		HttpParams params = createHttpParams();
		// Uri.getPort yields -1 when the URL has no explicit port; createSchemeRegistry then uses
		// the default port for that scheme.
		Uri url = Uri.parse(IdentityProviderUrl);

		ClientConnectionManager cm = createClientConnectionManager(params, url.getScheme(), url.getPort());
		return new DefaultHttpClient(cm, params);

	}

	private ClientConnectionManager createClientConnectionManager(HttpParams params, String scheme, int port) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		SchemeRegistry registry = createSchemeRegistry(scheme, port);
		return new ThreadSafeClientConnManager(params, registry);
	}

	private SchemeRegistry createSchemeRegistry(String scheme, int port) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {

		// A non-positive port means the URL did not specify one
		boolean defaultPort = port <= 0;

		SchemeRegistry registry = new SchemeRegistry();
		// From KitKat on, connections use TlsSniSocketFactory; older versions use
		// EasySSLSocketFactory backed by the bundled trust store.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

			// The URL's own scheme gets its port, or the default when none was given; the other of
			// http/https gets its standard port. For example, https on port 8443 registers http:80
			// and https:8443.
			if (scheme.toUpperCase().equals("HTTP")) {
				registry.register(new Scheme(scheme, CreateSocketFactory(), defaultPort ? 80 : port));
				registry.register(new Scheme("https", CreateSocketFactory(), 443));
			} else if (scheme.toUpperCase().equals("HTTPS")) {
				registry.register(new Scheme("http", CreateSocketFactory(), 80));
				registry.register(new Scheme(scheme, CreateSocketFactory(), defaultPort ? 443 : port));
			} else {
				registry.register(new Scheme("http", CreateSocketFactory(), 80));
				registry.register(new Scheme("https", CreateSocketFactory(), 443));
				registry.register(new Scheme(scheme, CreateSocketFactory(), defaultPort ? 80 : port));
			}

		} else {

			if (scheme.toUpperCase().equals("HTTP")) {
				registry.register(new Scheme(scheme, CreateSocketFactory_Old(), defaultPort ? 80 : port));
				registry.register(new Scheme("https", CreateSocketFactory_Old(), 443));
			} else if (scheme.toUpperCase().equals("HTTPS")) {
				registry.register(new Scheme("http", CreateSocketFactory_Old(), 80));
				registry.register(new Scheme(scheme, CreateSocketFactory_Old(), defaultPort ? 443 : port));
			} else {
				registry.register(new Scheme("http", CreateSocketFactory_Old(), 80));
				registry.register(new Scheme("https", CreateSocketFactory_Old(), 443));
				registry.register(new Scheme(scheme, CreateSocketFactory_Old(), defaultPort ? 80 : port));
			}

		}

		return registry;
	}

	/**
	 * Lazily builds the factory once per instance, under its own lock; a factory passed in through
	 * SetSocketFactory is returned as it is.
	 */
	private SocketFactory CreateSocketFactory_Old() {
		synchronized (socketFactoryLock) {
			if (socketFactory == null) {
				if (trustStore == null) {
					loadTrustStore();
				}
				socketFactory = new EasySSLSocketFactory(trustStore);
			}

			return socketFactory;
		}
	}

	/**
	 * Lazily creates one TlsSniSocketFactory per instance and returns it for both http and https.
	 */
	private TlsSniSocketFactory CreateSocketFactory() {
		synchronized (socketSSLFactoryLock) {
			if (socketSSLFactory == null) {
				socketSSLFactory = new TlsSniSocketFactory(true);
			}

			return socketSSLFactory;
		}
	}


	/**
	 * Only the pre-KitKat path reads this field, so the value has no effect from KitKat on.
	 */
	public void SetSocketFactory(SocketFactory value){
		this.socketFactory = value;
	}

	private HttpParams createHttpParams() {

		HttpParams params = new BasicHttpParams();

		// Allows at most four connections in total and two per route.
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 4);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(2));
		// Disabling expect-continue sends the POST body at once instead of waiting for a 100
		// Continue reply.
		params.setParameter("http.protocol.expect-continue", false);

		// tcpNoDelay is never set in this class, so it stays false.
		HttpConnectionParams.setTcpNoDelay(params, tcpNoDelay);
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf8");

		return params;

	}


	/**
	 * Any failure while opening or loading the trust store is swallowed and leaves it unloaded or
	 * null. The separate close step runs either way, and its catch also covers a stream that was
	 * never opened.
	 */
	private static void loadTrustStore() {
		long time = (new Date()).getTime();
		InputStream is = null;
		try {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

			is = Global.getGlobalApplicationContext().getResources().openRawResource(R.raw.truststore);
			trustStore.load(is, "sch1ph0lw3g".toCharArray());

		} catch ( Exception e ) {
		}
		try {  is.close();  } catch ( Exception e ) {}
	}

}

package mch.careware.android.WCF;

import android.os.Build;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import mch.careware.android.R;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.ErrorInformationJsonDeserializer;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.transdroid.daemon.util.TlsSniSocketFactory;

public abstract class ACarewareServiceClient {

	public enum Compression {
		None, Gzip, Deflate
	};

	/**
	 * List of already scheduled requests
	 */
	private static HashMap<UUID, HttpPost> requestList = new HashMap<UUID, HttpPost>();

	/**
	 * Aborts an already sent request which is tracked and identified by a UUID
	 * 
	 * @param identifier
	 *            UUID for the request to abort
	 */
	public static void AbortRequest(final UUID identifier) {
		synchronized (requestList) {
			if (requestList.containsKey(identifier)) {
				final HttpPost removed = requestList.remove(identifier);
				if (removed != null)
					removed.abort();
			}
		}
	}

	/**
	 * Adds a tracking item to add track the item by a specific identifier so
	 * that it later may be aborted easier
	 * 
	 * @param identifier
	 *            the identifier for the tracked item
	 * @param item
	 *            the Http POST of the tracked item
	 */
	public static void AddTrackingItem(final UUID identifier,
			final HttpPost item) {
		if (item == null)
			return; // Trying to add a bad request item, prevent adding it

		synchronized (requestList) {
			requestList.put(identifier, item);
		}
	}

	/**
	 * Removes a tracking item if it exists from the list of items being tracked
	 * for abortion
	 * 
	 * @param identifier
	 *            the identifier for the tracked item
	 * @return the removed tracking item or null if it was not found
	 */
	public static HttpPost RemoveTrackingItem(final UUID identifier) {
		synchronized (requestList) {
			if (requestList.containsKey(identifier))
				return requestList.remove(identifier);
		}
		return null;
	}

	/**
	 * User which is used in the communication to authenticate each request
	 */
	private ISmartServiceUser user;
	/**
	 * Client which is responsible for communicating with the web server
	 */
	private static DefaultHttpClient client;
	/**
	 * Thread locker for generating the client
	 */
	private static Object clientLock = new Object();
	/**
	 * The socket factory used to communicate with the server
	 */
	private SocketFactory socketFactory;
	/**
	 * The KeyStore to use for the secnaerio when HTTPs is used
	 */
	private KeyStore trustStore;
	/**
	 * The base URI for the service to use while communicating, typically the
	 * base web URL address
	 */
	private URI serviceReferenceURIBase;
	/**
	 * The socket timeout (SO_TIMEOUT) in milliseconds, which is the timeout for
	 * waiting for data. It is the maximum period inactivity between two
	 * consecutive data packets). Defaults to 60000
	 */
	private int socketTimeout = 60000;
	/**
	 * The connection timeout in milliseconds, which is the accepted timeout for
	 * establishing a connection with a client. Defaults to 8000 ms.
	 */
	private int connectionTimeout = 8000;
	/**
	 * Determines whether Tcp No Delay should be toggled on or off. Only set
	 * this value if it needs specific adjustment
	 */
	private boolean tcpNoDelay;
	/**
	 * The compression method used for requests to the server and how to handle
	 * the returned content
	 */
	private Compression compression = Compression.None;
	/**
	 * Thread locker for getting and/or creating the socket factory
	 */
	private Object socketFactoryLock = new Object();
	/**
	 * Thread locker for getting and/or creating the SSL socket factory
	 */
	private Object socketSSLFactoryLock = new Object();
	/**
	 * The SSL socket factory to use to communicate with the server (with SNI)
	 */
	private TlsSniSocketFactory socketSSLFactory;

	/**
	 * Initializes a new service client with the given setting
	 * 
	 * @param user
	 *            the user which will send the request to the server
	 * @param trustStore
	 *            the key store used for secured connections
	 * @param serviceReferenceURIBase
	 *            the base URI to use to create a connection with the server
	 * @throws NullPointerException
	 *             thrown when either the trust store or the base URI is null
	 */
	public ACarewareServiceClient(final ISmartServiceUser user,
			final KeyStore trustStore, final URI serviceReferenceURIBase)
			throws NullPointerException, IOException, Exception {
		if (trustStore == null || serviceReferenceURIBase == null)
			throw new NullPointerException(
					"The argument serviceReference or context cannot be null");

		setUser(user);
		this.trustStore = trustStore;
		this.serviceReferenceURIBase = serviceReferenceURIBase;
		if (client == null)
			synchronized (clientLock) {
				if (client == null) {
					client = PrepareClient();
					final ConnectionReuseStrategy strategy = new DefaultConnectionReuseStrategy();
					client.setReuseStrategy(strategy);
					client.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
						@Override
						public boolean retryRequest(final IOException e,
								final int attempt, final HttpContext context) {
							if (attempt >= 3)
								return false;
							final Object sent = context
									.getAttribute(ExecutionContext.HTTP_REQ_SENT);
							final Object req = context
									.getAttribute(ExecutionContext.HTTP_REQUEST);
							return !(req instanceof HttpEntityEnclosingRequest)
									|| !Boolean.TRUE.equals(sent);
						}
					});
				}
			}
	}

	private DefaultHttpClient PrepareClient()
			throws NoSuchAlgorithmException, CertificateException,
			KeyStoreException, IOException {
		final HttpParams params = createHttpParams();
		final ClientConnectionManager cm = createClientConnectionManager(
				params, serviceReferenceURIBase.getScheme(), serviceReferenceURIBase.getPort());
		return new DefaultHttpClient(cm, params);
	}

	private ClientConnectionManager createClientConnectionManager(
			HttpParams params, String schemeName, int port)
			throws NoSuchAlgorithmException, CertificateException,
			KeyStoreException, IOException {
		SchemeRegistry schemeRegistry = createSchemeRegistry(schemeName, port);

		return new ThreadSafeClientConnManager(params, schemeRegistry);
	}

	private SchemeRegistry createSchemeRegistry(String schemeName, int port)
			throws NoSuchAlgorithmException, CertificateException,
			KeyStoreException, IOException {
		final boolean portIsUnknown = port <= 0;
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		// Register all supported schemes for http and set port info (http uses
		// 80 and https uses 443)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (schemeName.toUpperCase().equals("HTTP")) {
				schemeRegistry.register(new Scheme(schemeName,
						CreateSocketFactory(), portIsUnknown ? 80 : port));
				schemeRegistry.register(new Scheme("https",
						CreateSocketFactory(), 443));
			} else if (schemeName.toUpperCase().equals("HTTPS")) {
				schemeRegistry.register(new Scheme("http",
						CreateSocketFactory(), 80));
				schemeRegistry.register(new Scheme(schemeName,
						CreateSocketFactory(), portIsUnknown ? 443 : port));
			} else {
				schemeRegistry.register(new Scheme("http",
						CreateSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https",
						CreateSocketFactory(), 443));
				schemeRegistry.register(new Scheme(schemeName,
						CreateSocketFactory(), portIsUnknown ? 80 : port));
			}
		} else {
			if (schemeName.toUpperCase().equals("HTTP")) {
				schemeRegistry.register(new Scheme(schemeName,
						CreateSocketFactory_Old(), portIsUnknown ? 80 : port));
				schemeRegistry.register(new Scheme("https",
						CreateSocketFactory_Old(), 443));
			} else if (schemeName.toUpperCase().equals("HTTPS")) {
				schemeRegistry.register(new Scheme("http",
						CreateSocketFactory_Old(), 80));
				schemeRegistry.register(new Scheme(schemeName,
						CreateSocketFactory_Old(), portIsUnknown ? 443 : port));
			} else {
				schemeRegistry.register(new Scheme("http",
						CreateSocketFactory_Old(), 80));
				schemeRegistry.register(new Scheme("https",
						CreateSocketFactory_Old(), 443));
				schemeRegistry.register(new Scheme(schemeName,
						CreateSocketFactory_Old(), portIsUnknown ? 80 : port));
			}
		}
		return schemeRegistry;
	}

	private SocketFactory CreateSocketFactory_Old() {
		synchronized (socketFactoryLock) {
			if (socketFactory == null) {
				try {
					socketFactory = new SSLSocketFactory(trustStore);
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
			}
			return socketFactory;
		}
	}

	private TlsSniSocketFactory CreateSocketFactory() {
		synchronized (socketSSLFactoryLock) {
			if (socketSSLFactory == null)
				socketSSLFactory = new TlsSniSocketFactory(true);
			return socketSSLFactory;
		}
	}

	/**
	 * Sets the Socket Factory to use to communicate with the server
	 * 
	 * @param socketFactory
	 *            the socket factory to use to communicate with
	 */
	public void SetSocketFactory(final SocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	public void setUser(final ISmartServiceUser user) {
		this.user = user;
	}

	public ISmartServiceUser getUser() {
		return this.user;
	}

	public void setServiceBase(final URI serviceReferenceURIBase) {
		this.serviceReferenceURIBase = serviceReferenceURIBase;
	}

	public URI getServiceBase() {
		return serviceReferenceURIBase;
	}

	/**
	 * Sets the compression type to use while communicating with the server
	 * 
	 * @param type
	 *            the compression method
	 */
	public void SetCompressType(final Compression type) {
		this.compression = type;
	}

	/**
	 * Gets the current compression type used while communicating with the server
	 * (GZip or deflate)
	 * 
	 * @return the current compression method in use
	 */
	public Compression GetCompressType() {
		return this.compression;
	}

	/**
	 * Executes a new request to the server and returns the response on success
	 * 
	 * @param path
	 *            the path to the request
	 * @return the results from the server on the service request
	 * @throws ServiceClientProtocolException
	 *             thrown when the associated libraries throws a Protocol
	 *             Exception when sending the request or receiving the response
	 * @throws NoSuchAlgorithmException
	 *             thrown when the SSL verification trouble keeps the request
	 *             from being sent
	 * @throws CertificateException
	 *             thrown when the provided SSL certificate is not supported on
	 *             the client
	 * @throws KeyStoreException
	 *             thrown when Key Store settings and callsaround the SSL
	 *             communication traffic didn't work out
	 * @throws ClientProtocolException
	 *             thrown when the associated libraries throws a Protocol
	 *             Exception when sending the request or receiving the response
	 * @throws IOException
	 *             thrown when the request or response cannot be written or read
	 *             properly
	 * @throws ServiceAuthorizationException
	 *             thrown when the service cannot authorize the calling user
	 * @throws ServiceCommunicationException
	 *             thrown when the service returns any other unknown error
	 * @throws VersionUpdateException
	 *             thrown when the service states that a newer version of the
	 *             app needs to be installed to be able to complete this request
	 */
	protected HttpResponse execute(final String path)
			throws ServiceClientProtocolException, NoSuchAlgorithmException,
			CertificateException, KeyStoreException, ClientProtocolException,
			IOException, ServiceAuthorizationException,
			ServiceCommunicationException, VersionUpdateException {
		return execute(path, null);
	}

	/**
	 * Executes a new request to the server and returns the response on success
	 * 
	 * @param entity
	 *            the entity to post to the server
	 * @param path
	 *            the path to the request
	 * @return the results from the server on the service request
	 * @throws ServiceClientProtocolException
	 *             thrown when the associated libraries throws a Protocol
	 *             Exception when sending the request or receiving the response
	 * @throws NoSuchAlgorithmException
	 *             thrown when the SSL verification trouble keeps the request
	 *             from being sent
	 * @throws CertificateException
	 *             thrown when the provided SSL certificate is not supported on
	 *             the client
	 * @throws KeyStoreException
	 *             thrown when Key Store settings and callsaround the SSL
	 *             communication traffic didn't work out
	 * @throws ClientProtocolException
	 *             thrown when the associated libraries throws a Protocol
	 *             Exception when sending the request or receiving the response
	 * @throws IOException
	 *             thrown when the request or response cannot be written or read
	 *             properly
	 * @throws ServiceAuthorizationException
	 *             thrown when the service cannot authorize the calling user
	 * @throws ServiceCommunicationException
	 *             thrown when the service returns any other unknown error
	 * @throws VersionUpdateException
	 *             thrown when the service states that a newer version of the
	 *             app needs to be installed to be able to complete this request
	 */
	protected HttpResponse execute(final String path, final HttpEntity entity)
			throws ServiceClientProtocolException, NoSuchAlgorithmException,
			CertificateException, KeyStoreException, ClientProtocolException,
			IOException, ServiceAuthorizationException,
			ServiceCommunicationException, VersionUpdateException {
		HttpPost request = new HttpPost(
				serviceReferenceURIBase.toString() + path);
		if (entity != null)
			request.setEntity(entity);

		return execute(request);
	}

	protected HttpResponse execute(final HttpUriRequest request)
			throws ServiceClientProtocolException, NoSuchAlgorithmException,
			CertificateException, KeyStoreException, ClientProtocolException,
			IOException, ServiceAuthorizationException,
			ServiceCommunicationException, VersionUpdateException {

		long start = new Date().getTime();
		if (request instanceof HttpEntityEnclosingRequestBase) {
			HttpEntity entity = ((HttpEntityEnclosingRequestBase) request)
					.getEntity();
			String uri = request.getRequestLine().getUri();
			uri = uri.substring(uri.lastIndexOf("/") + 1);
		}

		// Add all headers to the request
		AddHeaders(request);
		HttpContext context = createHttpContext();

		start = new Date().getTime();
		HttpResponse response = null;
		try {
			response = client.execute(request, context);
		} catch (ClientProtocolException e) {
			throw new ServiceClientProtocolException(
					R.string.wcf_clientprotocolexception, e);
		} catch (SocketException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (request != null && response == null)
				request.abort();
		}
		ThrowOnError(response);

		return response;
	}

	private HttpContext createHttpContext() {
		AuthScope authscope = new AuthScope(serviceReferenceURIBase.getHost(),
				serviceReferenceURIBase.getPort());
		HttpContext context = new BasicHttpContext();
		if (user != null && user.getUsernamePasswordCredentials() != null) {
			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(authscope,
					user.getUsernamePasswordCredentials());
			context.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);
		}
		return context;
	}

	/**
	 * Toggles how long to wait at the most when trying to read data and the
	 * data is not yet available
	 * 
	 * @param milliseconds
	 *            the number of milliseconds to wait for 1 socket read
	 *            operation, default is 60,000ms in this instance
	 */
	public void setSocketTimeout(final int milliseconds) {
		this.socketTimeout = milliseconds;
		UpdateClient();
	}

	/**
	 * Toggles how long to wait at the most for establishing a connection
	 * 
	 * @param milliseconds
	 *            the number of milliseconds accepted for establishing a
	 *            connection, default is 8000ms when using this instance
	 */
	public void setConnectionTimeout(final int milliseconds) {
		this.connectionTimeout = milliseconds;
		UpdateClient();
	}

	/**
	 * Toggles if TCP No Delay should be turned on to update ASAP (turning it on
	 * helps but may cause issues for some)
	 * 
	 * @param value
	 *            true if TCP_NO_DELAY should be turned on, otherwise false
	 */
	public void setTcpNoDelay(final boolean value) {
		this.tcpNoDelay = value;
		UpdateClient();
	}

	private void UpdateClient() {
		if (client != null)
			synchronized (clientLock) {
				if (client != null) {
					final HttpParams params = createHttpParams();
					client.setParams(params);
				}
			}
	}

	private HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();

		// Max connections allowed
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 4);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
				new ConnPerRouteBean(2));
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpConnectionParams.setTcpNoDelay(params, this.tcpNoDelay);
		HttpConnectionParams.setConnectionTimeout(params,
				this.connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, this.socketTimeout);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf8");
		return params;
	}

	@SuppressWarnings("deprecation")
	private void AddProxyParam(final HttpParams params) {
		params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, GetProxyParamHost());
	}

	private HttpHost GetProxyParamHost() {
		String httpHost = System.getProperty("http.proxyHost");
		String httpsHost = System.getProperty("https.proxyHost");

		HttpHost host = null;
		if (httpHost != null && !StringUtils.IsNullOrWhiteSpace(httpHost))
			host = new HttpHost(httpHost,
					Integer.parseInt(System.getProperty("http.proxyPort")));
		else if (httpsHost != null && !StringUtils.IsNullOrWhiteSpace(httpsHost))
			host = new HttpHost(httpsHost,
					Integer.parseInt(System.getProperty("https.proxyPort")));

		return host == null ? ConnRouteParams.NO_HOST : host;
	}

	private void AddHeaders(final HttpUriRequest request) {
		AddAuthorizationHeader(request);
		AddCompressionHeader(request);
	}

	private void AddAuthorizationHeader(final HttpUriRequest request) {
		if (user == null)
			return;
		else if (!ReferenceUtils.HasActiveIdentityProvider()
				&& user.getUsernamePasswordCredentials() != null)
			request.setHeader("Authorization", "Basic "
					+ user.getBasic64AuthenticationCredentials());
		else if (ReferenceUtils.HasActiveIdentityProvider()) {
			List<BasicNameValuePair> tokens = new ArrayList<BasicNameValuePair>();
			if (ReferenceUtils.IsWebApi())
				tokens = OAuth2TokenProvider.GetHeaders();
			else {
				tokens = ActiveTokenProvider.GetHeaders();
				request.setHeader("Authorization", "Bearer");
			}

			for (BasicNameValuePair token : tokens)
				request.addHeader(token.getName(), token.getValue());
		} else {
			// Add cookie below if needed
			final String cookie = user
					.getBasic64AuthenticationCredentials();
			request.setHeader("Authorization", "FedAuth");
			request.addHeader("Cookie", cookie);
		}
	}

	private void AddCompressionHeader(final HttpUriRequest request) {
		// Set some headers to make it easier for the server to understand
		if (!request.containsHeader("Accept-Encoding")
				&& compression != Compression.None)
			request.setHeader("Accept-Encoding",
					compression == Compression.Deflate ? "deflate" : "gzip");
		if (!request.containsHeader("Accept-Charset"))
			request.setHeader("Accept-Charset", "utf-8");
		if (!request.containsHeader("Content-Encoding"))
			request.setHeader("Content-Encoding",
					compression == Compression.Deflate ? "deflate" : "gzip");
		else {
			request.removeHeaders("Content-Encoding");
		}
	}

	protected static boolean isErrorStatusCode(final HttpResponse response) {
		return response.getStatusLine().getStatusCode() != HttpStatus.SC_OK;
	}

	protected void ThrowOnError(final HttpResponse response)
			throws ServiceAuthorizationException,
			ServiceCommunicationException, VersionUpdateException {
		// Prepare error details for any thrown exception
		if (isErrorStatusCode(response)) {
			final int code = response.getStatusLine().getStatusCode();
			final ErrorInformation error = TryReadErrorInformation(response);
			final String description = response.getStatusLine()
					.getReasonPhrase();

			ThrowIfForbidden(code, error);
			ThrowIfVersionServiceError(code, description, error);
			ThrowIfServiceError(code, description, error);
		}
	}

	private ErrorInformation TryReadErrorInformation(
			final HttpResponse response) {
		try {
			final JSONObject data = EntityUtilsWrapper
					.tryParseJSONObject(response.getEntity());
			if (data != null)
				return ErrorInformationJsonDeserializer.Deserialize(data);
		} catch (Exception e) { /* Do not handle this error, it is unnecessary */
		}
		return null;
	}

	protected void ThrowIfForbidden(final int statusCode,
			final ErrorInformation information)
			throws ServiceAuthorizationException {
		// Authorization issue, notify!
		if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
			final ServiceAuthorizationException sAEx = new ServiceAuthorizationException(
					R.string.wcf_forbidden);
			sAEx.setErrorInformation(information);
			throw sAEx;
		}
	}

	protected void ThrowIfVersionServiceError(final int statusCode,
			final String description, final ErrorInformation information)
			throws VersionUpdateException {
		// A newer app version is required, notify!
		if (statusCode == 505) {
			final VersionUpdateException sUEx = new VersionUpdateException(
					R.string.wcf_versionupdaterequired, StringUtils
							.IsNullOrWhiteSpace(description) ? "A new version is required."
							: description);
			sUEx.setErrorInformation(information);
			throw sUEx;
		}
	}

	protected void ThrowIfServiceError(final int statusCode,
			final String description, final ErrorInformation information)
			throws ServiceCommunicationException {
		// All other service error codes to be thrown here
		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_UNAUTHORIZED && statusCode != HttpStatus.SC_FORBIDDEN
				&& statusCode != HttpStatus.SC_NO_CONTENT) {
			final ServiceCommunicationException sAEx = new ServiceCommunicationException(
					statusCode, StringUtils.IsNullOrWhiteSpace(description) ? "The requested action could not be handled as the user was forbidden."
							: description);
			sAEx.setErrorInformation(information);
			throw sAEx;
		}
	}
}

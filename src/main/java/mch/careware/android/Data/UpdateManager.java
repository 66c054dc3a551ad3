package mch.careware.android.Data;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.KeyStore;

import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Global;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.IDownloadUpdate;
import mch.careware.android.WCF.JSON.JSONUpdateServiceClient;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

/**
 * Wraps the update service client together with a connection monitor.
 */
public class UpdateManager {

	/**
	 * A non-static inner class, so instances need an enclosing UpdateManager.
	 */
	public class CannotRetrieveUpdateInformation extends Exception {
		private static final long serialVersionUID = -405812892413799395L;
	}

	private JSONUpdateServiceClient onlineClient;
	private ConnectionMonitor connectionMonitor;

	/**
	 * The monitor starts before the client is built. If client creation throws, the error is only
	 * printed and onlineClient stays null, which SetCompressionType reports as false and the other
	 * service calls report as an IllegalStateException.
	 */
	UpdateManager(Global global, KeyStore ks, URI uri) {
		
		onlineClient = null;
		
		connectionMonitor = new ConnectionMonitor();
		connectionMonitor.startListening(global);
		
		try {
			onlineClient = new JSONUpdateServiceClient(ks, uri);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Change the compression type of the service communication class
	 * 
	 * @param type
	 * @return False is service is offline / non-existent
	 */
	public boolean SetCompressionType(ACarewareServiceClient.Compression type) {

		if (onlineClient == null) {
			return false;
		}

		onlineClient.SetCompressType(type);

		return true;

	}

	private JSONUpdateServiceClient client() {
		if (onlineClient == null) {
			throw new IllegalStateException("Update service client could not be created");
		}
		return onlineClient;
	}

	/**
	 * @return The current compression type
	 */
	public ACarewareServiceClient.Compression GetCompressionType() {

		return client().GetCompressType();
	}

	/**
	 * 
	 * @return TRUE if the connection monitor reports a connected state
	 */
	public boolean IsSafelyConnected() {
		// Reports only the monitor's state, independent of whether the client was created.
		return connectionMonitor.getState() == ConnectionMonitor.State.CONNECTED;
	}

	/**
	 * Checks if there is an update available for the given application version
	 * 
	 * @param applicationVersion
	 * 
	 * @return TRUE if an update is available
	 * 
	 * @throws ServiceClientProtocolException
	 * @throws ServiceAuthorizationException
	 * @throws CommunicationOfflineException
	 * @throws ServiceCommunicationException
	 */
	public boolean IsUpdateAvailable(String applicationVersion) throws ServiceClientProtocolException,
			ServiceAuthorizationException, CommunicationOfflineException,ServiceCommunicationException{

		return client().IsUpdateAvailable(applicationVersion);
	}
	
	public String GetUpdateLocation(String applicationVersion) throws ServiceClientProtocolException,
	ServiceAuthorizationException, CommunicationOfflineException,ServiceCommunicationException{
		
		return client().GetUpdateLocation(applicationVersion);
	}
	
	public String LatestAvailableUpdate() throws ServiceClientProtocolException,
	ServiceAuthorizationException, CommunicationOfflineException,ServiceCommunicationException{
		
		return client().LatestAvailableUpdate();
	}

	/**
	 * Stops the monitor started in the constructor; the timing depends on the garbage collector.
	 */
	public void finalize() throws Throwable {
		
		onlineClient = null;
		
		if (connectionMonitor != null) {
			connectionMonitor.stopListening();
			connectionMonitor = null;
		}

		super.finalize();
	}

	/**
	 * Writes the downloaded file into output; interruptCallback is passed through to the client
	 * unchanged.
	 */
	public void DownloadFile(String location, OutputStream output, IDownloadUpdate interruptCallback) throws ServiceClientProtocolException,
	ServiceAuthorizationException, CommunicationOfflineException,ServiceCommunicationException{
		client().DownloadFile(location, output, interruptCallback);
	}
}

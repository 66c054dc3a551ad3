/*
 * Wraps one JSON sync service client and a connection monitor for the sync workflow. Failures from
 * service calls become numeric result codes in PerformSync, a false answer in HasSyncSucceeded, or
 * rethrown service exceptions in RegisterSyncStart and RegisterSyncEnd. The client keeps the last
 * user given to it. SetUser, PerformSync and HasSyncSucceeded therefore change the user that later
 * RegisterSyncStart and RegisterSyncEnd calls run with. The monitor only serves IsSafelyConnected
 * and is stopped in finalize.
 */
package mch.careware.android.Data;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.Date;

import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncObject;
import mch.careware.android.Sync.SyncObjectResult;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.JSON.JSONSyncServiceClient;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import mch.careware.android.WCF.wcfUser;

import org.json.JSONException;

/**
 * 
 * Class used to perform synchronisation calls on the sync service.
 */
public class SyncManager {

	private JSONSyncServiceClient onlineClient;
	private ConnectionMonitor connectionMonitor;

	/**
	 * The monitor starts listening before the client is built. Any exception while building the
	 * client is printed and swallowed, leaving onlineClient null. The compression, user,
	 * PerformSync and HasSyncSucceeded methods check for that null.
	 */
	SyncManager(Global global, KeyStore ks, URI uri) {
		
		onlineClient = null;
		
		connectionMonitor = new ConnectionMonitor();
		connectionMonitor.startListening(global);
		
		try {
			onlineClient = new JSONSyncServiceClient(global.getWCFUser(), ks, uri);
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

	/**
	 * @return The current compression type, or null when there is no service client
	 */
	public ACarewareServiceClient.Compression GetCompressionType() {

		if (onlineClient == null) {
			return null;
		}

		return onlineClient.GetCompressType();
	}

	/**
	 * 
	 * @return TRUE if the connection monitor reports a connected state
	 */
	public boolean IsSafelyConnected() {
		// Reads the monitor's state at call time: any state other than CONNECTED gives false, and
		// the service client is not consulted.
		return connectionMonitor.getState() == ConnectionMonitor.State.CONNECTED;
	}
	
	/**
	 * With no client this returns quietly, so callers cannot tell that the user was not stored.
	 */
	public void SetUser(final wcfUser user) {
		if (onlineClient == null) {
			return;
		}
		onlineClient.setUser(user);
	}
	
	/**
	 * Performs a sync on the sync object given as parameter
	 * 
	 * @param SyncObject
	 * @param SyncStage
	 * 	
	 * @return SyncObjectResult The result of the sync, or an error result when the call failed
	 */
	public SyncObjectResult PerformSync(SyncObject<?> SyncObject, int SyncStage, final wcfUser user) {
		if (SyncObject == null)
			throw new NullPointerException("SyncObject cannot be null");
		if(user == null) {
			throw new NullPointerException("WCFUser cannot be null");
		}
		
		
		if (onlineClient == null) {
			// With no client the answer is the same code 2 used below for an offline connection,
			// and setSyncID is not called on it.
			return new SyncObjectResult(2);
		}
		
		// Replaces the client's user for this call and every later call until it is set again.
		onlineClient.setUser(user);
		long startMillis = new Date().getTime();
		LogUtils.LogSyncDebug("[SyncManager][PerformSync] Started");
		SyncObjectResult result = new SyncObjectResult();
		// The sync ID is set before the call. Each catch below builds a new result on which
		// setSyncID is not called.
		result.setSyncID(SyncObject.getSync_id());
		
		try {
			result.ReadFromJSON(onlineClient.PerformSync(SyncObject, SyncStage));
		} catch (CommunicationOfflineException coe) {
			result = new SyncObjectResult(2);
		} catch (ServiceClientProtocolException scpe) {
			result = new SyncObjectResult(3);
		} catch (ServiceAuthorizationException sae) {
			result = new SyncObjectResult(4);
		} catch (ServiceCommunicationException sce) {
			// Communication failures split on their code: 503 maps to result 7 and any other code
			// to 5, so a GetCode() of 500 gives 5.
			if(sce.GetCode() == 503){
				result = new SyncObjectResult(7);
			}else{
				result = new SyncObjectResult(5);
			}
		} catch (JSONException je) {
			result = new SyncObjectResult(6);
		} finally {
			// Runs on every path, including an unchecked exception escaping the call, so each
			// attempt logs its elapsed milliseconds.
			LogUtils.LogSyncDebug("[SyncManager][PerformSync] Finished in: " + (new Date().getTime() - startMillis) + "ms");
		}
		
		return result;
		
	}
	
	/**
	 * Checks whether the sync has succeeded on the service.
	 * 
	 * @param employeeContractID
	 * @param date
	 * @param syncObjectID
	 * 
	 * @return The service's answer, or false when the call failed
	 */
	public boolean HasSyncSucceeded(final int employeeContractID, final Date date, final int syncObjectID, final wcfUser user) {
		if(user == null) {
			throw new NullPointerException("WCFUser cannot be null");
		}
		
		if (onlineClient == null) {
			return false;
		}
		
		onlineClient.setUser(user);
		
		long startMillis = new Date().getTime();
		
		try {
			return onlineClient.HasSyncSucceeded(employeeContractID, DateTime.FormatDateTime(date), syncObjectID);

		} catch (CommunicationOfflineException coe) {
		} catch (ServiceClientProtocolException scpe) {
		} catch (ServiceAuthorizationException sae) {
		} catch (ServiceCommunicationException sce) {
		}
		
		// Reached after any of the four caught failures. False therefore means either the service
		// answered no or the call did not complete, and callers cannot tell these apart.
		return false;
	}
	
	public void RegisterSyncStart(SyncObject<?> SyncObject) throws ServiceCommunicationException, CommunicationOfflineException, JSONException, ServiceAuthorizationException {

		if (SyncObject == null)
			throw new NullPointerException("SyncObject cannot be null");
		
		long startMillis = new Date().getTime();

		try {
            onlineClient.RegisterSyncStart(SyncObject);
			return;
		} catch (CommunicationOfflineException coe) {
			throw coe;
		} catch (ServiceClientProtocolException scpe) {
			// A protocol failure is rethrown as a ServiceCommunicationException carrying a string
			// resource and the cause. The other failures pass through unchanged.
			throw new ServiceCommunicationException(R.string.wcf_clientprotocolexception, scpe);
		} catch (ServiceAuthorizationException sae) {
			throw sae;
		} catch (ServiceCommunicationException sce) {
			throw sce;
		}
	}

	/**
	 * Same flow and exception mapping as RegisterSyncStart, and it runs with whatever user the
	 * client currently holds.
	 */
	public void RegisterSyncEnd(SyncObject<?> SyncObject) throws ServiceCommunicationException, CommunicationOfflineException, JSONException, ServiceAuthorizationException {

		if (SyncObject == null)
			throw new NullPointerException("SyncObject cannot be null");
		
		long startMillis = new Date().getTime();

		try {
            onlineClient.RegisterSyncEnd(SyncObject);
			return;
		} catch (CommunicationOfflineException coe) {
			throw coe;
		} catch (ServiceClientProtocolException scpe) {
			throw new ServiceCommunicationException(R.string.wcf_clientprotocolexception, scpe);
		} catch (ServiceAuthorizationException sae) {
			throw sae;
		} catch (ServiceCommunicationException sce) {
			throw sce;
		}
	}  


	/**
	 * Setting the monitor to null after stopping it makes a repeated call skip stopListening;
	 * super.finalize runs last.
	 */
	public void finalize() throws Throwable {
		
		onlineClient = null;
		
		if (connectionMonitor != null) {
			connectionMonitor.stopListening();
			connectionMonitor = null;
		}

		super.finalize();
	}

}

/*
 * Keeps one shared instance of each service client and manager for the app, built lazily from a
 * trust store and two service URIs read from resources and stored settings. The creating getters
 * run Initialize so those are loaded before construction, set Deflate compression, then call
 * SetOtherInstances, which builds every other missing instance, so the first such call tries to
 * fill the whole set. Reload rereads the URIs and rebuilds everything, while ClearInstances only
 * drops the instances for the next getter to rebuild. Several constructors sit in try blocks that
 * swallow errors, so those getters can return null.
 */
package mch.careware.android.Data;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.Date;

import mch.careware.android.ApplicationConfig;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.JSON.JSONAttachmentServiceClient;
import mch.careware.android.WCF.JSON.JsonDistanceCalculatorClient;
import mch.careware.android.WCF.JSON.JsonRecordedExpenseClient;
import mch.careware.android.WCF.JSON.JsonSyncAttachmentUploadClient;

public class CommunicationFactory
{

	private static boolean isInitialized = false;
	/**
	 * Base URI for the main service; after loading it always ends in "/".
	 */
	private static URI serviceReference;
	/**
	 * Base URI for activation, read from a string resource with the same trailing-slash rule.
	 */
	private static URI activationServiceReference;
	/**
	 * Loaded once and shared by every client; Reload does not reload it.
	 */
	private static KeyStore trustStore;
    private static Object distanceCalculatorClientLock = new Object();
    private static Object recordedExpenseClientLock = new Object();
	
	private static OnOfflineManager onOfflineInstance = null;
	private static ActivationManager activationInstance = null;
	private static JSONAttachmentServiceClient attachmentService = null;
    private static JsonSyncAttachmentUploadClient attachmentUploadService = null;
	private static SyncManager syncInstance = null;
	private static UpdateManager updateInstance = null;
    private static JsonDistanceCalculatorClient distanceCalculatorClient = null;
    private static JsonRecordedExpenseClient recordedExpenseClient = null;
    /**
     * True only while SetOtherInstances runs; its finally block resets it.
     */
    private static boolean isSettingOtherInstances = false;

	
	/**
	 * Drops every instance without rereading URIs; the next creating getter rebuilds them all
	 * through SetOtherInstances.
	 */
	public static void ClearInstances()
	{
        if(onOfflineInstance != null) onOfflineInstance = null;
        if(updateInstance != null) updateInstance = null;
        if(syncInstance != null) syncInstance = null;
        if(activationInstance != null) activationInstance = null;
        attachmentService = null;
        attachmentUploadService = null;
        distanceCalculatorClient = null;
        recordedExpenseClient = null;
	}

    /**
     * Initialize runs first because the constructor takes trustStore and serviceReference; if
     * creation fails the field stays null and SetOtherInstances tries once more before returning.
     */
    public static synchronized JsonDistanceCalculatorClient GetJsonDistanceCalculatorClient()
    {
        if(distanceCalculatorClient == null) {
            synchronized (distanceCalculatorClientLock) {
                if(distanceCalculatorClient == null)
                {
                    Initialize();
                    CreateJsonDistanceCalculatorClient();
                }
            }
        }

        SetOtherInstances();

        return distanceCalculatorClient;
    }

    /**
     * Any exception leaves distanceCalculatorClient null with nothing logged.
     */
    private static void CreateJsonDistanceCalculatorClient() {
        try
        {
            distanceCalculatorClient = new JsonDistanceCalculatorClient(trustStore, serviceReference);
            distanceCalculatorClient.SetCompressType(ACarewareServiceClient.Compression.Deflate);

        } catch (Exception e) {
        }
    }


    /**
     * Same pattern as the distance calculator client: initialize, create, then fill the rest, with
     * one retry through SetOtherInstances on failure.
     */
    public static synchronized JsonRecordedExpenseClient GetRecordedExpenseClient()
    {
        if(recordedExpenseClient == null) {
            synchronized (recordedExpenseClientLock) {
                if(recordedExpenseClient == null)
                {
                    Initialize();
                    CreateRecordedExpenseClient();
                }
            }
        }

        SetOtherInstances();

        return recordedExpenseClient;
    }

    private static void CreateRecordedExpenseClient() {
        try
        {
            recordedExpenseClient =  new JsonRecordedExpenseClient(trustStore, serviceReference);
            recordedExpenseClient.SetCompressType(ACarewareServiceClient.Compression.Deflate);
        } catch (Exception e) {
        }
    }

	/**
	 * Retrieves a initialized JSONAttachmentServiceClient. If attachmentService is null remember to initialize it with the overloaded method.
	 * 
	 * @return	Returns a initialized JSONAttachmentServiceClient
	 */
	public static synchronized JSONAttachmentServiceClient getAttachmentCommunicationInstance()
	{
		return attachmentService;
	}
	/**
	 * Retrieves a initialized JSONAttachmentServiceClient. Makes sure it's initalized before returning.
	 * 
	 * @param		context		If attachmentService is null pass the context because context can change.
	 * @return		Returns a initialized JSONAttachmentServiceClient
	 */	
	public static synchronized JSONAttachmentServiceClient getAttachmentCommunicationInstance(Global context)
	{
		// A null context on first creation throws inside the try at getWCFUser, which is printed
		// and leaves attachmentService null.
		if (attachmentService == null)
		{
			// Locks ActivationManager.class, the same monitor used when creating the activation
			// manager and the upload client.
			synchronized (ActivationManager.class)
			{
				if (attachmentService == null)
				{
					Initialize();

					try
					{
						attachmentService = new JSONAttachmentServiceClient(context.getWCFUser(), trustStore, serviceReference);
						attachmentService.SetCompressType(ACarewareServiceClient.Compression.Deflate);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
			}		
		}
		else if(context != null){
			refreshAttachmentInstanceContext(context);
		}
		
		SetOtherInstances();
		
		return attachmentService;
	}

    /**
     * Retrieves a initialized JsonSyncAttachmentUploadClient. If attachmentUploadService is null remember to initialize it with the overloaded method.
     *
     * @return	Returns a initialized JsonSyncAttachmentUploadClient
     */
    public static synchronized JsonSyncAttachmentUploadClient getSyncAttachmentUploadCommunicationInstance()
    {
        return attachmentUploadService;
    }
    /**
     * Retrieves a initialized JsonSyncAttachmentUploadClient. Makes sure it's initalized before returning.
     *
     * @param		context		If attachmentUploadService is null pass the context because context can change.
     * @return		Returns a initialized JsonSyncAttachmentUploadClient
     */
    public static synchronized JsonSyncAttachmentUploadClient getSyncAttachmentUploadCommunicationInstance(Global context)
    {
        if (attachmentUploadService == null)
        {
            synchronized (ActivationManager.class)
            {
                if (attachmentUploadService == null)
                {
                    Initialize();

                    try
                    {
                        // Unlike the attachment client, this one is built without a user taken
                        // from the context.
                        attachmentUploadService = new JsonSyncAttachmentUploadClient(trustStore, serviceReference);
                        attachmentUploadService.SetCompressType(ACarewareServiceClient.Compression.Deflate);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if(context != null){
            refreshAttachmentUploadInstanceContext(context);
        }

        SetOtherInstances();

        return attachmentUploadService;
    }
	public static void refreshAttachmentInstanceContext(Global context)
	{
		if (context != null) {
			synchronized (SyncManager.class) {
				if (context != null) {
					syncInstance.SetUser(context.getWCFUser());
				}
			}
		}
	}

    public static void refreshAttachmentUploadInstanceContext(Global context)
    {
        if (context != null) {
            synchronized (SyncManager.class) {
                if (context != null) {
                    syncInstance.SetUser(context.getWCFUser());
                }
            }
        }
    }
	
	public static synchronized ActivationManager getActivationInstance(Global context)
	{
		if(activationInstance == null)
		{
			synchronized (ActivationManager.class) {
				if(activationInstance == null)
				{
					
					Initialize();
					
					// Built on activationServiceReference, not the main serviceReference the other
					// instances use.
					activationInstance = new ActivationManager(context, trustStore, activationServiceReference);
					activationInstance.SetCompressionType(ACarewareServiceClient.Compression.Deflate);
				}
			}
		}
		
		SetOtherInstances();
		
		return activationInstance;
	}

	public static synchronized OnOfflineManager getOnOffLineInstance() {
		// Uses the application-wide context and never forces a refresh.
		return getOnOffLineInstance(Global.getGlobalApplicationContext(), false);
	}

	public static synchronized OnOfflineManager getOnOffLineInstance(Global context)
	{
		return getOnOffLineInstance(context, false);
	}

	/**
	 * forceRefreshContext is passed on as keepUser, so a forced refresh of an existing manager
	 * swaps only its context and keeps its user; without it an existing instance is returned
	 * unchanged.
	 */
	public static synchronized OnOfflineManager getOnOffLineInstance(Global context, boolean forceRefreshContext)
	{
		if (onOfflineInstance == null)
		{
			synchronized (OnOfflineManager.class) {
				if (onOfflineInstance == null) {
					LogUtils.LogDebug("OnOfflineManager: onOfflineInstance was null");
					Initialize();

					// getWCFUser is called outside any try, so context must be non-null when the
					// manager is first built.
					onOfflineInstance = new OnOfflineManager(context, context.getWCFUser(), trustStore, serviceReference);
					onOfflineInstance.SetCompressionType(ACarewareServiceClient.Compression.Deflate);
				}
			}		
		}
		else if (context != null && forceRefreshContext) {
			refreshOnOfflineManagerContext(context, forceRefreshContext);
		}
		
		SetOtherInstances();
		
		return onOfflineInstance;
	}
	
	public static synchronized SyncManager getSyncInstance()
	{
		return syncInstance;
	}
	
	public static synchronized SyncManager getSyncInstance(Global context)
	{
		return getSyncInstance(context, false);
	}

	public static synchronized SyncManager getSyncInstance(Global context, boolean forceRefreshContext)
	{
		if (syncInstance == null)
		{
			synchronized (SyncManager.class) {
				if (syncInstance == null) {
					LogUtils.LogDebug("OnOfflineManager: syncInstance was null");
					Initialize();

					syncInstance = new SyncManager(context, trustStore, serviceReference);
					syncInstance.SetCompressionType(ACarewareServiceClient.Compression.Deflate);
				}
			}		
		}
		else if (context != null && forceRefreshContext) {
			refreshOnOfflineManagerContext(context, forceRefreshContext);
		}
		
		SetOtherInstances();
		
		return syncInstance;
	}
	
	public static synchronized UpdateManager getUpdateInstance()
	{
		return updateInstance;
	}	
	
	/**
	 * An existing instance is returned as is; the context only matters on first creation.
	 */
	public static synchronized UpdateManager getUpdateInstance(Global context)
	{
		if (updateInstance == null)
		{
			synchronized (UpdateManager.class) {
				if (updateInstance == null) {
					LogUtils.LogDebug("OnOfflineManager: updateInstance was null");
					Initialize();

					updateInstance = new UpdateManager(context, trustStore, serviceReference);
					updateInstance.SetCompressionType(ACarewareServiceClient.Compression.Deflate);
				}
			}		
		}
		
		SetOtherInstances();
		
		return updateInstance;
	}

	public static synchronized boolean isInitialized()
	{
		return isInitialized;
	}
	
	/**
	 * Initialize(true) runs first so the rebuilt instances use freshly read URIs; the trust store
	 * is kept.
	 */
	public static synchronized void Reload()
	{
		Initialize(true);
		ReloadInstances();
	}
	
	/**
	 * Clearing every field before SetOtherInstances makes it rebuild all of them in one pass.
	 */
	private static void ReloadInstances()
	{
		onOfflineInstance = null;
		updateInstance = null;
		syncInstance = null;
		activationInstance = null;
		attachmentService = null;
        attachmentUploadService = null;
        distanceCalculatorClient = null;
        recordedExpenseClient = null;

		SetOtherInstances();
	}
	
	/**
	 * Fills each missing instance using the application context. The getters call back into this
	 * method; a nested call returns at once, so a getter whose field stays null does not loop. Static
	 * synchronized methods share the class lock, which is reentrant.
	 */
	private static void SetOtherInstances()
	{
		if (isSettingOtherInstances) return;
		isSettingOtherInstances = true;
		try {
		Global context = Global.getGlobalApplicationContext();
		
		if (onOfflineInstance == null) getOnOffLineInstance(context, true);
		if (syncInstance == null) getSyncInstance(context, true);
		if (updateInstance == null) getUpdateInstance(context);
		if (attachmentService == null){
			CommunicationFactory.getAttachmentCommunicationInstance(context);
		}

        if (attachmentUploadService == null){
            CommunicationFactory.getSyncAttachmentUploadCommunicationInstance(context);
        }

        // These two clients are built directly, relying on the trust store and URIs loaded by
        // earlier Initialize calls.
        if(distanceCalculatorClient == null)
        {
            CreateJsonDistanceCalculatorClient();
        }

        if(recordedExpenseClient == null)
        {
            CreateRecordedExpenseClient();
        }

		if (activationInstance == null) getActivationInstance(context);		
		} finally {
			isSettingOtherInstances = false;
		}
	}
	
	private static void Initialize()
	{
		Initialize(false);
	}
	
	/**
	 * force rereads both URIs; the trust store is loaded only while it is still null.
	 */
	private static void Initialize(boolean force)
	{
		Global context = Global.getGlobalApplicationContext();
		
		if (trustStore == null) loadTrustStore(context);
		if (force || activationServiceReference == null) loadActivateReference(context);
		if (force || serviceReference == null) loadServiceReference(context);
	}
	
	/**
	 * Loads the raw truststore resource into a default-type KeyStore; load errors are ignored.
	 */
	private static void loadTrustStore(Global context)
	{
		long start = new Date().getTime();
		InputStream keyStoreStream = null;
		try
		{
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			keyStoreStream = context.getResources().openRawResource(R.raw.truststore);
			trustStore.load(keyStoreStream, "TRUSTSTORE_PASSWORD".toCharArray());
		}
		catch (Exception e)
		{
		}
		// Closing sits in its own try so it also runs after a failed load; if the resource never
		// opened, the null stream's exception is ignored too.
		try
		{
			keyStoreStream.close();
		}
		catch (Exception e)
		{
			
		}
	}
	
	private static void loadServiceReference(Global context)
	{
		long start = new Date().getTime();
		
		String serviceUri = getServerReference(context);
		// Appends a trailing slash only when missing, so a stored "svc" and "svc/" both become
		// "svc/".
		if (!serviceUri.endsWith("/")) serviceUri += "/";
		serviceReference = URI.create(serviceUri);
	}
	
	private static void loadActivateReference(Global context)
	{
		long start = new Date().getTime();
		
		String activateServiceUri = context.getResources().getString(R.string.activationServiceURI);
		if (!activateServiceUri.endsWith("/")) activateServiceUri += "/";
		activationServiceReference = URI.create(activateServiceUri);
	}
	
	/**
	 * A hardcoded reference from the app config wins, then an environment URI stored locally;
	 * otherwise the activation service URI also serves as the main service URI.
	 */
	private static String getServerReference(Global context)
	{
		if (ApplicationConfig.HasHardcodedReference(context)) return context.getResources().getString(R.string.carewareSmartServiceURI);
		if (ReferenceUtils.HasLocalReference()) return ReferenceUtils.GetStoredEnvironmentUri();
		else return context.getResources().getString(R.string.activationServiceURI);
	}

	/**
	 * keepUser true replaces only the manager's context; false also replaces its user with the
	 * context's WCF user. onOfflineInstance must already exist.
	 */
	public static void refreshOnOfflineManagerContext(Global context, boolean keepUser)
	{
		if (context != null) {
			synchronized (OnOfflineManager.class) {
				if (context != null) {
					if (!keepUser) {
						onOfflineInstance.setUser(context.getWCFUser());
					}
					onOfflineInstance.setContext(context);
				}
			}
		}
	}
	
	/**
	 * Only the user is refreshed, and only when keepUser is false; the sync manager's context is
	 * left as it was.
	 */
	public static void refreshSyncInstanceContext(Global context, boolean keepUser)
	{
		if (context != null)
		{
			synchronized(SyncManager.class) {
				
				if (context != null)
				{
					if(!keepUser)
					{
						syncInstance.SetUser(context.getWCFUser());
					}
				}
			}	
		}
	}
	
}

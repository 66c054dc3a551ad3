package mch.careware.android.Data;

import HelpLine.Application.Helpers.EncryptionHelper;
import HelpLine.Application.ReadModel.Mobile.EventAppointment;
import HelpLine.Forms.FormsDownloadManager;

import android.content.Context;
import android.database.SQLException;
import android.graphics.PointF;

import java.net.URI;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mch.careware.android.Adapter.AgendaAdapter;
import mch.careware.android.Adapter.AgendaHashAdapter;
import mch.careware.android.Adapter.CareInformationAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ClientNoteAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ContractorAdapter;
import mch.careware.android.Adapter.EmployeeAdapter;
import mch.careware.android.Adapter.EmployeeContractAdapter;
import mch.careware.android.Adapter.ListAdapter.ContactAdapter;
import mch.careware.android.Adapter.LocationInformationAdapter;
import mch.careware.android.Adapter.LocationRoomAdapter;
import mch.careware.android.Adapter.MessageAdapter;
import mch.careware.android.Adapter.RecordedExpenseAdapter;
import mch.careware.android.Adapter.ReferenceDataAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.UserAdapter;
import mch.careware.android.Adapter.UserScopeAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.AgendaMoveResult;
import mch.careware.android.Classes.AgendaPlanAddress;
import mch.careware.android.Classes.AgendaPlanResult;
import mch.careware.android.Classes.AgendaPlanViewItem;
import mch.careware.android.Classes.AgendaUpdateResult;
import mch.careware.android.Classes.ChartStatusEditResult;
import mch.careware.android.Classes.Claims.HelpLineClaim;
import mch.careware.android.Classes.ClientAgendaItem;
import mch.careware.android.Classes.ContactItem;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.EmployeeRoster;
import mch.careware.android.Classes.EmployeeRosterPeriodItem;
import mch.careware.android.Classes.Forms.FormContent;
import mch.careware.android.Classes.Forms.FormDefinition;
import mch.careware.android.Classes.HashCollectionItem;
import mch.careware.android.Classes.LocationRoom;
import mch.careware.android.Classes.Message;
import mch.careware.android.Classes.OverviewCorrectionCostItem;
import mch.careware.android.Classes.OverviewCorrectionItem;
import mch.careware.android.Classes.OverviewStatusItem;
import mch.careware.android.Classes.OverviewTotalCostItem;
import mch.careware.android.Classes.OverviewTotalItem;
import mch.careware.android.Classes.ServiceScheduleMomentResource;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.ToaEmployee;
import mch.careware.android.Classes.ToaStatusItem;
import mch.careware.android.Classes.TwoFactor.SecurityLevelType;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectInstallation;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectInstallationResult;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectRequest;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectResult;
import mch.careware.android.Classes.TwoFactor.TwoFactorStatus;
import mch.careware.android.Classes.TwoFactor.TwoFactorStatusResult;
import mch.careware.android.Classes.User;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Entities.Gui.ClientSearchItem;
import mch.careware.android.Entities.Gui.LocationSearchItem;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.Base64Hasher;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.EmployeePreferenceUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.JSON.JSONMobileServiceClient;
import mch.careware.android.WCF.JSON.JSONUtils;
import mch.careware.android.WCF.JSON.JSOTwoFactorServiceClient;
import mch.careware.android.WCF.JSON.JsonFormsClient;
import mch.careware.android.WCF.JSON.JsonRecordedExpenseClient;
import mch.careware.android.WCF.NoRightException;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import mch.careware.android.WCF.WCFCommunicationException;
import mch.careware.android.WCF.wcfUser;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes data requests to the online service clients when the connection monitor reports
 * connected, and to the local adapters otherwise. Most methods that return items give null or a
 * partial list instead of throwing.
 */
public class OnOfflineManager {
	
	private Global context;

	private ConnectionMonitor connectionMonitor;
	private JSONMobileServiceClient onlineClient;
	private JSOTwoFactorServiceClient twoFactorClient;
	private JsonFormsClient formsClient;
	private JsonRecordedExpenseClient expenseClient;

	
	/**
	 * If a client constructor throws, that client and every one created after it stay null, and
	 * the manager is still constructed.
	 */
	OnOfflineManager(Global context, wcfUser user, KeyStore keyStore, URI uri) {
		this.setContext(context);
		
		this.connectionMonitor = new ConnectionMonitor();
		// The monitor is started before the clients are built, so the connection state is known
		// even if client construction fails.
		this.connectionMonitor.startListening(context);
		try {
			this.expenseClient = new JsonRecordedExpenseClient(keyStore, uri);
			this.onlineClient = new JSONMobileServiceClient(user, keyStore, uri);
			this.twoFactorClient = new JSOTwoFactorServiceClient(user, keyStore, uri);

			// Forms service
			this.formsClient = new JsonFormsClient(user, keyStore, uri);

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only the mobile service client gets the new user. The other clients keep the user given at
	 * construction.
	 */
	public void setUser(wcfUser user) {
		this.onlineClient.setUser(user);
	}
	
	/**
	 * Set the compression type used to communicate with the servers.
	 */
	public boolean SetCompressionType(ACarewareServiceClient.Compression compression)
	{
		if (this.onlineClient != null)
		{
			this.onlineClient.SetCompressType(compression);
		}
		if (this.expenseClient != null)
		{
			this.expenseClient.SetCompressType(compression);
		}
		if (this.twoFactorClient != null)
		{
			this.twoFactorClient.SetCompressType(compression);
		}
		if (this.formsClient != null)
		{
			this.formsClient.SetCompressType(compression);
		}		
		return true;
	}
	
	/**
	 * Retrieves the type of compression used to communicate with the servers.
	 */
	public ACarewareServiceClient.Compression GetCompressionType()
	{
		// Only the mobile service client is consulted. None is returned when it was never created.
		if (this.onlineClient == null)
		{
			return ACarewareServiceClient.Compression.None;
		}
		else
		{
			return this.onlineClient.GetCompressType();
		}
	}

	public void setContext(Global context) {
		this.context = context;
	}
	
	/**
	 * Only the CONNECTED state counts. Every other monitor state is treated as offline.
	 */
	private boolean IsSafelyConnected()
	{
		return connectionMonitor.getState() == ConnectionMonitor.State.CONNECTED;
	}
	
	@Override
	public void finalize() throws Throwable {
		this.onlineClient = null;
		this.expenseClient = null;
		this.twoFactorClient = null;
		if (this.connectionMonitor != null)
		{
			this.connectionMonitor.stopListening();
			this.connectionMonitor = null;
		}

		 super.finalize();
	}
	
	HttpRequestBase lastRequest;
	/**
	 * Aborts the last started http via this OnOfflineManager
	 * You can call this method from an other thread when you want to abort the lastrequest.
	 */
	public void AbortLastRequest() {
		// An already aborted request is left alone. Only RetrieveUser sets this field.
		if (this.lastRequest != null && !this.lastRequest.isAborted())
			this.lastRequest.abort();
	}
		
	/**
	 * Gets the User object with full employeeinformation.
	 */
	private User GetUserOffline(User user) {
		if (user != null) {
			Employee employee = EmployeeAdapter.GetEmployee(context, user.getLogin());
			if (employee!=null) {
				employee.setContracts(EmployeeContractAdapter.GetEmployeeContractsWithCompetences(context, employee.getID()));
				user.setEmployeeInformation(employee);
			}
		}
		return user;
	}
	
	public Date RetrieveServerTime() throws WCFCommunicationException {
		return RetrieveServerTime(false);
	}
		
	/**
	 * With controledThrow false, the server is asked only when connected. Service errors fall back
	 * to the server time cached by ConfigAdapter. With controledThrow true, the server is always
	 * asked, errors propagate, and the cache is never read.
	 */
	public Date RetrieveServerTime(boolean controledThrow) throws WCFCommunicationException {
		long beforeCall = new Date().getTime();
		Date result = null;
		boolean backup = false;
		try {
			// With controledThrow true, the call goes out even when the monitor reports offline,
			// so the caller sees the real failure instead of a cached value.
			if (IsSafelyConnected() || controledThrow)
				result = onlineClient.GetServerTime();
		} catch (ServiceClientProtocolException e) {
			if (controledThrow)
				throw e;
			backup = true;
		} catch (CommunicationOfflineException e) {
			if (controledThrow)
				throw e;
			backup = true;
		} catch (ServiceAuthorizationException e) {
			if (controledThrow)
				throw e;
			backup = true;
		} catch (ServiceCommunicationException e) {
			if (controledThrow)
				throw e;
			backup = true;
		} finally {

		}
		// A fresh server time is cached here, and later offline calls return it from the cache.
		if (result != null) {
			ConfigAdapter configAdapter= new ConfigAdapter(context);
			configAdapter.setServerTime(result);
		} else if (backup || (!controledThrow && !IsSafelyConnected())) {
			try {
				ConfigAdapter adapter = new ConfigAdapter(context);
				result = adapter.getServerTime();
			} catch (NullPointerException | ParseException e) {
				// This retries once with controledThrow true. That path never reaches the cache
				// branch, so the recursion stops after one level.
				result = RetrieveServerTime(true);
			} 
		}
		// The caller gets an exception, never null: either the server returned nothing on a forced
		// call, or no time could be obtained at all.
		if (result == null)
			throw new WCFCommunicationException(R.string.wcf_offlinenotpossible);
		
		return result;
	}	

	/**
	 * Retrieve the configuration settings from the server.
	 * The adapters will AUTOMATICALLY make a copy of this data.
	 * When the configuration is already loaded and there you are offline this won't throw anything.
	 * 
	 * @throws ServiceClientProtocolException		Unable to decrypt call
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceAuthorizationException		Not authorized connection
	 */
	public void RetrieveConfig() 
			throws ServiceClientProtocolException,
			ServiceCommunicationException,
			ServiceAuthorizationException,
			WCFCommunicationException {
		
		RetrieveConfig(false);
	}
		
	/**
	 * Retrieve the configuration settings from the server.
	 * The adapters will AUTOMATICALLY make a copy of this data.
	 * When the configuration is already loaded and there you are offline this won't throw anything.
	 * 
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceAuthorizationException		Not authorized connection
	 * @throws WCFCommunicationException 
	 * @throws ServiceClientProtocolException 
	 */
	public void RetrieveConfig(boolean linkedToOffline) 
			throws ServiceCommunicationException,
			ServiceAuthorizationException,
			ServiceClientProtocolException,
			WCFCommunicationException {
		ConfigAdapter adapter = new ConfigAdapter(context);
			if (IsSafelyConnected() && !linkedToOffline) {
				try {
					long beforeCall = new Date().getTime();
					// The hash of the stored configuration is sent with the request, and the reply
					// is passed to setConfigurations.
					JSONObject configuration = onlineClient.RetrieveConfig(adapter.GetConfigurationsHash());
					adapter.setConfigurations(configuration);
				} catch (NullPointerException e) {
					throw e;
				} catch (ServiceClientProtocolException e) {
					throw e;
				} catch (ServiceAuthorizationException e) {
					throw e;
				} catch (CommunicationOfflineException e) {
					// An offline failure during the call falls back to the stored configuration
					// through the linkedToOffline path.
					RetrieveConfig(true);
				} catch (ServiceCommunicationException e) {
					throw e;
				} 
			} else if (!IsSafelyConnected() || linkedToOffline) {
				// If no config was already existing, then throw exception!
				if (!adapter.hasConfigurations()) {
						throw new WCFCommunicationException(R.string.wcf_offlinenotpossible);
				}
			}
		
	}

	/**
	 * Retrieve the reference data from the server and checks if there is any reachable.
	 * The adapters will AUTOMATICALLY make a copy of this data.
	 * FALSE will be returned when it's not possible to retrieve the reference data!
	 * Will be return true if it was able to be downloaded successfully or when there is already data available to be used.
	 * 
	 * @return Returns TRUE when data is available, FALSE when there is no data available or when there is an error occured!
	 * @throws WCFCommunicationException 
	 */
	public boolean RetrieveAndCheckReferenceData()
			throws WCFCommunicationException {
		long beforeCall = new Date().getTime();
		boolean availableDataCheck = false;
		ReferenceDataAdapter adapter;
		try {
			adapter = new ReferenceDataAdapter(context);
			availableDataCheck = adapter.hasReferenceData();
			if (IsSafelyConnected()) {
				HashMap<String, String> Hashes = null;
				if (availableDataCheck)
					Hashes = adapter.getReferenceDataHashes();	
				
				JSONObject webServiceResultData = onlineClient.RetrieveReferenceData(Hashes);
				adapter.setReferenceDataHashes(webServiceResultData);
			}
		} catch (CommunicationOfflineException e) {
			// Going offline during the call is tolerated only when reference data was already
			// stored before the call.
			if (!availableDataCheck)
				throw e;
			return true;
		} catch (WCFCommunicationException e) {
			throw e;
		} catch (Exception e) {
			// Any failure other than a WCFCommunicationException is wrapped with wcf_undefined, so
			// callers only deal with one exception family.
			throw new WCFCommunicationException(R.string.wcf_undefined, e);
		}
		finally {
		}
		
		// The result is re-read after the update, so a server reply that leaves no reference data
		// gives false.
		return adapter.hasReferenceData();
	}	

	/**
	 * Change password for the current logged in user.
	 * This method will only work when online.
	 * When doing this we will make automatically adjust for offline logon.
	 * If there are some machines with already an offline account, the offline logon will be refused again until there is an online connection made with the new password.
	 * Result 1:  The communication with the server is on a wrong protocol version.
	 * Result 2:  Availability of the communication with the server.
	 * Result 3:  There was a problem with the logon credentials or you havn't the rights to the service.
	 * Result 4:  It was unable to read all the data processed by the WebService.
	 * Result 5:  Unable to communicate with the server.
	 * Result 0:  All went ok.
	 */
	public int changePassword(String newPasswordToSet) {
		long beforeCall = new Date().getTime();
		// 5 also covers being offline and the server answering false. Only a true answer gives 0.
		int result = 5;
		
		if (IsSafelyConnected()) {
			try {
				if (onlineClient.ChangePassword(newPasswordToSet))
					result = 0;
			} catch (ServiceClientProtocolException e) {
				result = 1;
			} catch (CommunicationOfflineException e) {
				result = 2;
			} catch (ServiceAuthorizationException e) {
				result = 3;
			} catch (ServiceCommunicationException e) {
				result = 4;
			} finally {
			}
		}
		return result;
	}

	
	public Team getTeam(int teamId){
		return TeamAdapter.getTeam(teamId, context);
	}
		
	/**
	 * Retrieves the online agenda view
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceAuthorizationException		Not authorized connection
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 * @throws Exception 
	 */
	public boolean RetrieveServerAgendaView(Date date) 
			throws ServiceClientProtocolException,
			ServiceCommunicationException,
			ServiceAuthorizationException,
			CommunicationOfflineException, Exception {
		// This chains through the logged-in user's current contract. A null anywhere in that chain
		// throws NullPointerException before any call is made.
		return RetrieveServerAgendaView(context.getCurrentUser().getEmployeeInformation().getCurrentContract().getID(), date,false );
	}
	
	/**
	 * Retrieves the online agenda view
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceAuthorizationException		Not authorized connection
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 * @throws Exception 
	 */
	public boolean RetrieveServerAgendaView(Date date, boolean controledThrow) 
			throws ServiceClientProtocolException,
			ServiceCommunicationException,
			ServiceAuthorizationException,
			CommunicationOfflineException, Exception {
		return RetrieveServerAgendaView(context.getCurrentUser().getEmployeeInformation().getCurrentContract().getID(), date, controledThrow );
	}

	/**
	 * Retrieves the online agenda view
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws Exception 
	 */
	public boolean RetrieveServerAgendaView(int contractId, Date date) 
			throws ServiceClientProtocolException,
			ServiceCommunicationException,
			ServiceAuthorizationException,
			CommunicationOfflineException, Exception {
		return RetrieveServerAgendaView(contractId, date, false);
	}

	public boolean RetrieveServerAgendaView(int contractId, Date date, boolean controledThrow) 
			throws WCFCommunicationException 	{
		
			
		// Formatting the date happens before the connection check, so a null date fails even when
		// offline.
		LogUtils.LogSyncDebug("[OnOfflineManager][RetrieveServerAgendaView] Retrieving online agenda for: " + new SimpleDateFormat("yyyy-MM-dd").format(date));
		// When not connected, this returns false and leaves the local agenda untouched.
		if (IsSafelyConnected()) {
			long beforeCall = new Date().getTime();
			JSONObject webServiceResultData;
			try {
				AgendaAdapter adapter = new AgendaAdapter(context, contractId, date);
				AgendaHashAdapter hashAdapter = adapter.GetAgendaHashAdapter();
				// The hashes of the stored day are sent with the request, so the server can tell
				// which parts the device already has.
				Map<String, String> Hashes = hashAdapter.GetHashes();
				
				webServiceResultData = onlineClient.RetrieveAgendaView(contractId, date, Hashes);
				
				String encryption = EncryptionHelper.EnsureEncryption();

				// Without an encryption value the downloaded day is not stored at all, and the
				// method reports false.
				if (StringUtils.IsNullOrWhiteSpace(encryption)) {
					return false;
				}
				// The day must be stored before attachments and forms are downloaded, because
				// those downloads run after this point.
				adapter.insertDayView(webServiceResultData, encryption);
				// Start download of the attachments, if it is set in the preferences
				if (webServiceResultData != null && EmployeePreferenceUtils.getAutomaticallyDownloadAttachments()) {
					JSONArray attachments = webServiceResultData.optJSONArray("AttachmentInfo");
					if (attachments != null) {
						AutomaticDownloader downloader = new AutomaticDownloader(attachments);
						// The attachment download runs on its own thread and is not awaited. This
						// method returns before it finishes.
						Thread thread = new Thread(downloader);
						thread.start();
					}
				}
				
				// Form downloads start only when the server API level supports dynamic forms.
				if (ApiHelper.HasApiLevel(ApiLevel.DynamicForms)){
					// Start download of forms for agenda items
					FormsDownloadManager.StartDownloadForms();
					FormsDownloadManager.StartDownloadRecordedForms(encryption);
				}
				
					
			} catch (CommunicationOfflineException e) {
				if (controledThrow)
					throw e;
				return false;
			} catch (Exception e) {
				// Every failure other than going offline, including service and authorization
				// errors, is rethrown wrapped with wcf_undefined.
				throw new WCFCommunicationException(R.string.wcf_undefined, e);
			} finally {
				
			}
			// True only when the server returned day data.
			return webServiceResultData != null;
		}
		
		return false;
	}	
	
	/**
	 * Retrieves the client info from the client
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 */
	public void RetrieveClientInfo(int clientId, Date date, Integer appointmentId) 
		throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {	
		try {
			
			// Offline failures are swallowed here, and the caller relies on whatever is already
			// stored locally.
			RetrieveClientInfo(clientId, date, appointmentId, false);
		} catch (CommunicationOfflineException e) {
			// Ignore the offline exception, because we do an offline fallback.
		}
	}

	/**
	 * Retrieves the client info from the client
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 */
	public void RetrieveClientInfo(int clientId, Date date, Integer appointmentId, boolean controledThrow) 
		throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {		
		long beforeCall = new Date().getTime();
		try {
			JSONObject clientInfo = this.onlineClient.RetrieveClientInfo(clientId, DateTime.FormatDateTimeDay(date), appointmentId);
			ClientAdapter.InsertClientInfoOverview(context, clientInfo, appointmentId);
		} catch (CommunicationOfflineException e) {
			if (controledThrow)
				throw e;
		} finally {
			
		}
	}	
	
	/**
	 * Retrieves the client or location notes from the client
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 */
	public void RetrieveClientNotes(int clientId, Date date, int notetype, Integer planningappointment_id)
		throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {	
		try {
			RetrieveClientNotes(clientId, date, notetype, planningappointment_id, false);
		} catch (CommunicationOfflineException e) {
			// Ignore the offline exception, because we do an offline fallback.
		}
	}

	/**
	 * Retrieves the client or location notes from the client
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 * @throws ServiceAuthorizationException 
	 * @throws ServiceClientProtocolException 
	 */
	public void RetrieveClientNotes(int clientId, Date date, int notetype, Integer planningappointment_id, boolean controledThrow) 
		throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException, CommunicationOfflineException {		
		long beforeCall = new Date().getTime();
		try {
				JSONArray clientInfo = this.onlineClient.RetrieveClientNotes(clientId, DateTime.FormatDateTimeDay(date), notetype, planningappointment_id);
				ClientNoteAdapter.setClientNotes(context, date, clientInfo, notetype);	
		} catch (CommunicationOfflineException e) {
			if (controledThrow)
				throw e;
		} finally {

		}
	}	
	
	/**
	 * Retrieve unread messages
	 * The adapters will AUTOMATICALLY make a copy of this data.
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 * @throws NoSuchAlgorithmException 
	 */
	public void RetrieveUnreadMessages(int userId, Date startdate) throws NoSuchAlgorithmException, ServiceClientProtocolException, CommunicationOfflineException, ServiceAuthorizationException, ServiceCommunicationException {

		long beforeCall = new Date().getTime();
		try {
			if (IsSafelyConnected()) {				
				ArrayList<Integer> messageIds = MessageAdapter.GetUnreadMessageID(context, userId, startdate);
				String hash = Base64Hasher.CreateGenericSHA1Base64Hash(messageIds);
				
				JSONArray messages = onlineClient.RetrieveUnreadMessages(userId, DateTime.FormatDateTimeDay(startdate), messageIds,hash);
				// Unread messages are stored with type 2, and appointment messages are stored with
				// type 1.
				MessageAdapter.InsertMessages(context, startdate, messages, 2);
			}
		} catch (SQLException e) {

		} catch (JSONException e) {
			
		} finally {
			
		}
	}	
	
	/**
	 * Retrieve unread messages count
	 * The adapters will AUTOMATICALLY make a copy of this data.
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 * @throws NoSuchAlgorithmException 
	 */
	public int RetrieveUnreadMessagesCount(int userId, Date date) 
			throws NoSuchAlgorithmException, 
			ServiceClientProtocolException, 
			CommunicationOfflineException, 
			ServiceAuthorizationException, 
			ServiceCommunicationException {

		long beforeCall = new Date().getTime();
		try {
			if (IsSafelyConnected()) {				
				ArrayList<Integer> messageIds = MessageAdapter.GetUnreadMessageID(context, userId, date);
				String hash = Base64Hasher.CreateGenericSHA1Base64Hash(messageIds);
				JSONArray messages = onlineClient.RetrieveUnreadMessages(userId, DateTime.FormatDateTimeDay(date), messageIds,hash);
				MessageAdapter.InsertMessages(context, date, messages, 2);
			}
		} catch (SQLException e) {

		} catch (JSONException e) {
			
		} finally {
			
		}
		// The count is always read locally, so offline it returns the stored count.
		return MessageAdapter.GetUnreadMessageCount(context, userId, date);
	}	
	
	/**
	 * Retrieve unread appointment messages
	 * The adapters will AUTOMATICALLY make a copy of this data.
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 */
	public void RetrieveAppointmentMessages(int userId, Date date) 
		throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {

		long beforeCall = new Date().getTime();
		try {
			JSONArray messages = onlineClient.RetrieveAppointmentMessages(userId, DateTime.FormatDateTimeDay(date));
			MessageAdapter.InsertMessages(context, date, messages, 1);
		} catch (CommunicationOfflineException e) {

		} catch (SQLException e) {

		} catch (JSONException e) {
			
		} finally {
			
		}
	}	
	
	/**
	 * Retrieves the online care information
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 */
	public void RetrieveCareInformation(Date date, Integer clientID, Integer locationID) 
		throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {		
		
		try {
			RetrieveCareInformation(date, clientID, locationID, false);	
		} catch (CommunicationOfflineException e) {
			// Ignore the offline exception, because we do an offline fallback.
		}
	}
	
	/**
	 * Retrieves the online care information
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 */
	public void RetrieveCareInformation(Date date, Integer clientID, Integer locationID, boolean controledThrow) 
		throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException, CommunicationOfflineException {		
		
		long beforeCall = new Date().getTime();
		try {
			JSONArray careinformations = onlineClient.RetrieveCareInformation(DateTime.FormatDateTimeDay(date), clientID, locationID);
			CareInformationAdapter.InsertCareInformations(context, careinformations);
		} catch (CommunicationOfflineException e) {
			if (controledThrow)
				throw e;
				
		} finally {
			
		}
	}

	/**
	 * Retrieves the online ZOP information
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 * @throws JSONException 
	 */
	public ArrayList<Zop> RetrieveClientZopProducts(Date date, int clientID) 
			throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException, JSONException {
		try {
			// When offline, the locally stored products for this client and date are returned
			// instead.
			return RetrieveClientZopProducts(date, clientID, false);
		} catch (CommunicationOfflineException e) {
			return ZopProductAdapter.GetClientRegistrationZopProducts(context, clientID, date);
		}
	}

	/**
	 * Retrieves the online ZOP information
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 * @throws JSONException 
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 */
	public ArrayList<Zop> RetrieveClientZopProducts(Date date, int clientID,boolean controledThrow) 
			throws JSONException, CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		long beforeCall = new Date().getTime();
		try {
			JSONObject jso =  onlineClient.RetrieveClientZopProducts(DateTime.FormatDateTimeDay(date), clientID);
			
			// Zops and products are replaced only when the reply holds a non-empty array. An empty
			// array leaves the previous rows in place.
			if (!JSONUtils.isNullOrEmpty(jso, "Zops")){
				ZopAdapter.setZops(context,jso.getJSONArray("Zops"));
			}
			if (!JSONUtils.isNullOrEmpty(jso, "ZopProducts")){
				ZopProductAdapter.setZopProducts(context,jso.getJSONArray("ZopProducts"));
			}
			

			// A present Contractors value, even an empty one, replaces the contractors. Only a
			// null value clears them.
			if (!JSONUtils.isNull(jso, "Contractors")){
				List<UUID> contractorIds = ContractorAdapter.SetContractors(clientID, jso.optJSONArray("Contractors"));
				// Now add the corresponding phonenumbers and email addresses
				ContractorAdapter.SetContractorPhoneNumbers(contractorIds, jso.optJSONArray("ContractorPhoneNumbers"));
				ContractorAdapter.SetContractorEmails(contractorIds, jso.optJSONArray("ContractorEmails"));
			}
			else{
				ContractorAdapter.ClearContractors(clientID);
			}
			
		} catch (CommunicationOfflineException e) {
			if (controledThrow)
				throw e;	
		} finally {
		}
		// The result always comes from the local store, whether or not the server call succeeded.
		return ZopProductAdapter.GetClientRegistrationZopProducts(context, clientID, date);
	}
	
	/**
	 * Retrieves the online LocationRooms information
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 * @throws JSONException 
	 */
	public ArrayList<LocationRoom> RetrieveLocationRooms(Date date, int clientID) 
			throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException, JSONException {
		try {
			return RetrieveLocationRooms(date, clientID, false);
		} catch (CommunicationOfflineException e) {
			return LocationRoomAdapter.GetLocationRegistrationLocationRooms(context, clientID, date);
		}
	}
	
	/**
	 * Retrieves the online LocationsRooms information
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 * @throws JSONException 
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 */
	public ArrayList<LocationRoom> RetrieveLocationRooms(Date date, int LocationID,boolean controledThrow) 
			throws JSONException, CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		long beforeCall = new Date().getTime();
		try {
			JSONArray jsonLocationRooms =  onlineClient.RetrieveLocationRooms(DateTime.FormatDateTimeDay(date), LocationID);
			// Rooms are stored only when the reply is non-empty. The returned list is always read
			// locally.
			if (!JSONUtils.isNullOrEmpty(jsonLocationRooms)){
				LocationRoomAdapter.setLocationRooms(context,jsonLocationRooms);
			}
			
		} catch (CommunicationOfflineException e) {
			if (controledThrow)
				throw e;	
		} finally {
		}
		return LocationRoomAdapter.GetLocationRegistrationLocationRooms(context, LocationID, date);
	}
	
	
	/**
	 * Retrieves the online location information
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 */
	public void RetrieveLocationInfo(Date date, Integer locationId) 
		throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		try {
			RetrieveLocationInfo(date, locationId, false);	
		} catch (CommunicationOfflineException e) {
			// Ignore the offline exception, because we do an offline fallback.
		}
	}
	
	
	/**
	 * Retrieves the online location information
	 * The adapters will AUTOMATICALLY make a copy of this data
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceClientProtocolException 
	 * @throws ServiceAuthorizationException 
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 */
	public void RetrieveLocationInfo(Date date, Integer locationId, boolean controledThrow) 
		throws ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException, CommunicationOfflineException {
		long beforeCall = new Date().getTime();
		try {
			JSONObject locationInformations = onlineClient.RetrieveLocationInfo(DateTime.FormatDateTimeDay(date), locationId);
			LocationInformationAdapter LIA = new LocationInformationAdapter(context);
			LIA.InsertLocationInformations(locationInformations);
		} catch (CommunicationOfflineException e) {
			if (controledThrow)
				throw e;	
		} finally {
		}		
	}


	/**
	 * Retrieves the user scopes of the employee.
	 * This function is able to make use of the hashing mechanism.
	 * So the retrieved scopes will be adjusted into the existing scopes.
	 * @throws CommunicationOfflineException 
	 * @throws ServiceCommunicationException 		Server occured an error
	 * @throws ServiceAuthorizationException 		Not authorized connection
	 * @throws ServiceClientProtocolException 		Failed decrypting the call
	 */
	public boolean RetrieveEmployeeContractScopes(User user, boolean linkedToOffline) 
			throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {		
		
		int contractId = user.getEmployeeInformation().getCurrentContract().getID();
		int userId = user.getEmployeeInformation().getCurrentContract().getUserID();
		
		boolean hasScopes = UserScopeAdapter.HasScopes(context, userId);
		
		// Start the actual function
		try {
			UserScopeAdapter adapter = new UserScopeAdapter(context, userId);
			Map<String, String> hashes = adapter.GetUserScopeRightHashes();
			// An empty hash map is sent as null, the same as having no stored scopes.
			if (hashes.size() == 0)
				hashes = null;
			
			JSONObject scopes = null;
			
			// Retrieve scopes
			scopes = onlineClient.RetrieveEmployeeContractScopes(contractId, hashes);
			if (scopes != null)
				adapter.InsertScopes(scopes);
		} catch (CommunicationOfflineException e) {
			// Going offline is fatal only when no scopes are stored, or when the caller asked for
			// the offline-linked behaviour.
			if (!hasScopes || linkedToOffline){
				throw e;
			}			
		} catch (ServiceClientProtocolException e) {
			throw e;
		} catch (ServiceAuthorizationException e) {
			throw e;
		} catch (ServiceCommunicationException e) {
			throw e;
		} catch (Throwable t) {
		} finally {
		}
		
		// The value is re-read so the result reflects the store after a possible insert.
		hasScopes =UserScopeAdapter.HasScopes(context, userId);
		return hasScopes;
	}
	
		

	/**
	 * Retrieves the status of the weeks of the given date range.
	 * DateTo will be rounded to dateto 00:00 of this day. So the queried range is not reaching this day.
	 * 
	 * The adapters will AUTOMATICALLY make a copy of this data
	 */
	public List<OverviewStatusItem> RetrieveOverviewStatus(int contractid, Date DateFrom, Date DateTo,int messagestatus) {
		List<OverviewStatusItem> items = null;
		try {
						
			JSONArray weekStatuses = onlineClient.RetrieveOverviewStatus(contractid, DateTime.FormatDateTimeDay(DateFrom), DateTime.FormatDateTimeDay(DateTo),messagestatus);
				
			if (weekStatuses != null) {
				items = new ArrayList<OverviewStatusItem>(weekStatuses.length());
				for (int i = 0; i < weekStatuses.length(); i++) {
					OverviewStatusItem item = new OverviewStatusItem();

					JSONObject obj = weekStatuses.getJSONObject(i);
					item.setMessageStatus(obj.getInt("MessageStatus"));
					item.setStartDate(DateTime.ParseDateTimeDay(obj.getString("StartDate")));
					JSONArray days = obj.getJSONArray("Statuses");
					List<String> weekdays = new ArrayList<String>(days.length());
					for (int a = 0; a < days.length(); a++) {
						weekdays.add(days.getString(a));
					}
					item.setStatuses(weekdays);
					

					items.add(item);
				}
			}
			//Fill the local database with information
			ChartStatusAdapter.StoreWeeks(context, contractid, items, messagestatus, DateFrom, DateTo);
						
		} catch (Throwable t) {

		} finally {
			
		}
		return items;
	}
	
	/**
	 * Retrieves the basic day total of all days of the week of the given startdate
	 */
	public List<OverviewTotalItem> RetrieveOverviewWeekTotals(int contractid, Date DateFrom, Date DateTo) {
		List<OverviewTotalItem> items = null;
		try {
						
			JSONArray totals = onlineClient.RetrieveOverviewWeekTotals(contractid, DateTime.FormatDateTimeDay(DateFrom), DateTime.FormatDateTimeDay(DateTo));
				
			if (totals == null)
				return null;
			
			items = new ArrayList<OverviewTotalItem>();
			for (int i = 0; i < totals.length(); i++) {
				OverviewTotalItem item = new OverviewTotalItem(context);
				JSONObject obj = totals.getJSONObject(i);
				
				item.setDate(DateTime.ParseDateTimeDay(obj.getString("TotalDate")));
				item.setChartstatus(obj.getString("ChartStatus"));
				item.setMinutes(obj.getInt("Minutes"));
				item.setMinutesOrt(obj.getInt("MinutesOrt"));
				item.setClientMinutes(obj.getInt("ClientMinutes"));
				item.setClientMinutesOrt(obj.getInt("ClientMinutesOrt"));
				item.setOfficeMinutes(obj.getInt("OfficeMinutes"));
				item.setOfficeMinutesOrt(obj.getInt("OfficeMinutesOrt"));
				item.setLocationMinutes(obj.getInt("LocationMinutes"));
				item.setLocationMinutesOrt(obj.getInt("LocationMinutesOrt"));
				item.setTravelMinutes(obj.getInt("TravelMinutes"));
				item.setTravelMinutesOrt(obj.getInt("TravelMinutesOrt"));
				item.setIsEditable(obj.getBoolean("IsEditable"));
				item.setClientHasConflict(obj.getBoolean("ClientHasConflict"));
				item.setClientHasMark(obj.getBoolean("ClientHasMark"));
				item.setOfficeHasConflict(obj.getBoolean("OfficeHasConflict"));
				item.setOfficeHasMark(obj.getBoolean("OfficeHasMark"));
				item.setLocationHasConflict(obj.getBoolean("LocationHasConflict"));
				item.setLocationHasMark(obj.getBoolean("LocationHasMark"));
				item.setTravelHasConflict(obj.getBoolean("TravelHasConflict"));
				item.setTravelHasMark(obj.getBoolean("TravelHasMark"));
				
				items.add(item);
			}
			
		} catch (Throwable t) {
			
		} finally {
			
		}
		return items;
	}
	
	/**
	 * Retrieves the cost day total of all days of the week of the given startdate
	 */
	public List<OverviewTotalCostItem> RetrieveOverviewWeekCostTotals(int contractid, Date DateFrom, Date DateTo) {
		List<OverviewTotalCostItem> items = null;
		try {
						
			JSONArray totals = onlineClient.RetrieveOverviewWeekCostTotals(contractid, DateTime.FormatDateTimeDay(DateFrom), DateTime.FormatDateTimeDay(DateTo));
				
			if (totals == null)
				return null;
			
			items = new ArrayList<OverviewTotalCostItem>();
			for (int i = 0; i < totals.length(); i++) {
				OverviewTotalCostItem item = new OverviewTotalCostItem(context);
				JSONObject obj = totals.getJSONObject(i);
				
				item.setDate(DateTime.ParseDateTimeDay(obj.getString("TotalDate")));
				item.setChartstatus(obj.getString("ChartStatus"));
				item.setIsEditable(obj.optBoolean("IsEditable"));
				if (JSONUtils.optBigDecimal(obj, "Total") != null)
					item.setValue(obj.getDouble("Total"));
				if (JSONUtils.optBigDecimal(obj, "KMValue") != null)
					item.setKilometers(obj.getDouble("KMValue"));
				if (JSONUtils.optBigDecimal(obj, "KMValueCurrency") != null)
					item.setKilometersValue(obj.getDouble("KMValueCurrency"));
				if (JSONUtils.optInteger(obj, "NUMValue") != null)
					item.setRestitutions(obj.getInt("NUMValue"));
				if (JSONUtils.optBigDecimal(obj, "NUMValueCurrency") != null)
					item.setRestitutionsValue(obj.getDouble("NUMValueCurrency"));
				if (JSONUtils.optInteger(obj, "CURValue") != null)
					item.setDeclarations(obj.getInt("CURValue"));
				if (JSONUtils.optBigDecimal(obj, "CURValueCurrency") != null)
					item.setDeclarationsValue(obj.getDouble("CURValueCurrency"));
				
				item.setKilometersHasConflict(obj.optBoolean("KMHasConflict"));
				item.setKilometersHasMark(obj.optBoolean("KMHasMark"));
				item.setRestitutionsHasConflict(obj.optBoolean("NUMHasConflict"));
				item.setRestitutionsHasMark(obj.optBoolean("NUMHasMark"));
				item.setDeclarationsHasConflict(obj.optBoolean("CURHasConflict"));
				item.setDeclarationsHasMark(obj.optBoolean("CURHasMark"));
				
				items.add(item);
			}
			
		} catch (Throwable t) {
			
		} finally {
			
		}
		return items;
	}
	
	/**
	 * Retrieve the corrections of a week back
	 */
	public List<OverviewCorrectionItem> RetrieveOverviewCorrections(int employee_id, Date datefrom, Date dateto) {
		List<OverviewCorrectionItem> items = null;
		
		try {
						
			JSONArray corrections = onlineClient.RetrieveOverviewCorrections(employee_id, DateTime.FormatDateTimeDay(datefrom), DateTime.FormatDateTimeDay(dateto));
				
			if (corrections == null)
				return null;
			
			items = new ArrayList<OverviewCorrectionItem>();
			for (int i = 0; i < corrections.length(); i++) {
				OverviewCorrectionItem item = new OverviewCorrectionItem(context);
				
				JSONObject obj = corrections.getJSONObject(i);
				item.setResourceTypeID(obj.getInt("ResourceTypeID"));
				item.setRow2(obj.getString("Title"));
				
				// A missing or empty RecordedID or AppointmentID becomes 0. A missing End becomes
				// DateTime.MinDate(). Start is required.
				item.setRecorded_id(JSONUtils.isNullOrEmpty(obj, "RecordedID") ? 0 : obj.getInt("RecordedID"));
				item.setStartTime(DateTime.ParseDateTime(obj.getString("Start")));
				item.setEndTime(JSONUtils.isNullOrEmpty(obj, "End") ? DateTime.MinDate() : DateTime.ParseDateTime(obj.getString("End")));
				item.setAppointment_id(JSONUtils.isNullOrEmpty(obj, "AppointmentID") ? 0 : obj.getInt("AppointmentID"));
				item.setAppointmentstatustype_id(obj.getInt("AppointmentStatusTypeID"));
				item.setConflictType(obj.getInt("CorrectionTypeID"));
				items.add(item);
			}
			
		} catch (Throwable t) {
			
		} finally {
			
		}
		return items;
	}
	
	/**
	 * Retrieve the cost corrections of a week back
	 */
	public List<OverviewCorrectionCostItem> RetrieveOverviewCostCorrections(int employee_id, Date datefrom, Date dateto) {
		List<OverviewCorrectionCostItem> items = null;
		
		try {
						
			JSONArray corrections = onlineClient.RetrieveOverviewCostCorrections(employee_id, DateTime.FormatDateTimeDay(datefrom), DateTime.FormatDateTimeDay(dateto));
				
			if (corrections == null)
				return null;
			
			items = new ArrayList<OverviewCorrectionCostItem>();
			for (int i = 0; i < corrections.length(); i++) {
				OverviewCorrectionCostItem item = new OverviewCorrectionCostItem(context);
				
				JSONObject obj = corrections.getJSONObject(i);
				item.setRecorded_id(JSONUtils.isNullOrEmpty(obj, "RecordedID") ? 0 : obj.getInt("RecordedID"));
				item.setDate(DateTime.ParseDateTime(obj.getString("Date")));
				item.setExpenseTitle(obj.getString("Title"));
				item.setConflictType(obj.getInt("CorrectionTypeID"));
				item.setExpenseType(obj.getString("ExpenseType"));
				item.setExpenseID(obj.getInt("ExpenseID"));
				
				if (JSONUtils.optBigDecimal(obj, "Value") != null){
					item.setRecordedValue(obj.getDouble("Value"));
				}
				// A missing or empty kilometre reading becomes 0.
				item.setKmBegin(JSONUtils.isNullOrEmpty(obj, "KmBegin") ? 0 : obj.getInt("KmBegin"));
				item.setKmEnd(JSONUtils.isNullOrEmpty(obj, "KmEnd") ? 0 : obj.getInt("KmEnd"));
				item.setLicensePlate(JSONUtils.optString(obj, "LicensePlate"));
				item.setLimitType(JSONUtils.optString(obj, "LimitType"));
				
				if (JSONUtils.optBigDecimal(obj, "LimitValue") != null){
					item.setLimitValue(obj.getDouble("LimitValue"));
				}
				
				item.setLimitPeriod(JSONUtils.optString(obj, "LimitPeriod"));
				items.add(item);
			}
			
		} catch (Throwable t) {
			
		} finally {
			
		}
		return items;
	}
	
	/**
	 * Sends the chartstatus to the server
	 */
	public List<ChartStatusEditResult> EditChartStatus(int contractid, List<Date> dates, int chartstatus, int messagestatus) {
		// The result is never null. A failure anywhere, including a null dates list, gives an
		// empty list or the results parsed so far.
		List<ChartStatusEditResult> results = new ArrayList<ChartStatusEditResult>(0);
		
		try {	
			List<String> stringDates = new ArrayList<String>();
			for (int i=0; i<dates.size();i++) {
				stringDates.add(DateTime.FormatDateTimeDay(dates.get(i)));
			}
											
			JSONArray resultItems = onlineClient.EditChartStatus(contractid, stringDates, chartstatus, messagestatus);
				
			if (!JSONUtils.isNullOrEmpty(resultItems))
				for (int i = 0; i < resultItems.length(); i++) {
					ChartStatusEditResult result = new ChartStatusEditResult();
					
					JSONObject obj = resultItems.getJSONObject(i);
					result.setChartDate(DateTime.ParseDateTime(obj.getString("ChartDate")));
					result.setCode(obj.getInt("ChartStatusEditResultCode"));
					result.setMessage(obj.getInt("ChartStatusEditResultMessage"));

					results.add(result);
				}
			
		} catch (Throwable t) {
			
		} finally {
			
		}
		return results;
	}

	/**
	 * Catching Throwable means an offline failure also ends here, so the caller always gets a
	 * list, possibly empty. Messages for which getMessage returns null are left out.
	 */
	public List<Message> RetrieveListMessage(int userId, int messageStatus, int currentCount, int pageSize) throws CommunicationOfflineException {
		List<Message> messageList = new ArrayList<Message>();
		
		try{
			JSONArray messages = onlineClient.RetrieveListMessage(userId, messageStatus,currentCount,pageSize);
		
			if(!JSONUtils.isNullOrEmpty(messages)){
				for(int i=0; i< messages.length(); i++){
					JSONObject messageJSON = messages.getJSONObject(i);			
					Message m = MessageAdapter.getMessage(context, messageJSON);
					if(m != null)
						messageList.add(m);
				}
			}
			
		} catch (Throwable t) {
			
		} finally {
			
		}
		
		return messageList;
	}
	
	public List<ContactItem> RetrieveContacts(
			int userId, 
			Date refDate,
			String filter,
			Byte contactType,
			int currentCount, 
			int pageSize) throws CommunicationOfflineException {
		// This stays null when the server returns null or the call fails before the list is
		// created.
		List<ContactItem> contactList = null;
		
		try{
			JSONArray contacts = onlineClient.RetrieveContacts(userId, DateTime.FormatDateTimeDay(refDate), filter, contactType, currentCount, pageSize);
		
			if(contacts != null){
				contactList = new ArrayList<ContactItem>();
				for(int i=0; i< contacts.length(); i++){
					JSONObject jso = contacts.getJSONObject(i);
					ContactItem item = ContactAdapter.getContactItem(jso, context);
					if (item != null)
						contactList.add(item);
				}
			}
			
		} catch (Throwable t) {
			
		} finally {
			
		}
		
		return contactList;
	}
	
	/**
	 * Any failure, offline included, gives false.
	 */
	public Boolean MarkMessageAsRead(int userId, int messageId){
		Boolean result = false;
		try{
		result =onlineClient.MarkMessageAsRead(userId, messageId);
		}
		catch (ServiceClientProtocolException e) {
			
		} catch (ServiceAuthorizationException e){
			
		} catch (Exception e){
			
		} catch (Throwable t){
			
		} finally {
			
		}
		return result;
	}
	
	public String RetrieveCompetenceList(String registrationNumber, String cborCodeFull, Date date) throws CommunicationOfflineException{
		String result = null;
		try{
			result = onlineClient.RetrieveCompetenceList(registrationNumber, cborCodeFull, DateTime.FormatDateTimeDay(date));
		}
		catch (Throwable t) {
			
		} finally {
			
		}
		
		return result;
	}
	
	/**
	 * Set a new URL for a TOA case. 
	 */
	public int SetAppointmentToa(int appointmentId, String caseNumber, String activityNumber, int updateUserContractId, String url, String comment) throws CommunicationOfflineException{
		// 0 is returned both on any failure, offline included, and when the server itself answers
		// 0.
		int result = 0;
		try{
			result = onlineClient.SetAppointmentToa(appointmentId, caseNumber, activityNumber, updateUserContractId, url, comment);
		}
		catch (Throwable t) {

		} finally {
			
		}
		return result;
	}
	
	/**
	 * Reject a TOA case
	 */
	public int SetAppointmentToaReject(int appointmentId, int employeeContractId, String code, String comment) throws CommunicationOfflineException{
		int result = 0;
		try{
			result = onlineClient.SetAppointmentToaReject(appointmentId, employeeContractId, code, comment);
		}
		catch (Throwable t) {
			
		} finally {
			
		}
		return result;
	}
	
	/**
	 * Cancel a TOA case
	 */
	public int SetAppointmentToaCancel(int appointmentId, int employeeContractId) throws CommunicationOfflineException{
		int result = 0;
		try{
			result = onlineClient.SetAppointmentToaCancel(appointmentId, employeeContractId);
		}
		catch (Throwable t) {
			
		} finally {
			
		}
		return result;
	}
	
	/**
	 * Accept a TOA case
	 */
	public int SetAppointmentToaAccept(int appointmentId, int employeeContractId, Date startTime, String code, String comment) throws CommunicationOfflineException{
		int result = -1;
		try{
			result = onlineClient.SetAppointmentToaAccept(appointmentId, employeeContractId, DateTime.FormatDateTimeDay(startTime), code, comment);
		}
		catch (Throwable t) {

		} finally {
			
		}
		return result;
	}


	public List<ToaStatusItem> RetrieveToaStatus(int employeeId, Date date)throws CommunicationOfflineException{
		List<ToaStatusItem> items = null;
		try{
			JSONArray result = onlineClient.RetrieveToaStatus(employeeId, DateTime.FormatDateTimeDay(date));
			if(result == null)
				return null;
			
			items = new ArrayList<ToaStatusItem>();
			
			for (int i = 0; i < result.length(); i++) {
				JSONObject jso = result.getJSONObject(i);
				ToaStatusItem item = ToaStatusItem.getToaStatusItem(jso,context);
				if (item != null)
					items.add(item);
			}
		}
		catch (Throwable t) {

		} finally {
			
		}
		return items;
	}
	
	public List<ClientAgendaItem> RetrieveClientAgenda(int employeeId, Date date)throws CommunicationOfflineException {
		// The result is never null. Failures give an empty or partially filled list.
		List<ClientAgendaItem> items = new ArrayList<ClientAgendaItem>(2);

		try {
			JSONArray result = onlineClient.RetrieveClientAgenda(employeeId,
					DateTime.FormatDateTimeDay(date));
			if (result != null) {
				for (int i = 0; i < result.length(); i++) {
					JSONObject jso = result.getJSONObject(i);
					ClientAgendaItem item = ClientAgendaItem.getClientAgendaItem(jso, context);
					if (item != null)
						items.add(item);
				}
			}
		} catch (Throwable t) {

		} finally {

		}
		return items;
	}
	
	public List<ToaEmployee> RetrieveToaEmployees(int employeeId, Date date, int teamId, Boolean includeNoLogOnEmployees)throws CommunicationOfflineException{
		List<ToaEmployee> items = null;
		try{
			JSONArray result = onlineClient.RetrieveToaEmployees(employeeId, DateTime.FormatDateTimeDay(date), teamId, includeNoLogOnEmployees);
			if(result == null)
				return null;
			
			items = new ArrayList<ToaEmployee>();
			
			for (int i = 0; i < result.length(); i++) {
				JSONObject jso = result.getJSONObject(i);
				ToaEmployee item = ToaEmployee.getToaEmployeeItem(jso, context);
				if (item != null)
					items.add(item);
			}
		}
		catch (Throwable t) {
		} finally {
			
		}
		return items;
	}
	
	/**
	 * Search a location by name or code
	 * @param referenceDate reference date to get correct ConterId
	 * @param query the search query
	 * @throws ServiceCommunicationException		Server occured an error
	 * @throws ServiceAuthorizationException		Not authorized connection
	 * @throws CommunicationOfflineException		Communication is offline, not possible to execute service call
	 */
	public LocationSearchItem[] SearchLocation(int employeeId, Date referenceDate, String query, PointF location, int pageNr, int pageSize) 
			throws CommunicationOfflineException,
			ServiceClientProtocolException,
			ServiceAuthorizationException,
			ServiceCommunicationException {
		// Location search has no offline fallback. It is refused up front with
		// wcf_offlinenotsupported unless the monitor reports connected.
		if (!IsSafelyConnected())
			throw new CommunicationOfflineException(R.string.wcf_offlinenotsupported);

		long beforeCall = new Date().getTime();
		try {
			return onlineClient.SearchLocation(employeeId, DateTime.FormatDateTimeDay(referenceDate), query, location, pageNr, pageSize);
		} catch (CommunicationOfflineException e) {
			throw e;
		} catch (ServiceClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (ServiceAuthorizationException e) {
			e.printStackTrace();
			throw e;
		} catch (ServiceCommunicationException e) {
			e.printStackTrace();
			throw e;
		} finally {
		}
	}
	
	/**
	 * Resolves the user from local storage first and refreshes it from the server when connected.
	 * Protocol, authorization, communication and no-right errors propagate. Other failures fall
	 * back to the locally read user.
	 */
	public User RetrieveUser(HttpRequestBase request, String loginname, char[] password, String employeeGuid, boolean offlineCheck) throws NullPointerException, NoRightException, ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException{
		long beforeCall = new Date().getTime();
		
		UserAdapter uA = new UserAdapter(context);
		User u = uA.GetUser(loginname, employeeGuid); //Getting the user with all the relevant information. And return null when the user isn't found in the database
		u = GetUserOffline(u);
		
		// This is computed before the online call, so it reflects only what was cached locally.
		// Offline logon needs a stored user whose employee information has at least one contract.
		boolean offlineCanExecute = (u != null && u.getEmployeeInformation() != null && u.getEmployeeInformation().getContractsCount() > 0);
		
		boolean isSafelyConnected = IsSafelyConnected();
		if (isSafelyConnected) {
			try {
				// Administrate the last request in a member variable
				this.lastRequest = request;
				JSONObject user = onlineClient.RetrieveUser(request);
				if (user == null)
					throw new NoRightException(R.string.login_noright);
					
				uA.SetUserInformation(user, null);
				// Get the user, for that we need to reidentify the user.
				u = uA.GetUser(loginname, employeeGuid);
				u = GetUserOffline(u);
			} catch (CommunicationOfflineException e) {

			} catch (ServiceClientProtocolException e) {
				throw e;
			} catch (ServiceAuthorizationException e) {
				throw e;
			} catch (ServiceCommunicationException e) {
				throw e;
			} catch (NoRightException e) {
				throw e;
			} catch (DataException e) {
			} catch (Exception e) {

			} finally {
				// Make sure to clean up a aborted httprequest.
				if (request != null)
					request.abort();
			}
		}
		
		// Mark whether an offline logon is possible for this user.
		if (u != null) {
			// The flag comes from the data before the call, not from the refreshed user.
			u.SetOfflineAvailable(offlineCanExecute);
		}

		// Only the local lookups at the start set offlineCanExecute, so it describes the cache
		// before any server update. A user found locally before the call but not after the refresh
		// gives wcf_offlinenotpossible. A user never stored locally gives wcf_offline.
		if (u == null && offlineCanExecute) {
			throw new CommunicationOfflineException(R.string.wcf_offlinenotpossible);
		} else if (u == null && !offlineCanExecute) {
			throw new CommunicationOfflineException(R.string.wcf_offline);
		}
		
		// When it isn't online and offline acceptable. Then Offline Logon!
		if (!isSafelyConnected && offlineCanExecute) {
			boolean possibleLogon = uA.CanLogonOffline(loginname, password, offlineCheck);
			if (!possibleLogon) {
				throw new CommunicationOfflineException(R.string.wcf_offlinenotpossible);
			}
		}
		
		return u;
	}
	
	public ClientSearchItem[] SearchClient(HttpRequestBase request, Context ctx) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		// Client search has no offline fallback. It is refused unless the monitor reports
		// connected, and service errors propagate unchanged.
		if (!IsSafelyConnected())
			throw new CommunicationOfflineException(R.string.wcf_offlinenotsupported);
		
		long beforeCall = new Date().getTime();
		try {
			return onlineClient.SearchClient(request, ctx);
		} finally {
		}
	}
	
	/**
	 * Only the connection check can throw. Every failure after it, including service errors, is
	 * ignored, and local data stays as it was.
	 */
	public void RetrieveRecordedExpenses(HttpRequestBase httpRequest, int userid, Date date) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		if (!IsSafelyConnected())
			throw new CommunicationOfflineException(R.string.wcf_offlinenotsupported);
		
		long beforeCall = new Date().getTime();
		try {
			JSONObject json = this.expenseClient.GetRecordedExpensesByDay(httpRequest);
			if (!JSONUtils.isNull(json)) {
				String MD5 = HashCollectionItem.GetHash(json);
				RecordedExpenseAdapter adapter = new RecordedExpenseAdapter(context);
				// The hash is stored under "Expenses" for this user and date only when the store
				// succeeds. After a failed store, the previous hash remains.
				if (adapter.SetRecordedExpenses(HashCollectionItem.GetItems(json), userid, date)) {
					// Only set the hash when there was actually a result!
					AgendaHashAdapter hashAdapter = new AgendaHashAdapter(context, userid, date);
					hashAdapter.SetHash("Expenses", MD5);
				}
			}
		} catch (Exception e) {
		} finally {
		}
	}
		
	public List<EmployeeRoster> RetrieveEmployeeRosters(int contractId, Date dateFrom, Date dateTo)throws CommunicationOfflineException{
		List<EmployeeRoster> items = null;
		try{
			JSONArray result = onlineClient.RetrieveEmployeeRosters(contractId, DateTime.FormatDateTimeDay(dateFrom), DateTime.FormatDateTimeDay(dateTo));
			if(result == null)
				return null;
			items = new ArrayList<EmployeeRoster>();
			for (int i = 0; i < result.length(); i++) {
				EmployeeRoster roster = EmployeeRoster.createFromJSON(result.getJSONObject(i));
				if (roster != null)
					items.add(roster);
			}
		}
		catch (Throwable t) {
		} finally {
			
		}
		return items;
	}
	
	public List<EmployeeRosterPeriodItem> RetrieveEmployeePeriodRosters(int contractId, Date dateFrom, Date dateTo)throws CommunicationOfflineException{
		List<EmployeeRosterPeriodItem> items = null;
		try{
			JSONArray result = onlineClient.RetrieveEmployeePeriodRosters(contractId, DateTime.FormatDateTimeDay(dateFrom), DateTime.FormatDateTimeDay(dateTo));
			if (result == null)
				return null;

			items = new ArrayList<EmployeeRosterPeriodItem>();
			for (int i = 0; i < result.length(); i++) {
				EmployeeRosterPeriodItem item = new EmployeeRosterPeriodItem();
				JSONObject obj = result.getJSONObject(i);
				item.setStartDate(DateTime.ParseDateTime(obj.getString("StartDate")));
				JSONArray jsonArray = obj.getJSONArray("Schedules");
				for (int a = 0; a < jsonArray.length(); a++) {
					EmployeeRoster roster = EmployeeRoster.createFromJSON(jsonArray.getJSONObject(a));
					if (roster != null)
						item.getRosters().add(roster);
				}	
				items.add(item);
			}
		}
		catch (Throwable t) {
		} finally {
			
		}
		return items;
	}

	public List<ToaEmployee> RetrievePlanPdaEmployees(int employeeId, Date date, int teamId, Boolean includeNoLogOnEmployees)throws CommunicationOfflineException{
		List<ToaEmployee> items = null;
		try{
			JSONArray result = onlineClient.RetrievePlanPdaEmployees(employeeId, DateTime.FormatDateTimeDay(date), teamId, includeNoLogOnEmployees);
			if(result == null)
				return null;
			
			items = new ArrayList<ToaEmployee>();
			
			for (int i = 0; i < result.length(); i++) {
				JSONObject jso = result.getJSONObject(i);
				ToaEmployee item = ToaEmployee.getToaEmployeeItem(jso, context);
				if (item != null)
					items.add(item);
			}
		}
		catch (Throwable t) {
		} finally {
			
		}
		return items;
	}

	public List<AgendaPlanViewItem> RetrieveAgendaPlanView(int employeeId, Date date, Date beginTime, Date endTime, Integer filter, Integer userteamId) throws CommunicationOfflineException{
		List<AgendaPlanViewItem> items = null;
		try{
			JSONArray result = onlineClient.RetrieveAgendaPlanView(employeeId, DateTime.FormatDateTimeDay(date), DateTime.FormatDateTime(beginTime), DateTime.FormatDateTime(endTime), filter, userteamId);
			if(result == null)
				return null;
			
			items = new ArrayList<AgendaPlanViewItem>();
			
			for (int i = 0; i < result.length(); i++) {
				JSONObject jso = result.getJSONObject(i);
				AgendaPlanViewItem item = new AgendaPlanViewItem().ReadFromJSON(jso);
				if (item != null)
					items.add(item);
			}
		}
		catch (Throwable t) {
		} finally {
			
		}
		return items;
	}
	
	public AgendaPlanAddress RetrieveAgendaPlanAddress(int employeeId, Date date, Date beginTime, Date endTime, Integer userteamId) throws CommunicationOfflineException{
		AgendaPlanAddress item = null;
		try{
			JSONObject result = onlineClient.RetrieveAgendaPlanAddress(employeeId, DateTime.FormatDateTimeDay(date), DateTime.FormatDateTime(beginTime), DateTime.FormatDateTime(endTime), userteamId);
			if(result == null)
				return null;
			 
			item = new AgendaPlanAddress().ReadFromJSON(result);

		}
		catch (Throwable t) {
		} finally {
			
		}
		return item;
	}

	public AgendaMoveResult MoveAppointments(int employeeId, Date date, Date beginTime, Date endTime, Integer filter, Integer userteamId) throws CommunicationOfflineException{
		AgendaMoveResult item = null;
		try{
			JSONObject result = onlineClient.MoveAppointments(employeeId, DateTime.FormatDateTimeDay(date), DateTime.FormatDateTime(beginTime), DateTime.FormatDateTime(endTime), filter, userteamId);
			if(result == null)
				return null;
			 
			item = new AgendaMoveResult().ReadFromJSON(result);
		}
		catch (Throwable t) {
		} finally {
			
		}
		return item;
	}
	
	public AgendaPlanResult PlanAppointment(int employeeId, Date date, Date beginTime, Date endTime, boolean allDay, int appointmentStatus, Integer employeeUserTeamId, String locationCode, String address, String comment) throws CommunicationOfflineException{
		AgendaPlanResult result = null;
		try{
			JSONObject resultJson = 
					onlineClient.PlanAppointment(employeeId, DateTime.FormatDateTimeDay(date), DateTime.FormatDateTime(beginTime), DateTime.FormatDateTime(endTime), allDay, appointmentStatus, employeeUserTeamId, locationCode, address, comment);
			if (resultJson == null)
				return null;
			// Compose result
			result = new AgendaPlanResult();
			result.setResultCodeMove(JSONUtils.optString(resultJson, "ResultCodeMove"));
			result.setResultCodePlan(JSONUtils.optString(resultJson, "ResultCodePlan"));
		}
		catch (Throwable t) {
		} finally {
		}
		return result;
	}
	
	/**
	 * Offline failures propagate. Any other failure gives null.
	 */
	public List<ServiceScheduleMomentResource> RetrieveServiceScheduleMomentResources(int employeeId, Date referenceDate, boolean includeGroups) throws CommunicationOfflineException {
		try {

			final String logMessage = "[OnOfflineManager][RetrieveServiceScheduleMomentResources] for date: ";
			LogUtils.LogDebug(logMessage + DateTime.FormatDateTime(referenceDate));

			List<ServiceScheduleMomentResource> readModelResult = 
					this.onlineClient.RetrieveServiceScheduleMomentResources(employeeId, DateTime.FormatDateTimeDay(referenceDate), includeGroups);
			return readModelResult;
		} catch (CommunicationOfflineException e) {
			throw e;
		} catch (Throwable e) {
		}
		return null;
	}
	
	public AgendaPlanResult PlanAndStartAppointment(
			int employeeId, Date date, Date beginTime, Date endTime, boolean allDay, int appointmentTypeId, Integer employeeUserTeamId, String locationCode, String address, String comment, 
			Boolean isUrgent, Boolean notifyCustomer, int severity, String smsCode) throws CommunicationOfflineException{
		AgendaPlanResult result = null;
		try {
			JSONObject resultJson = onlineClient.PlanAndStartAppointment(employeeId, DateTime.FormatDateTimeDay(date), DateTime.FormatDateTime(beginTime), DateTime.FormatDateTime(endTime), allDay, appointmentTypeId, employeeUserTeamId, locationCode, address, 
					comment, isUrgent, notifyCustomer, severity, smsCode);
			if (resultJson == null)
				return null;
			// Compose result
			result = new AgendaPlanResult();
			result.setResultCodeMove(JSONUtils.optString(resultJson, "ResultCodeMove"));
			result.setResultCodePlan(JSONUtils.optString(resultJson, "ResultCodePlan"));
		} catch (Throwable ex) {
		}
		return result;
	}
	
	public String DeleteAppointment(int planningAppointmentId, int contractId) throws CommunicationOfflineException {
		return DeleteAppointment(planningAppointmentId, contractId, null);
	}
	
	/**
	 * Offline failures propagate. Protocol, authorization and any other failure give null.
	 */
	public String DeleteAppointment(int planningAppointmentId, int contractId, String remark) throws CommunicationOfflineException {
		String result = null;
		try {
			result = onlineClient.DeleteAppointment(planningAppointmentId, contractId, remark);
		} catch (ServiceClientProtocolException e) {
		} catch (ServiceAuthorizationException e) {
		} catch (CommunicationOfflineException e) {
			throw e;
		} catch (Throwable e) {
		}
		return result;
	}
	
	public AgendaUpdateResult UpdateAppointment(
			int planningAppointmentId, int employeeId, int appointmentTypeId, Date date, Date beginTime, Date endTime, boolean allDay, Boolean isUrgent, 
			String comment, Integer employeeUserTeamId, 
			String remark) throws CommunicationOfflineException {
		AgendaUpdateResult result = null;
		try {
			JSONObject resultJson = 
				onlineClient.UpdateAppointment(planningAppointmentId, employeeId, appointmentTypeId, DateTime.FormatDateTimeDay(date), DateTime.FormatDateTime(beginTime), DateTime.FormatDateTime(endTime), allDay, isUrgent, 
					comment, employeeUserTeamId, remark);
			if (resultJson == null)
				return null;
			result = new AgendaUpdateResult().ReadFromJSON(resultJson);
		} catch (Throwable e) {
		}
		return result;
	}

	public AgendaPlanViewItem GetAppointment(int planningAppointmentId) throws CommunicationOfflineException{
		AgendaPlanViewItem item = null;
		try{
			JSONObject result = onlineClient.GetAppointment(planningAppointmentId);
			if(result == null)
				return null;
			 
			item = new AgendaPlanViewItem().ReadFromJSON(result);
		}
		catch (Throwable t) {
		} finally {
			
		}
		return item;
	}
	
	public Employee GetPlannedEmployee(int userTeamId) throws CommunicationOfflineException{
		Employee item = null;
		try{
			JSONObject result = onlineClient.GetPlannedEmployee(userTeamId);
			if(result == null)
				return null;
			 
			item = new Employee().ReadFromJSON(result);

		}
		catch (Throwable t) {
		} finally {
			
		}
		return item;
	}
	
	public boolean NotifyCustomer(String[] phonenumbers, String title, String comment, int severity) throws CommunicationOfflineException{
		boolean result = false;
		try {
			result = onlineClient.NotifyCustomer(phonenumbers, title, comment, severity);
		} catch (CommunicationOfflineException ex) {
			throw ex;
		} catch (Throwable ex) {
		}
		return result;
	}
	
	/**
	 * Offline and authorization failures propagate. Protocol and other failures give null.
	 */
	public HelpLineClaim GetEmployeeFromIdentity() throws CommunicationOfflineException, ServiceAuthorizationException{
		HelpLineClaim result = null;
		try {
			JSONObject jsonResult = onlineClient.GetEmployeeFromIdentity();
			if (jsonResult != null) {
				result = HelpLineClaim.ReadFromJSON(jsonResult);
			}
		} catch (CommunicationOfflineException ex) {
			throw ex;
		} catch (ServiceClientProtocolException ex) {
		} catch (ServiceAuthorizationException ex) {
			throw ex;
		} catch (Throwable ex) {
		}
		return result;
	}
	
	public EventAppointment GetEventAppointment(UUID appointmentId) throws CommunicationOfflineException {
		try {
			JSONObject resultJson = onlineClient.GetEventPlanningAppointment(appointmentId);
			if (resultJson != null) {
				return new EventAppointment().ReadFromJSON(resultJson);
			}
		} catch (CommunicationOfflineException ex) {
			throw ex;
		} catch (Throwable t) {
		}
		return null;
	}
	
	/**
	 * A result is built only when the reply has InstallationId. A missing ConnectRequestCode or
	 * Successful ends in null, while ConnectRequestCode2 is optional.
	 */
	public TwoFactorConnectInstallationResult RegisterInstallation(TwoFactorConnectInstallation installation) throws CommunicationOfflineException{
		try {
			JSONObject result = twoFactorClient.RegisterInstallation(installation);
			if(result != null && result.has("InstallationId"))
			{
				TwoFactorConnectInstallationResult finalResult = new TwoFactorConnectInstallationResult();
				finalResult.setConnectRequestCode(result.getString("ConnectRequestCode"));
				finalResult.setInstallationId(result.getString("InstallationId"));
				finalResult.setSuccessFul(result.getBoolean("Successful"));
				finalResult.setConnectRequestCode2(JSONUtils.optString(result, "ConnectRequestCode2"));
				return finalResult;
			}
		} catch (CommunicationOfflineException ex) {
			throw ex;
		} catch (Throwable ex) {
		}
		return null;
	}
	
	/**
	 * Authorization failures are swallowed here and give null, while ActivateUserDevice rethrows
	 * them.
	 */
	public TwoFactorConnectResult ActivateAdminDevice(TwoFactorConnectRequest request)  throws CommunicationOfflineException{
		try {
			JSONObject result = twoFactorClient.ActivateAdminDevice(request);
			if(result != null && result.has("Successful"))
			{
				TwoFactorConnectResult finalResult = new TwoFactorConnectResult();
				finalResult.setErrorCode(JSONUtils.optString(result, "ErrorCode"));
				finalResult.setSuccessful(result.getBoolean("Successful"));
				return finalResult;
			}
		} catch (CommunicationOfflineException ex) {
			throw ex;
		} catch (Throwable ex) {
		}
		return null;
	}
	
	public TwoFactorConnectResult ActivateUserDevice(TwoFactorConnectRequest request)  throws CommunicationOfflineException, ServiceAuthorizationException{
		try {
			JSONObject result = twoFactorClient.ActivateUserDevice(request);
			if(result != null && result.has("Successful"))
			{
				TwoFactorConnectResult finalResult = new TwoFactorConnectResult();
				finalResult.setErrorCode(JSONUtils.optString(result, "ErrorCode"));
				finalResult.setSuccessful(result.getBoolean("Successful"));
				return finalResult;
			}
		} catch (CommunicationOfflineException ex) {
			throw ex;
		} catch (ServiceClientProtocolException e) {
		} catch (ServiceAuthorizationException ex) {
			throw ex;
		} catch (Throwable ex) {
		}
		return null;
	}
	
	public TwoFactorStatusResult GetTwoFactorStatus(String installationId, String username)  throws CommunicationOfflineException, ServiceAuthorizationException, ServiceCommunicationException {
		try {
			JSONObject result = twoFactorClient.GetTwoFactorStatus(installationId, username);
			if(result != null && result.has("Status"))
			{
				TwoFactorStatusResult finalResult = new TwoFactorStatusResult();
				finalResult.setInstallationId(result.getString("InstallationId"));
				// A missing SecurityLevel or Status reads as 0. InstallationId and IsSharedDevice
				// are required, or the result is null.
				finalResult.setSecurityLevel(SecurityLevelType.fromInteger(result.optInt("SecurityLevel", 0)));
				finalResult.setStatus(TwoFactorStatus.fromInteger(result.optInt("Status", 0)));
				finalResult.setSharedDevice(result.getBoolean("IsSharedDevice"));
				return finalResult;
			}
		} catch (CommunicationOfflineException ex) {
			throw ex;
		} catch (ServiceClientProtocolException e) {
		} catch (ServiceAuthorizationException ex) {
			throw ex;
		} catch (ServiceCommunicationException ex) {
			throw ex;
		} catch (Throwable ex) {
		}
		return null;
	}
	
	/**
	 * Offline and authorization failures propagate, and other failures are logged and give null.
	 * Definitions that ReadFromJSON returns as null are left out.
	 */
	public List<FormDefinition> GetFormDefinitions(List<UUID> formIds)  throws CommunicationOfflineException, ServiceAuthorizationException {
		try {
			JSONArray result = formsClient.GetFormDefinitions(formIds);
			if (result != null) {
				List<FormDefinition> finalResult = new ArrayList<FormDefinition>(result.length());
				for (int i = 0; i < result.length(); i++) {
					JSONObject jso = result.getJSONObject(i);
					FormDefinition item = new FormDefinition().ReadFromJSON(jso);
					if (item != null)
						finalResult.add(item);
				}
				return finalResult;
			} else {
				return null;
			}				
		} catch (CommunicationOfflineException ex) {
			throw ex;
		} catch (ServiceClientProtocolException e) {
			LogUtils.LogError("ServiceClientProtocolException in GetFormDefinitions " + e.getMessage(), e);
		} catch (ServiceAuthorizationException ex) {
			LogUtils.LogError("ServiceAuthorizationException in GetFormDefinitions " + ex.getMessage(), ex);
			throw ex;
		} catch (Exception ex) {
			LogUtils.LogError("Exception in GetFormDefinitions " + ex.getMessage(), ex);
		} catch (Throwable ex) {
			LogUtils.LogThrowable("Throwable in GetFormDefinitions " + ex.getMessage(), ex);
		}
		return null;
	}
	
	/**
	 * This follows the same rules as GetFormDefinitions: offline and authorization failures
	 * propagate, and other failures are logged and give null.
	 */
	public List<FormContent> GetRecordedFormContents(List<UUID> recordedFormIds)  throws CommunicationOfflineException, ServiceAuthorizationException {
		try {
			JSONArray result = formsClient.GetRecordedFormContents(recordedFormIds);
			if (result != null) {
				List<FormContent> finalResult = new ArrayList<FormContent>(result.length());
				for (int i = 0; i < result.length(); i++) {
					JSONObject jso = result.getJSONObject(i);
					FormContent item = new FormContent().ReadFromJSON(jso);
					if (item != null)
						finalResult.add(item);
				}
				return finalResult;
			} else {
				return null;
			}
		} catch (CommunicationOfflineException ex) {
			throw ex;
		} catch (ServiceClientProtocolException e) {
			LogUtils.LogError("ServiceClientProtocolException in GetRecordedFormContents " + e.getMessage(), e);
		} catch (ServiceAuthorizationException ex) {
			LogUtils.LogError("ServiceAuthorizationException in GetRecordedFormContents " + ex.getMessage(), ex);
			throw ex;
		} catch (Exception ex) {
			LogUtils.LogError("Exception in GetRecordedFormContents " + ex.getMessage(), ex);
		} catch (Throwable ex) {
			LogUtils.LogThrowable("Throwable in GetRecordedFormContents " + ex.getMessage(), ex);
		}
		return null;
	}

}

/*
 * Sends recorded sync items to a remote sync service as JSON and turns failures into the app's own
 * exception types. Each public method builds its URL from the service base, a path chosen by
 * ReferenceUtils.IsWebApi() and an endpoint name, posts a JSON body and runs the request through
 * the inherited execute. PerformSync chooses the endpoint from the item's action type and returns
 * the parsed reply. RegisterSyncStart and RegisterSyncEnd post the same body to fixed endpoints
 * and discard the reply. HasSyncSucceeded asks for a boolean. I/O errors become
 * CommunicationOfflineException, while JSON and other errors become ServiceCommunicationException.
 */
package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.URI;
import java.security.KeyStore;

import mch.careware.android.R;
import mch.careware.android.Sync.SyncObject;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.ISmartServiceUser;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONSyncServiceClient extends ACarewareServiceClient {

	/**
	 * Endpoint names, appended after the service path to form the request URL.
	 */
	private static final String SYNCFORM = "syncrecordedform";
	private static final String SYNCREGISTRATION = "SyncRecorded";
	private static final String SYNCEXPENSE = "SyncExpense";
	private static final String SYNCDAYCHART = "SyncDayChart";
	private static final String SYNCEXTERNALTASK = "SyncExternalTask";
	private static final String SYNCEXTERNALTASKSTART = "SyncExternalTaskStart";
	private static final String SYNCMESSAGE = "SyncMessage";
	private static final String SYNCNOTE = "SyncNote";
	private static final String SYNCAPPOINTMENT = "SyncAppointment";
	private static final String SYNCRECORDEDBARCODE = "SyncRecordedBarcode";
	/**
	 * Path used when IsWebApi() is false; the next field is used when it is true.
	 */
	private static String ServiceName = "SyncService.svc/json/";
	private static String ServiceNameWebApi = "api/syncservice/";

	public JSONSyncServiceClient(ISmartServiceUser user, KeyStore trustStore,
			URI serviceBase) throws NullPointerException, IOException,
			Exception {
		super(user, trustStore, serviceBase);
	}

	private String GetServiceString() {
		return getServiceBase().toString()
				+ (ReferenceUtils.IsWebApi() ? ServiceNameWebApi : ServiceName);
	}

	/**
	 * Posts one item to the endpoint for its action type and returns the reply parsed as a
	 * JSONObject.
	 */
	public JSONObject PerformSync(SyncObject<?> syncObject, int syncID)
			throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {

		try {
			// An unsupported action type throws InvalidClassException, which is an IOException, so
			// it surfaces as CommunicationOfflineException rather than a JSON or undefined error.
			HttpPost httpPost = new HttpJSONPost((GetServiceString() + GetSyncMethodCall(syncObject)));
			JSONObject params = new JSONObject();

			// The web API takes the item itself as the body; the other service expects it wrapped
			// as {"item": ...}.
			if (ReferenceUtils.IsWebApi()) {
				httpPost.setEntity(new JSONEntity(syncObject.WriteToJSON(true)));
			} else {
				params.put("item", syncObject.WriteToJSON(true));
				httpPost.setEntity(new JSONEntity(params));
			}

			return EntityUtilsWrapper.parseJSONObject(super.execute(httpPost)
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

		} catch (ServiceCommunicationException e) {
			// Rethrown here so the catch-all below does not rewrap it as an undefined error.
			throw e;

		} catch (Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		}

	}

	// Maps the action type of the sync object to the service method name.
	private String GetSyncMethodCall(SyncObject<?> syncObject)
			throws Exception {
				
		// Several insert, edit and delete types share one endpoint, so the server must tell them
		// apart from the item's JSON.
		switch (syncObject.getAction_type()) {
		case SyncObject.TYPE_APPOINTMENT_INSERT:
		case SyncObject.TYPE_APPOINTMENT_EDIT:
			return SYNCAPPOINTMENT;

		case SyncObject.TYPE_REGISTRATION_INSERT:
		case SyncObject.TYPE_REGISTRATION_EDIT:
		case SyncObject.TYPE_REGISTRATION_DELETE:
			return SYNCREGISTRATION;

		case SyncObject.TYPE_MESSAGE_INSERT:
		case SyncObject.TYPE_MESSAGE_EDIT:
			return SYNCMESSAGE;

		case SyncObject.TYPE_NOTE_INSERT:
		case SyncObject.TYPE_NOTE_EDIT:
			return SYNCNOTE;

		case SyncObject.TYPE_DAYCHART_EDIT:
			return SYNCDAYCHART;

		case SyncObject.TYPE_EXPENSE_INSERT:
		case SyncObject.TYPE_EXPENSE_EDIT:
		case SyncObject.TYPE_EXPENSE_DELETE:
			return SYNCEXPENSE;
			
		case SyncObject.TYPE_EXTERNALTASK:
			return SYNCEXTERNALTASK;
		case SyncObject.TYPE_RECORDEDFORM_INSERT:
		case SyncObject.TYPE_RECORDEDFORM_DELETE:
			return SYNCFORM;
		case SyncObject.TYPE_BARCODE_INSERT:
		case SyncObject.TYPE_BARCODE_DELETE:
			return SYNCRECORDEDBARCODE;
		// Any action type not listed here throws.
		default:
			throw new InvalidClassException("ActionType not supported");

		}
	}

	/**
	 * Asks the service whether a given sync completed and returns its boolean reply. The body
	 * always uses the keys syncid, timestamp and employeecontract, with no web API variant.
	 */
	public boolean HasSyncSucceeded(int syncID, String timestamp,
			int employeeContractId) throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {

		try {
			HttpPost httpPost = new HttpJSONPost(GetServiceString()
					+ "HasSyncSucceeded");
			JSONObject params = new JSONObject();

			params.put("syncid", syncID);
			params.put("timestamp", timestamp);
			params.put("employeecontract", employeeContractId);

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
	 * Tells the service that syncing of this item is starting; only success or an exception is
	 * reported back.
	 */
	public void RegisterSyncStart(SyncObject<?> syncObject)
			throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {

		// Declared outside the try so the finally block can reach it.
		HttpPost httpPost = null;

		try {
			httpPost = new HttpJSONPost(GetServiceString()
					+ "RegisterSyncStart");
			if (ReferenceUtils.IsWebApi()) {
				httpPost.setEntity(new JSONEntity(syncObject.WriteToJSON(true)));
			} else {
				JSONObject params = new JSONObject();
				params.put("item", syncObject.WriteToJSON(true));
				httpPost.setEntity(new JSONEntity(params));			
			} 
				
			// Drains the reply body, because nothing is read from it.
			ConsumeVoidResponse(super.execute(httpPost));

			return;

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
		} finally {
			// Runs on success as well as on failure, releasing the request's connection.
			if (httpPost != null)
				httpPost.abort();
		}
	}

	/**
	 * Tells the service that syncing of this item has ended. It builds the same body as
	 * RegisterSyncStart but does not abort the request afterwards.
	 */
	public void RegisterSyncEnd(SyncObject<?> syncObject)
			throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {

		try {
			HttpPost httpPost = new HttpJSONPost(GetServiceString()
					+ "RegisterSyncEnd");

			if (ReferenceUtils.IsWebApi()) {
				httpPost.setEntity(new JSONEntity(syncObject.WriteToJSON(true)));
			} else {
				JSONObject params = new JSONObject();
				params.put("item", syncObject.WriteToJSON(true));
				httpPost.setEntity(new JSONEntity(params));
			}
			

			ConsumeVoidResponse(super.execute(httpPost));

			return;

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
	 * Reads out any reply body so the connection can be reused. A null response or entity is
	 * skipped.
	 */
	private static void ConsumeVoidResponse(HttpResponse response)
			throws IOException {

		if (response != null && response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
	}
}

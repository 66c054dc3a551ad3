package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.util.UUID;
import mch.careware.android.R;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONMobileServiceClient extends ACarewareServiceClient {

	public JSONObject GetPlannedEmployee(final int AppointmentID) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		HttpPost oPost = null;
		try {
			oPost = new HttpJSONPost(this.GetServiceString() + "RetrievePlannedEmployee");
			final JSONObject oJson = new JSONObject();
			// The two backends expect different key casing. The keys must match exactly, and they
			// are not uniform across methods ("appointmentID" here, "appointmentId" elsewhere).
			if(ReferenceUtils.IsWebApi())
				oJson.put("AppointmentId", AppointmentID);
			else
				oJson.put("appointmentID", AppointmentID);
			oPost.setEntity(new JSONEntity(oJson));
			final HttpResponse oResponse = super.execute(oPost);
			// The entity is parsed while computing the return value, before the finally block
			// aborts the request, so the body is fully read first.
			return EntityUtilsWrapper.parseJSONObject(oResponse.getEntity());
		} catch(ServiceClientProtocolException e) {
			throw e;
		} catch(IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch(ServiceAuthorizationException e) {
			throw e;
		} catch(JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
		} catch(Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		} finally {
			// This aborts the request on success and on failure alike. The null check covers the
			// request constructor throwing before oPost is assigned.
			if(oPost != null)
				oPost.abort();
		}
	}

	public boolean NotifyCustomer(final String[] Receivers, final String ContactName, final String ArrivalTime, final int EmployeeContractId) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		HttpPost oPost = null;
		try {
			oPost = new HttpJSONPost(this.GetServiceString() + "NotifyCustomer");
			final JSONObject oJson = new JSONObject();
			final JSONArray oRArray = new JSONArray();
			// A null Receivers throws here and ends up as an undefined error. An empty array is
			// sent as [].
			for (final String RStr : Receivers)
				oRArray.put(RStr);
			if(ReferenceUtils.IsWebApi()) {
				oJson.put("EmployeeContractId", EmployeeContractId);
				oJson.put("Receivers", oRArray);
				// With org.json, a null ContactName or ArrivalTime removes the key, so the field
				// is left out of the request.
				oJson.put("ContactName", ContactName);
				oJson.put("ArrivalTime", ArrivalTime);
			} else {
				oJson.put("employeeContractID", EmployeeContractId);
				oJson.put("receivers", oRArray);
				oJson.put("contactName", ContactName);
				oJson.put("arrivalTime", ArrivalTime);
			}
			oPost.setEntity(new JSONEntity(oJson));
			final HttpResponse oResponse = super.execute(oPost);
			return EntityUtilsWrapper.parseBoolean(oResponse.getEntity());
		} catch(ServiceClientProtocolException e) {
			throw e;
		} catch(IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch(ServiceAuthorizationException e) {
			throw e;
		} catch(JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
		} catch(Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		} finally {
			if(oPost != null)
				oPost.abort();
		}
	}

	public JSONObject GetEmployeeFromIdentity() throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		HttpPost oPost = null;
		try {
			oPost = new HttpJSONPost(this.GetServiceString() + "GetEmployeeFromIdentity");
			final JSONObject oJson = new JSONObject();
			// No parameters are sent, so the body is an empty JSON object "{}".
			oPost.setEntity(new JSONEntity(oJson));
			final HttpResponse oResponse = super.execute(oPost);
			return EntityUtilsWrapper.parseJSONObject(oResponse.getEntity());
		} catch(ServiceClientProtocolException e) {
			throw e;
		} catch(IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch(ServiceAuthorizationException e) {
			throw e;
		} catch(JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
		} catch(Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		} finally {
			if(oPost != null)
				oPost.abort();
		}
	}

	public JSONObject GetEventPlanningAppointment(final UUID AppointmentId) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		HttpPost oPost = null;
		try {
			oPost = new HttpJSONPost(this.GetServiceString() + "RetrieveEventAppointment");
			final JSONObject oJson = new JSONObject();
			// The UUID is sent in its string form. A null AppointmentId fails here before any
			// request is made.
			if(ReferenceUtils.IsWebApi())
				oJson.put("AppointmentId", AppointmentId.toString());
			else
				oJson.put("appointmentId", AppointmentId.toString());
			oPost.setEntity(new JSONEntity(oJson));
			final HttpResponse oResponse = super.execute(oPost);
			return EntityUtilsWrapper.parseJSONObject(oResponse.getEntity());
		} catch(ServiceClientProtocolException e) {
			throw e;
		} catch(IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch(ServiceAuthorizationException e) {
			throw e;
		} catch(JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
		} catch(Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		} finally {
			if(oPost != null)
				oPost.abort();
		}
	}

}

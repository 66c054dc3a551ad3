package mch.careware.android.WCF.JSON;

import java.io.IOException;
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

/**
 * This API is used to communicate with the carewareService.
 *
 */
public final class JSONMobileServiceClient extends ACarewareServiceClient{

	/**
	 * Sends the appointment and employee lists as given and returns the integer the service
	 * answers with.
	 */
	public int SetAppointmentToa(int employeeContractId, String appointmentList, String employeeList, int teamId, String messagePlanner, String messageEmployee) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		
		try {
			// The operation name is appended to the service base URL. Each method posts to the
			// endpoint of its own name.
			request = new HttpJSONPost(GetServiceString() + "SetAppointmentToa");
			JSONObject jsonRequest = new JSONObject();
			
			// The service expects different key names depending on IsWebApi: PascalCase with "Id"
			// here, camelCase with "ID" below. Any key renamed in one branch must still match what
			// that backend reads.
			if(ReferenceUtils.IsWebApi()){
				jsonRequest.put("EmployeeContractId", employeeContractId);
				jsonRequest.put("AppointmentList", appointmentList);
				jsonRequest.put("EmployeeList", employeeList);
				jsonRequest.put("TeamId", teamId);
				jsonRequest.put("MessagePlanner", messagePlanner);
				// JSONObject.put with a null value removes the key, so a null messageEmployee is
				// simply left out of the body. A null messagePlanner is left out the same way,
				// without this check.
				if(messageEmployee != null) jsonRequest.put("MessageEmployee", messageEmployee);
			}else{
				jsonRequest.put("employeeContractID", employeeContractId);
				jsonRequest.put("appointmentList", appointmentList);
				jsonRequest.put("employeeList", employeeList);
				jsonRequest.put("teamID", teamId);
				jsonRequest.put("messagePlanner", messagePlanner);
				if(messageEmployee != null) jsonRequest.put("messageEmployee", messageEmployee);
			}
			
			request.setEntity(new JSONEntity(jsonRequest));
			HttpResponse response = super.execute(request);
			
			// The body is read and parsed here, before the finally block aborts the request.
			// Moving the abort ahead of this would leave nothing to read.
			return EntityUtilsWrapper.parseInteger(response.getEntity());
			
		} catch (ServiceClientProtocolException ex) {
			throw ex;
		} catch (IOException ex) {
			// Any I/O failure while sending or reading is reported as the device being offline.
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		} catch (ServiceAuthorizationException ex) {
			throw ex;
		} catch (JSONException ex) {
			// Covers both building the request JSON and parsing the reply.
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
		} catch (Exception ex) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
		} finally {
			// Runs on success and on every failure, so the connection is released either way. The
			// request is still null if building the URL or the post threw, hence the check.
			if(request != null) request.abort();
		}
	}

	
	public int SetAppointmentToaReject(int employeeContractId, int appointmentId, String message, String messageOpn) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		
		try {
			request = new HttpJSONPost(GetServiceString() + "SetAppointmentToaReject");
			JSONObject jsonRequest = new JSONObject();
			
			if(ReferenceUtils.IsWebApi()){
				jsonRequest.put("EmployeeContractId", employeeContractId);
				jsonRequest.put("AppointmentId", appointmentId);
				jsonRequest.put("Message", message);
				jsonRequest.put("MessageOpn", messageOpn);
			}else{
				jsonRequest.put("employeeContractID", employeeContractId);
				jsonRequest.put("appointmentID", appointmentId);
				jsonRequest.put("message", message);
				// The legacy backend takes this field as "message_opn", not camelCase like the
				// other keys.
				jsonRequest.put("message_opn", messageOpn);
			}
			
			request.setEntity(new JSONEntity(jsonRequest));
			HttpResponse response = super.execute(request);
			
			return EntityUtilsWrapper.parseInteger(response.getEntity());
			
		} catch (ServiceClientProtocolException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		} catch (ServiceAuthorizationException ex) {
			throw ex;
		} catch (JSONException ex) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
		} catch (Exception ex) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
		} finally {
			if(request != null) request.abort();
		}
	}

	
	public int SetAppointmentToaCancel(int employeeContractId, int appointmentId) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		
		try {
			request = new HttpJSONPost(GetServiceString() + "SetAppointmentToaCancel");
			JSONObject jsonRequest = new JSONObject();
			
			if(ReferenceUtils.IsWebApi()){
				jsonRequest.put("EmployeeContractId", employeeContractId);
				jsonRequest.put("AppointmentId", appointmentId);
			}else{
				jsonRequest.put("employeeContractID", employeeContractId);
				jsonRequest.put("appointmentID", appointmentId);
			}
			
			request.setEntity(new JSONEntity(jsonRequest));
			HttpResponse response = super.execute(request);
			
			return EntityUtilsWrapper.parseInteger(response.getEntity());
			
		} catch (ServiceClientProtocolException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		} catch (ServiceAuthorizationException ex) {
			throw ex;
		} catch (JSONException ex) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
		} catch (Exception ex) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
		} finally {
			if(request != null) request.abort();
		}
	}

	
	public int SetAppointmentToaAccept(int employeeContractId, int appointmentId, String Date, String MessageEmployee, String MessagePlanner) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		
		try {
			request = new HttpJSONPost(GetServiceString() + "SetAppointmentToaAccept");
			JSONObject jsonRequest = new JSONObject();
			
			if(ReferenceUtils.IsWebApi()){
				jsonRequest.put("EmployeeContractId", employeeContractId);
				jsonRequest.put("AppointmentId", appointmentId);
				jsonRequest.put("Date", Date);
				jsonRequest.put("MessageEmployee", MessageEmployee);
				jsonRequest.put("MessagePlanner", MessagePlanner);
			}else{
				jsonRequest.put("employeeContractID", employeeContractId);
				jsonRequest.put("appointmentID", appointmentId);
				jsonRequest.put("date", Date);
				jsonRequest.put("messageEmployee", MessageEmployee);
				jsonRequest.put("messagePlanner", MessagePlanner);
			}
			
			request.setEntity(new JSONEntity(jsonRequest));
			HttpResponse response = super.execute(request);
			
			return EntityUtilsWrapper.parseInteger(response.getEntity());
			
		} catch (ServiceClientProtocolException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		} catch (ServiceAuthorizationException ex) {
			throw ex;
		} catch (JSONException ex) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
		} catch (Exception ex) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
		} finally {
			if(request != null) request.abort();
		}
	}

	
	public JSONArray RetrieveToaStatus(int appointmentId, String Date) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		
		try {
			request = new HttpJSONPost(GetServiceString() + "RetrieveToaStatus");
			JSONObject jsonRequest = new JSONObject();
			
			if(ReferenceUtils.IsWebApi()){
				jsonRequest.put("AppointmentId", appointmentId);
				jsonRequest.put("Date", Date);
			}else{
				jsonRequest.put("appointmentID", appointmentId);
				jsonRequest.put("date", Date);
			}
			
			request.setEntity(new JSONEntity(jsonRequest));
			HttpResponse response = super.execute(request);
			
			// Unlike the Set calls, this reply is parsed as a JSON array rather than an integer.
			return EntityUtilsWrapper.parseJSONArray(response.getEntity());
			
		} catch (ServiceClientProtocolException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		} catch (ServiceAuthorizationException ex) {
			throw ex;
		} catch (JSONException ex) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
		} catch (Exception ex) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
		} finally {
			if(request != null) request.abort();
		}
	}

}

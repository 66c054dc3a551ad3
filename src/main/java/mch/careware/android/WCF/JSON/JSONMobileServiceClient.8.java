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
 * Client for the mobile service endpoints. Every method follows one pattern: build a JSON POST,
 * choose the key names with ReferenceUtils.IsWebApi(), map failures to the four declared exception
 * types, and abort the request in finally.
 */
public final class JSONMobileServiceClient extends ACarewareServiceClient {
    /**
     * Connects to the service and retrieves the PDA employees on a planning moment.
     * @param employeeContractId Id of the employee contract that is logged in
     * @param date Date of the planning moment
     * @param teamId Team id to get members of
     * @param useRoster true if the roster has to be used
     * @return JSONArray with employees
     * @throws CommunicationOfflineException No internet connection or service not available
     * @throws ServiceClientProtocolException Error completing the request
     * @throws ServiceAuthorizationException Authorization failed
     * @throws ServiceCommunicationException JSON error or other unhandled exception
     */
    public JSONArray RetrievePlanPdaEmployees(int employeeContractId, String date, int teamId, Boolean useRoster) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpPost httpPost = null;
        try
        {
        	// The endpoint name differs from the method name. The operation name is appended
        	// directly to GetServiceString().
        	httpPost = new HttpJSONPost(GetServiceString() + "RetrievePlanAppointmentEmployees");
        	JSONObject data = new JSONObject();

            // The key names depend on the back end: the Web API uses PascalCase with "Id", the
            // other uses camelCase with "ID". When a field is added, both branches must be kept in
            // step.
            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("Date", date);
                data.put("TeamId", teamId);
                // The two back ends take this flag in different forms: the Web API gets the
                // strings "true" or "false", the other gets the numbers 1 or 0. A null useRoster
                // throws a NullPointerException on unboxing here, which the generic handler
                // reports as wcf_undefined.
                data.put("UseRoster", useRoster ? "true" : "false");
            } else {
                data.put("employeeContractID", employeeContractId);
                data.put("date", date);
                data.put("teamID", teamId);
                data.put("useRoster", useRoster ? 1 : 0);
            }
        	
        	httpPost.setEntity(new JSONEntity(data));
        	
        	HttpResponse response = super.execute(httpPost);
        	
        	return EntityUtilsWrapper.parseJSONArray(response.getEntity());
        }
        catch (ServiceClientProtocolException ex)
        {
            // The exception is rethrown unchanged and caught ahead of the broader handlers, so the
            // generic Exception handler below does not rewrap it as wcf_undefined.
            throw ex;
        }
        catch (IOException ex)
        {
            // A transport IOException is reported as offline rather than as a service error, so
            // the caller can treat it as a connectivity problem.
            throw new CommunicationOfflineException(R.string.wcf_offline, ex);
        }
        catch (ServiceAuthorizationException ex)
        {
            // The exception is rethrown as is, so the caller can still tell an authorization
            // failure apart from a communication error.
            throw ex;
        }
        catch(JSONException e)
        {
            // JSON errors from building the request body, and any that the parsing step raises,
            // are reported as wcf_jsonexception.
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        }
        catch(Exception e) 
        {
            // Any other exception, including runtime ones such as the unboxing failure above, is
            // wrapped as wcf_undefined. Checked failures therefore reach the caller only as the
            // declared types.
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
        finally
        {
            // The return value is parsed from the response entity before this finally block runs,
            // so the abort only releases the connection and cannot cut off returned data. The null
            // check covers a failure in the HttpJSONPost constructor, when no request exists yet
            // to abort.
            if(httpPost != null)
            {
                httpPost.abort();
            }
        }
    }

    /**
     * Connects to the service and retrieves planning of an employee on a planning moment.
     * @param employeeContractId Id of the employee contract to check
     * @param date Date of the planning moment
     * @param start Start time of the period
     * @param end End time of the period
     * @param clientId Id of the client (or null if not used)
     * @param locationId Id of the location (or null if not used)
     * @return JSONArray with planned appointments
     * @throws CommunicationOfflineException No internet connection or service not available
     * @throws ServiceClientProtocolException Error completing the request
     * @throws ServiceAuthorizationException Authorization failed
     * @throws ServiceCommunicationException JSON error or other unhandled exception
     */
    public JSONArray RetrieveAgendaPlanView(int employeeContractId, String date, String start, String end, Integer clientId, Integer locationId) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpPost httpPost = null;       
        try
        {
        	httpPost = new HttpJSONPost(GetServiceString() + "RetrieveAgendaPlanView");
        	
        	JSONObject data = new JSONObject();

            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("Date", date);
                data.put("Start", start);
                data.put("End", end);
                // Optional ids are added only when non-null, so the service sees the field missing
                // rather than set to null.
                if (clientId != null) data.put("ClientId", clientId);
                if (locationId != null) data.put("LocationId", locationId);
            } else {
                data.put("employeeContractID", employeeContractId);
                data.put("date", date);
                data.put("start", start);
                data.put("end", end);

                if (clientId != null) data.put("ClientID", clientId);
                if (locationId != null) data.put("LocationID", locationId);
            }
        	
        	httpPost.setEntity(new JSONEntity(data));
        	
        	HttpResponse response = super.execute(httpPost);
        	
        	return EntityUtilsWrapper.parseJSONArray(response.getEntity());
        }
        catch (ServiceClientProtocolException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            throw new CommunicationOfflineException(R.string.wcf_offline, ex);
        }
        catch (ServiceAuthorizationException ex)
        {
            throw ex;
        }
        catch(JSONException e)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        }
        catch(Exception e) 
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
        finally
        {
            if(httpPost != null)
            {
                httpPost.abort();
            }
        }
    }

	/**
	 * Connects to the service and retrieves planning of an employee on a planning moment, including address info.
	 * @param employeeContractId Id of the employee contract to check
	 * @param date Date of the planning moment
	 * @param start Start time of the period
	 * @param end End time of the period
	 * @param clientId Id of the client (or null if not used)
	 * @return JSONObject returned by the service
	 * @throws CommunicationOfflineException No internet connection or service not available
	 * @throws ServiceClientProtocolException Error completing the request
	 * @throws ServiceAuthorizationException Authorization failed
	 * @throws ServiceCommunicationException JSON error or other unhandled exception
	 */
	public JSONObject RetrieveAgendaPlanAddress(int employeeContractId, String date, String start, String end, Integer clientId) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		HttpPost httpPost = null;
		try {
			// This posts to RetrieveAgendaPlanViewAddress and parses one JSONObject, not the
			// JSONArray that RetrieveAgendaPlanView returns.
			httpPost = new HttpJSONPost(GetServiceString() + "RetrieveAgendaPlanViewAddress");

			JSONObject data = new JSONObject();

			if (ReferenceUtils.IsWebApi()) {
				data.put("EmployeeContractId", employeeContractId);
				data.put("Date", date);
				data.put("Start", start);
				data.put("End", end);
				// org.json's put removes the key when the value is null, so a null clientId sends
				// no client field at all. That is the same result as the explicit null checks in
				// the other methods.
				data.put("ClientId", clientId);
			} else {
				data.put("employeeContractID", employeeContractId);
				data.put("date", date);
				data.put("start", start);
				data.put("end", end);

				data.put("ClientID", clientId);
			}

			httpPost.setEntity(new JSONEntity(data));

			HttpResponse response = super.execute(httpPost);

			return EntityUtilsWrapper.parseJSONObject(response.getEntity());
		} catch (ServiceClientProtocolException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		} catch (ServiceAuthorizationException ex) {
			throw ex;
		} catch (JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
		} catch (Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}
	}
	
    /**
     * Connects to the service and requests moving the appointments in the given period.
     * @param employeeContractId Id of the employee contract
     * @param date Date to move
     * @param start Start TimeSpan to move
     * @param end End TimeSpan to move
     * @param clientId Id of the client (or NULL if not used)
     * @param locationId Id of the location (or NULL if not used)
     * @return JSONObject returned by the service
     * @throws CommunicationOfflineException No internet connection or service not available
     * @throws ServiceClientProtocolException Error completing the request
     * @throws ServiceAuthorizationException Authorization failed
     * @throws ServiceCommunicationException JSON error or other unhandled exception
     */
    public JSONObject MoveAppointments(int employeeContractId, String date, String start, String end, Integer clientId, Integer locationId) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpPost httpPost = null;
        try
        {
            httpPost = new HttpJSONPost(GetServiceString() + "MoveAppointments");

            JSONObject data = new JSONObject();

            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("Date", date);
                data.put("Start", start);
                data.put("End", end);

                if (clientId != null) data.put("ClientId", clientId);
                if (locationId != null) data.put("LocationId", locationId);
            } else {
                data.put("employeeContractID", employeeContractId);
                data.put("date", date);
                data.put("start", start);
                data.put("end", end);

                if (clientId != null) data.put("ClientID", clientId);
                if (locationId != null) data.put("LocationID", locationId);
            }

            httpPost.setEntity(new JSONEntity(data));

            HttpResponse response = super.execute(httpPost);

            // The result is a single JSONObject. Failures follow the same mapping as the retrieve
            // methods, so a protocol or authorization error is not wrapped.
            return EntityUtilsWrapper.parseJSONObject(response.getEntity());
        }
        catch (ServiceClientProtocolException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            throw new CommunicationOfflineException(R.string.wcf_offline, ex);
        }
        catch (ServiceAuthorizationException ex)
        {
            throw ex;
        }
        catch(JSONException e)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        }
        catch(Exception e)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
        finally
        {
            if(httpPost != null)
            {
                httpPost.abort();
            }
        }
    }
    
    /// <summary>
    /// Plans/moves an appointment on the given date/time.
    /// </summary>
    /// <param name="employeeContractId">Employee contract id to use</param>
    /// <param name="date">Date to schedule appointment on</param>
    /// <param name="start">Start time of the appoinment</param>
    /// <param name="end">End time of the appoinment</param>
    /// <param name="shift">Shift flag sent to the service</param>
    /// <param name="employeeContractId2">Second employee contract id</param>
    /// <param name="appointmentId">(Optional) appointmentId that needs to be moved</param>
    /// <param name="resourceList">Resource list</param>
    /// <param name="activityList">Activity list</param>
    /// <param name="message">Message</param>
    /// <returns>JSONObject returned by the service</returns>
    /// <exception cref="CommunicationOfflineException"></exception>
    /// <exception cref="ServiceClientProtocolException"></exception>
    /// <exception cref="ServiceAuthorizationException"></exception>
    /// <exception cref="ServiceCommunicationException"></exception>
    public JSONObject PlanAppointment(int employeeContractId, String date, String start, String end, boolean shift, int employeeContractId2, Integer appointmentId, String resourceList, String activityList, String message) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
    	HttpPost httpPost = null;
        try
        {
        	
        	httpPost = new HttpJSONPost(GetServiceString() + "PlanAppointment");
        	
        	JSONObject data = new JSONObject();
            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("Date", date);
                data.put("Start", start);
                data.put("End", end);
                data.put("EmployeeContractId2", employeeContractId2);
                // appointmentId is optional: without it the field is left out entirely. The doc
                // describes it as the appointment that needs to be moved.
                if (appointmentId != null) data.put("AppointmentId", appointmentId);
                // Shift is sent as a JSON boolean in both branches, unlike useRoster in
                // RetrievePlanPdaEmployees.
                data.put("Shift", shift);
                // A null resourceList, activityList or message is dropped by put, so that key is
                // then missing from the body rather than sent as null.
                data.put("ResourceList", resourceList);
                data.put("ActivityList", activityList);
                data.put("Message", message);
            } else {
                data.put("employeeContractID", employeeContractId);
                data.put("date", date);
                data.put("start", start);
                data.put("end", end);
                data.put("shift", shift);
                data.put("employeeContractID2", employeeContractId2);
                if (appointmentId != null) {
                    data.put("appointmentID", appointmentId);
                }
                data.put("resourceList", resourceList);
                data.put("activityList", activityList);
                data.put("message", message);
            }
        	
        	httpPost.setEntity(new JSONEntity(data));
        	
        	HttpResponse response = super.execute(httpPost);
        	
        	return EntityUtilsWrapper.parseJSONObject(response.getEntity());
        }
        catch (ServiceClientProtocolException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            throw new CommunicationOfflineException(R.string.wcf_offline, ex);
        }
        catch (ServiceAuthorizationException ex)
        {
            throw ex;
        }
        catch(JSONException e)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        }
        catch(Exception e) 
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
        finally
        {
            if(httpPost != null)
            {
                httpPost.abort();
            }
        }
    }
}

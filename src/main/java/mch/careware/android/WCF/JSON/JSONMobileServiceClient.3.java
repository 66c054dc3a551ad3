package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import mch.careware.android.R;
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
 * <p>
 * A set of service Calls build uppon a specific WCF Service, 
 * that returns results decoded from {@link JSONObject}
 * </p>
 */
public final class JSONMobileServiceClient extends ACarewareServiceClient {


    /**
     * Posts the date and client id and returns the response parsed as one JSON object. Network
     * failures become CommunicationOfflineException, and malformed JSON becomes
     * ServiceCommunicationException.
     */
    public org.json.JSONObject RetrieveClientZopProducts(String requestDate, int clientID) throws ServiceClientProtocolException,
    CommunicationOfflineException, ServiceAuthorizationException, ServiceCommunicationException {

        HttpPost httpRequest = null;
        try {

            httpRequest = new HttpJSONPost(GetServiceString() + "RetrieveClientZopProducts");

            // Build Request
            JSONObject request = new JSONObject();
            // In Web API mode the keys are PascalCase, otherwise camelCase. Both spellings must
            // match what each server expects.
            if (mch.careware.android.Utils.ReferenceUtils.IsWebApi())
            {
                request.put("Date", requestDate);
                request.put("ClientId", clientID);
            }
            else
            {
                request.put("requestDate", requestDate);
                request.put("clientID", clientID);
            }

            httpRequest.setEntity(new JSONEntity(request));

            // Send request
            HttpResponse httpResponse = super.execute(httpRequest);

            // The response must be a JSON object. An array or other content fails here and is
            // reported as a JSON error.
            org.json.JSONObject responseValue = EntityUtilsWrapper.parseJSONObject(httpResponse.getEntity());

            return responseValue;
        }
        catch (ServiceClientProtocolException error) {
            // This service exception is rethrown unchanged rather than wrapped. Its catch must
            // stay ahead of the IOException and Exception catches to keep its own type.
            throw error;
        }
        catch (IOException error) {
            throw new CommunicationOfflineException(R.string.wcf_offline, error);    
        }
        catch (ServiceAuthorizationException error) {
            throw error;
        }
        catch (JSONException error) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, error);
        }
        catch (Exception error) {
            // Anything not matched above, including runtime errors, is wrapped with the generic
            // message. New rethrow or mapping catches must go before this one, or they will never
            // be reached.
            throw new ServiceCommunicationException(R.string.wcf_undefined, error);
        }
        finally {
            // The body has already been parsed into JSON before this runs, so aborting on every
            // path, success included, releases the connection without losing the result.
            if(httpRequest != null) {
                httpRequest.abort();
            }
        }
    }
    
    /**
     * Same request shape as RetrieveClientZopProducts, but the response is parsed as a JSON array.
     */
    public JSONArray RetrieveLocationRooms(String requestDate, int loctationID) throws ServiceClientProtocolException,
    CommunicationOfflineException, ServiceAuthorizationException, ServiceCommunicationException {

        HttpPost httpRequest = null;
        try {

            httpRequest = new HttpJSONPost(GetServiceString() + "RetrieveLocationRooms");

            // Build Request
            JSONObject request = new JSONObject();
            if (mch.careware.android.Utils.ReferenceUtils.IsWebApi())
            {
                request.put("Date", requestDate);
                request.put("LocationId", loctationID);
            }
            else
            {
                request.put("requestDate", requestDate);
                request.put("locationID", loctationID);
            }

            httpRequest.setEntity(new JSONEntity(request));

            // Send request
            HttpResponse httpResponse = super.execute(httpRequest);

            JSONArray responseValue = EntityUtilsWrapper.parseJSONArray(httpResponse.getEntity());

            return responseValue;
        }
        catch (ServiceClientProtocolException error) {
            throw error;
        }
        catch (IOException error) {
            throw new CommunicationOfflineException(R.string.wcf_offline, error);    
        }
        catch (ServiceAuthorizationException error) {
            throw error;
        }
        catch (JSONException error) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, error);
        }
        catch (Exception error) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, error);
        }
        finally {
            if(httpRequest != null) {
                httpRequest.abort();
            }
        }
    }

    /**
     * The caller's map is nested as a sub-object under "Request" or "request", next to the
     * contract id.
     */
    public org.json.JSONObject RetrieveEmployeeContractScopes(int employeeContractID, Map<String,String> request) throws CommunicationOfflineException, ServiceClientProtocolException, 
    ServiceAuthorizationException, ServiceCommunicationException {

        HttpPost httpRequest = null;
        try {

            httpRequest = new HttpJSONPost(GetServiceString() + "RetrieveEmployeeContractScopes");

            // Build Request
            JSONObject jRequest= new JSONObject();

            if (mch.careware.android.Utils.ReferenceUtils.IsWebApi())
            {
                jRequest.put("EmployeeContractId", employeeContractID);
                JSONUtils.putMap(jRequest, "Request", request);
            }
            else
            {
                jRequest.put("employeeContractID", employeeContractID);
                JSONUtils.putMap(jRequest, "request", request);
            }

            httpRequest.setEntity(new JSONEntity(jRequest));

            // Send request
            HttpResponse httpResponse = super.execute(httpRequest);

            org.json.JSONObject responseValue = EntityUtilsWrapper.parseJSONObject(httpResponse.getEntity());

            return responseValue;
        }
        catch (ServiceClientProtocolException error) {
            throw error;
        }
        catch (IOException error) {
            throw new CommunicationOfflineException(R.string.wcf_offline, error);    
        }
        catch (ServiceAuthorizationException error) {
            throw error;
        }
        catch (JSONException error) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, error);
        }
        catch (Exception error) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, error);
        }
        finally {
            if(httpRequest != null) {
                httpRequest.abort();
            }
        }
    }
    
    /**
     * The endpoint name "RetrieveLocationView" differs from this method's name, and the camelCase
     * date key is "date", not "requestDate".
     */
    public org.json.JSONObject RetrieveLocationInfo(String requestDate, Integer locationId) throws ServiceClientProtocolException, CommunicationOfflineException,
    ServiceAuthorizationException, ServiceCommunicationException {

        HttpPost httpRequest = null;
        try {
            httpRequest = new HttpJSONPost(GetServiceString() + "RetrieveLocationView");

            // Build Request
            JSONObject request = new JSONObject();
            if (mch.careware.android.Utils.ReferenceUtils.IsWebApi())
            {
                request.put("Date", requestDate);
                // A null id is sent as explicit JSON null so the key stays in the body. In
                // org.json, putting a Java null removes the key instead.
                request.put("LocationId", (locationId == null)? JSONObject.NULL : (Integer)locationId);
            }
            else
            {
                request.put("date", requestDate);
                request.put("locationID", (locationId == null)? JSONObject.NULL : (Integer)locationId);
            }

            httpRequest.setEntity(new JSONEntity(request));

            // Send request
            HttpResponse httpResponse = super.execute(httpRequest);

            org.json.JSONObject responseValue = EntityUtilsWrapper.parseJSONObject(httpResponse.getEntity());

            return responseValue;
        }
        catch (ServiceClientProtocolException error) {
            throw error;
        }
        catch (IOException error) {
            throw new CommunicationOfflineException(R.string.wcf_offline, error);    
        }
        catch (ServiceAuthorizationException error) {
            throw error;
        }
        catch (JSONException error) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, error);
        }
        catch (Exception error) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, error);
        }
        finally {
            if(httpRequest != null) {
                httpRequest.abort();
            }
        }
    }
    
    /**
     * Returns the unread messages as a JSON array. The listed message ids are sent so the server
     * can leave them out.
     */
    public JSONArray RetrieveUnreadMessages(int employeeContractID, String requestDate, ArrayList<Integer> excludedMessages, String decoratedHash) throws CommunicationOfflineException, 
    ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {

        HttpPost httpRequest = null;
        try {
            httpRequest = new HttpJSONPost(GetServiceString() + "RetrieveUnreadMessages");

            // Build Request
            JSONObject request = new JSONObject();
            if (mch.careware.android.Utils.ReferenceUtils.IsWebApi())
            {
                request.put("EmployeeContractId", employeeContractID);
                request.put("Date", requestDate);
                request.put("Hash", decoratedHash);
            }
            else
            {
                request.put("employeeContractID", employeeContractID);
                request.put("requestDate", requestDate);
                request.put("hash", decoratedHash);
            }
            
            // The key differs in more than case between the two modes: "ExcludedMessages" versus
            // "excludeMessages".
            String keyName;
            if (mch.careware.android.Utils.ReferenceUtils.IsWebApi())
            {
               keyName = "ExcludedMessages";
            }
            else
            {
                keyName = "excludeMessages";
            }
            
            // A null list and an empty list are treated alike and both send JSON null, never an
            // empty array.
            if(excludedMessages != null && excludedMessages.size() != 0) {
                JSONArray excludedMessagesArray = new JSONArray();
                for(Integer excludedMessage : excludedMessages) {
                    // Unboxing a null element throws NullPointerException. That is caught below
                    // and reported with the generic message.
                    excludedMessagesArray.put((int)excludedMessage);
                }
                request.put(keyName, excludedMessagesArray);
            }
            else {
                request.put(keyName, JSONObject.NULL);
            }
            httpRequest.setEntity(new JSONEntity(request));

            // Send request
            HttpResponse httpResponse = super.execute(httpRequest);

            JSONArray responseValue = EntityUtilsWrapper.parseJSONArray(httpResponse.getEntity());

            return responseValue;
        }
        catch (ServiceClientProtocolException error) {
            throw error;
        }
        catch (IOException error) {
            throw new CommunicationOfflineException(R.string.wcf_offline, error);    
        }
        catch (ServiceAuthorizationException error) {
            throw error;
        }
        catch (JSONException error) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, error);
        }
        catch (Exception error) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, error);
        }
        finally {
            if(httpRequest != null) {
                httpRequest.abort();
            }
        }
    }

}

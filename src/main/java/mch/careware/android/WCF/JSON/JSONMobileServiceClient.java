package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mch.careware.android.Classes.ServiceScheduleMomentResource;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.JSONDate;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.ISmartServiceUser;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the mobile service's JSON endpoints. Every call posts to GetServiceString() plus the
 * operation name. ReferenceUtils.IsWebApi() is checked on each call, so switching back-ends takes
 * effect without building a new client.
 */
public final class JSONMobileServiceClient extends ACarewareServiceClient {
    private static String ServiceName = "Service.svc/json/";
    private static String WebApiName = "api/service/";

    public JSONMobileServiceClient(ISmartServiceUser user, KeyStore trustStore, URI uri) throws NullPointerException, IOException, Exception
    {
        super(user, trustStore, uri);
    }

    /**
     * Plain string concatenation, with no separator added. The base URI must already end in "/",
     * or the path segments run together.
     */
    private String GetServiceString()
    {
        String result = getServiceBase().toString();
        if (ReferenceUtils.IsWebApi())
            result += WebApiName;
        else
            result += ServiceName;
        return result;
    }

    public JSONObject RetrieveUser(HttpRequestBase prepare)
    throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
    {
        try
        {
            // The caller supplies and owns this request, so it is not aborted here. Any URI
            // already set on it is overwritten.
            prepare.setURI(new URI(GetServiceString() + "RetrieveUser"));
            HttpResponse response = super.execute(prepare);
            JSONObject result = EntityUtilsWrapper.parseJSONObject(response.getEntity());
            return result;
        }
        catch (ServiceClientProtocolException ex)
        {
            // Rethrown unchanged so the catch-all below does not wrap it as wcf_undefined.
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
        catch (JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
    }

    public Date GetServerTime()
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpJSONPost post = null;

        try {
            // Built inside the try so a malformed URI reaches the catch blocks. In that case post
            // stays null, which is why the finally block checks it.
            post = new HttpJSONPost(GetServiceString() + "ServerTime");
            HttpResponse response = super.execute(post);
            // The Web API returns the time as a bare JSON string. The WCF service wraps it in an
            // object under "ServerTimeResult".
            if (ReferenceUtils.IsWebApi())
            {
                String jsonResult = EntityUtilsWrapper.parseJSONString(response.getEntity());
                // Turns "yyyy-MM-ddTHH:mm:ss" into the pattern below. Every "T" is replaced, which
                // is harmless for that format.
                jsonResult = jsonResult.replace("T", " ");
                // parse(String) stops once the pattern is matched, so trailing fractional seconds
                // or an offset are ignored. The value is read in the device's default time zone.
                Date dateResult = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonResult);
                return dateResult;
            }
            else
            {
                JSONObject jsonResult = EntityUtilsWrapper.parseJSONObject(response.getEntity());
                Date dateResult = JSONDate.parseJSONDate(jsonResult, "ServerTimeResult");
                return dateResult;
            }
        }
        catch (ServiceClientProtocolException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            throw new CommunicationOfflineException(R.string.wcf_clientprotocolexception, ex);
        }
        catch (ServiceAuthorizationException ex)
        {
            throw ex;
        }
        catch (JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, "The data request/response was not of correct data format", ex);
        }
        catch (Exception ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex.getMessage(), ex);
        }
        finally
        { // Finally, the client is no longer needed so we can forcebly close the connection
            // abort() drops the connection, so the response body must be fully read before this
            // runs. Each method below parses the entity before returning for that reason.
            if (post != null)
                post.abort();
        }
    }

    /**
     * Retrieves configuration properties.
     * @param hash The configuration hash sent to the service
     * @return A JSONObject with configuration properties
     */
    public JSONObject RetrieveConfig(final String hash)
    throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
    {
        HttpJSONPost post = null;

        try {
            post = new HttpJSONPost(GetServiceString() + "RetrieveConfig");
            JSONObject request = new JSONObject();
            if (ReferenceUtils.IsWebApi())
                JSONUtils.putString(request, "hash", hash);
            else
                request.put("hash", hash);
            post.setEntity(new JSONEntity(request));

            HttpResponse response = super.execute(post);
            JSONObject result = EntityUtilsWrapper.parseJSONObject(response.getEntity());
            return result;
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
        catch (JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, "The data request/response was not of correct data format", ex);
        }
        catch (Exception ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
        finally
        { // Finally, the client is no longer needed so we can forcebly close the connection
            if (post != null)
                post.abort();
        }
    }

    public JSONObject RetrieveReferenceData(Map<String,String> hashes)
        throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpJSONPost post = null;

        try {
            post = new HttpJSONPost(GetServiceString() + "RetrieveReferenceData");
            JSONObject request = new JSONObject();
            // Key names must match each back-end exactly. The Web API uses "Hashes", the WCF
            // service "hashes".
            if (ReferenceUtils.IsWebApi())
                JSONUtils.putMap(request, "Hashes", hashes);
            else
                JSONUtils.putMap(request, "hashes", hashes);
            post.setEntity(new JSONEntity(request));

            HttpResponse response = super.execute(post);
            JSONObject result = EntityUtilsWrapper.parseJSONObject(response.getEntity());
            return result;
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
        catch (JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
        finally
        { // Finally, the client is no longer needed so we can forcebly close the connection
            if (post != null)
                post.abort();
        }
    }

    public JSONObject RetrieveAgendaView(
            int employeeContractId,
            Date date,
            Map<String, String> hashes)
            throws CommunicationOfflineException, ServiceClientProtocolException, ServiceCommunicationException, ServiceAuthorizationException
    {
        HttpJSONPost post = null;

        try {
            post = new HttpJSONPost(GetServiceString() + "RetrieveAgendaView");
            JSONObject request = new JSONObject();
            if (ReferenceUtils.IsWebApi())
            {
                // Web API contract keys are PascalCase.
                request.put("EmployeeContractId", employeeContractId);
                request.put("Date", DateTime.FormatDateTimeDay(date));
                JSONUtils.putMap(request, "Hashes", hashes);
            }
            else
            {
                // WCF contract keys are camelCase, and the contract spells this one with a capital
                // "ID".
                request.put("employeeContractID", employeeContractId);
                request.put("date", DateTime.FormatDateTimeDay(date));
                JSONUtils.putMap(request, "hashes", hashes);
            }
            post.setEntity(new JSONEntity(request));

            HttpResponse response = super.execute(post);
            // Unlike the other calls, any status other than 200 that reaches here returns null
            // rather than throwing. Callers must handle a null result.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                JSONObject result = EntityUtilsWrapper.parseJSONObject(response.getEntity());
                return result;
            }
            return null;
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
        catch (JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
        finally
        { // Finally, the client is no longer needed so we can forcebly close the connection
            if (post != null)
                post.abort();
        }
    }

    public boolean ChangePassword(String password)
    throws ServiceClientProtocolException, CommunicationOfflineException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpJSONPost post = null;

        try {
            post = new HttpJSONPost(GetServiceString() + "ChangePassword");
            JSONObject jsonPassword = new JSONObject();
            // The old password is taken from the signed-in user's stored credentials, not from
            // input. The same key names are sent to both back-ends.
            jsonPassword.put("username", getUser().getUsernamePasswordCredentials().getUserName());
            jsonPassword.put("oldPassword", getUser().getUsernamePasswordCredentials().getPassword());
            jsonPassword.put("newPassword", password);

            post.setEntity(new JSONEntity(jsonPassword));
            HttpResponse postResponse = super.execute(post);
            boolean result = EntityUtilsWrapper.parseBoolean(postResponse.getEntity());
            return result;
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
        catch (JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
        finally
        { // Finally, the client is no longer needed so we can forcebly close the connection
            if (post != null)
                post.abort();
        }
    }

    public List<ServiceScheduleMomentResource> RetrieveServiceScheduleMomentResources(
            int clientId, String date, boolean bUnplannedOnly)
    throws ServiceClientProtocolException, CommunicationOfflineException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpJSONPost post = null;

        try {
            post = new HttpJSONPost(GetServiceString() + "RetrieveServiceScheduleMomentResources");
            JSONObject request = new JSONObject();
            if (ReferenceUtils.IsWebApi())
            {
                request.put("ClientId", clientId);
                // The date string is sent exactly as given, with no formatting, unlike
                // RetrieveAgendaView, which formats a Date.
                request.put("Date", date);
                request.put("UnplannedOnly", bUnplannedOnly);
            }
            else
            {
                request.put("clientId", clientId);
                request.put("date", date);
                request.put("unplannedOnly", bUnplannedOnly);
            }
            post.setEntity(new JSONEntity(request));

            HttpResponse response = super.execute(post);
            // This endpoint answers with a JSON array, not an object. An object response fails
            // here as a JSONException.
            JSONArray result = EntityUtilsWrapper.parseJSONArray(response.getEntity());
            return ServiceScheduleMomentResource.ReadFromJSONArray(result, null);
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
        catch (JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
        finally
        { // Finally, the client is no longer needed so we can forcebly close the connection
            if (post != null)
                post.abort();
        }
    }
}

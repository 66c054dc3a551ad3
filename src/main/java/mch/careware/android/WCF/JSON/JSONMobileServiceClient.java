/*
 * Wraps each remote operation of the mobile service in one method that builds a JSON request body,
 * posts it through the base class's execute, and converts the response into a JSONObject,
 * JSONArray, string, boolean, integer, date or entity list. Every endpoint URL comes from
 * GetServiceString, which picks a protocol prefix from ReferenceUtils.IsWebApi. Most methods read
 * that flag again to choose between PascalCase and camelCase field names. All methods share one
 * failure mapping, and those that create their own HttpJSONPost abort it in a finally block once
 * the result has been computed.
 */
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
import android.content.Context;
import android.graphics.PointF;
import mch.careware.android.Entities.Gui.ClientSearchItem;
import mch.careware.android.Entities.Gui.LocationSearchItem;
import java.util.ArrayList;
import java.util.Iterator;
import org.apache.http.HttpEntity;
import java.util.UUID;

/**
 * Adds no instance state of its own. The user, trust store and base URI are handed to
 * ACarewareServiceClient in the constructor and read back later through getServiceBase, getUser
 * and execute. The two static fields below are the only data declared here.
 */
public final class JSONMobileServiceClient extends ACarewareServiceClient {
    /**
     * Path segment appended to the service base when IsWebApi is false. Operation names are
     * concatenated directly after it, so its trailing slash is what separates the segment from the
     * operation name.
     */
    private static String ServiceName = "Service.svc/json/";
    /**
     * Path segment used when IsWebApi is true, in the same way as ServiceName. For example, the
     * RetrieveConfig operation ends up at the base followed by api/service/RetrieveConfig.
     */
    private static String WebApiName = "api/service/";

    /**
     * Only forwards to the base constructor, and any exception it raises propagates unchanged. The
     * arguments become the shared state that every request method below depends on, through
     * execute, getUser and getServiceBase.
     */
    public JSONMobileServiceClient(ISmartServiceUser user, KeyStore trustStore, URI uri) throws NullPointerException, IOException, Exception
    {
        super(user, trustStore, uri);
    }

    /**
     * Builds the common URL prefix for every operation: the base URI's string form followed by one
     * of the two path segments. Callers append the operation name, so with IsWebApi false the
     * RetrieveUser call targets the base followed by Service.svc/json/RetrieveUser. The flag is
     * read on every call rather than cached, so a change of setting applies from the next request
     * onward.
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

    /**
     * The request object comes from the caller, which prepares its method and body; this method
     * only sets the URI. For that reason there is no local post to abort and no finally block. The
     * response entity is parsed as a single JSON object and returned as is.
     */
    public JSONObject RetrieveUser(HttpRequestBase prepare)
    throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
    {
        try
        {
            // new URI throws URISyntaxException if the composed string is not a valid URI. That
            // exception is neither an IOException nor a JSONException, so it reaches the last
            // catch and becomes a ServiceCommunicationException with wcf_undefined.
            prepare.setURI(new URI(GetServiceString() + "RetrieveUser"));
            HttpResponse response = super.execute(prepare);
            return EntityUtilsWrapper.parseJSONObject(response.getEntity());
        }
        catch (ServiceClientProtocolException ex)
        {
            // Rethrown unchanged so that the catch-all Exception handler further down does not
            // wrap it into a generic communication error. The authorization exception below is
            // passed through the same way, for the same reason.
            throw ex;
        }
        catch (IOException ex)
        {
            // Any I/O failure while sending the request or reading the response is reported as the
            // device being offline, using the wcf_offline message resource. Callers can therefore
            // tell connectivity problems apart from malformed data.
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
            // Catch-all for every other exception, including unchecked ones such as
            // NullPointerException from a null argument. As a result, callers see one of the
            // declared service exception types instead of a raw runtime exception.
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
    }

    public Date GetServerTime()
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        // Declared outside the try block so that the finally block can reach it. It stays null if
        // the constructor throws, which is why the abort in finally is guarded by a null check.
        HttpJSONPost post = null;

        try {
            // ServerTime needs no request body, so the post is sent exactly as constructed, with
            // no entity set.
            post = new HttpJSONPost(GetServiceString() + "ServerTime");
            HttpResponse response = super.execute(post);
            // The two protocols return the time in different shapes. Web API returns a bare JSON
            // string in an ISO-like form, while the WCF endpoint returns an object whose
            // ServerTimeResult field JSONDate knows how to decode.
            if (ReferenceUtils.IsWebApi())
            {
                String jsonResult = EntityUtilsWrapper.parseJSONString(response.getEntity());
                // Replaces the ISO separator with a space so that the pattern on the next line
                // matches. For example, a value shaped like yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd
                // HH:mm:ss. Every T is replaced, and the digits and dashes of this format contain
                // none.
                jsonResult = jsonResult.replace("T", " ");
                // SimpleDateFormat.parse reads from the start of the text and ignores anything
                // after the seconds, so a fractional part or an offset is dropped. The value is
                // interpreted in the device's default time zone. A ParseException falls through to
                // the generic catch and becomes wcf_undefined, carrying its message.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonResult);
            }
            else
            {
                JSONObject jsonResult = EntityUtilsWrapper.parseJSONObject(response.getEntity());
                // The WCF reply wraps the value in an object, so JSONDate is given both the parsed
                // object and the field name ServerTimeResult to locate the date inside it.
                return JSONDate.parseJSONDate(jsonResult, "ServerTimeResult");
            }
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
            // Unlike most methods in this class, this one passes an explanatory text along with
            // the resource id. The generic catch below passes the original exception's message
            // instead.
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, "The data request/response was not of correct data format", ex);
        }
        catch (Exception ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex.getMessage(), ex);
        }
        finally
        { // Finally, the client is no longer needed so we can forcebly close the connection
            // The return expression in the try block, including parsing the response entity, is
            // fully evaluated before this finally block runs. Aborting here therefore cannot cut
            // off a result that has already been computed; it only ends the request's use of the
            // connection.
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
            // The Web API branch goes through JSONUtils.putString, while the WCF branch uses plain
            // JSONObject.put. With plain put, a null hash removes the key, so the WCF body would
            // then be an empty object.
            if (ReferenceUtils.IsWebApi())
                JSONUtils.putString(request, "hash", hash);
            else
                request.put("hash", hash);
            post.setEntity(new JSONEntity(request));

            HttpResponse response = super.execute(post);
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

    /**
     * Sends the caller's map of hashes under Hashes or hashes, depending on the protocol. The map
     * is converted by JSONUtils.putMap, and only the capitalisation of the key differs between the
     * two branches. The whole response object is returned for the caller to interpret.
     */
    public JSONObject RetrieveReferenceData(Map<String,String> hashes)
        throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpJSONPost post = null;

        try {
            post = new HttpJSONPost(GetServiceString() + "RetrieveReferenceData");
            JSONObject request = new JSONObject();
            if (ReferenceUtils.IsWebApi())
                JSONUtils.putMap(request, "Hashes", hashes);
            else
                JSONUtils.putMap(request, "hashes", hashes);
            post.setEntity(new JSONEntity(request));

            HttpResponse response = super.execute(post);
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

    /**
     * The Date argument is reduced to a day string by DateTime.FormatDateTimeDay before it is
     * sent. Both protocols use that same formatter; only the key names differ, for example
     * EmployeeContractId versus employeeContractID.
     */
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
                request.put("EmployeeContractId", employeeContractId);
                request.put("Date", DateTime.FormatDateTimeDay(date));
                JSONUtils.putMap(request, "Hashes", hashes);
            }
            else
            {
                request.put("employeeContractID", employeeContractId);
                request.put("date", DateTime.FormatDateTimeDay(date));
                JSONUtils.putMap(request, "hashes", hashes);
            }
            post.setEntity(new JSONEntity(request));

            HttpResponse response = super.execute(post);
            // This is the only method here that inspects the status code. Any response other than
            // 200 yields null instead of a parsed object, so callers must handle a null result. A
            // 200 response whose body cannot be parsed still ends up as a
            // ServiceCommunicationException.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                return EntityUtilsWrapper.parseJSONObject(response.getEntity());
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

    /**
     * Uses the same field names for both protocols; there is no IsWebApi branch. The user name and
     * old password are read from the stored credentials at call time, so they must still hold the
     * current password when this runs. The service reply is read as a boolean by
     * EntityUtilsWrapper.parseBoolean.
     */
    public boolean ChangePassword(String password)
    throws ServiceClientProtocolException, CommunicationOfflineException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpJSONPost post = null;

        try {
            post = new HttpJSONPost(GetServiceString() + "ChangePassword");
            JSONObject jsonPassword = new JSONObject();
            // getUser() and the credentials it returns must be non-null here. A null at this point
            // throws NullPointerException, which the generic catch turns into a
            // ServiceCommunicationException with wcf_undefined.
            jsonPassword.put("username", getUser().getUsernamePasswordCredentials().getUserName());
            jsonPassword.put("oldPassword", getUser().getUsernamePasswordCredentials().getPassword());
            jsonPassword.put("newPassword", password);

            post.setEntity(new JSONEntity(jsonPassword));
            HttpResponse postResponse = super.execute(post);
            return EntityUtilsWrapper.parseBoolean(postResponse.getEntity());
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

    /**
     * The date is forwarded as the caller's string and is not formatted here, unlike
     * RetrieveAgendaView. bUnplannedOnly is sent as a JSON boolean under UnplannedOnly or
     * unplannedOnly.
     */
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
            JSONArray result = EntityUtilsWrapper.parseJSONArray(response.getEntity());
            // The array reply is converted into entities by
            // ServiceScheduleMomentResource.ReadFromJSONArray, with null passed as its second
            // argument. Any JSONException raised during that conversion is mapped like a parse
            // error.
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

	/**
	 * Like RetrieveUser, this takes a request prepared by the caller and only sets its URI, so
	 * nothing is aborted here. The Context is passed along with the parsed array to
	 * ClientSearchItem.ReadFromJSONArray, and the result is an array rather than a list.
	 */
	public ClientSearchItem[] SearchClient(HttpRequestBase request, Context context)
			throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		try {
			request.setURI(new URI(GetServiceString() + "SearchClient"));
			// Sending, parsing and conversion all happen in one expression. The catches below
			// classify a failure by its exception type, not by which of those steps failed.
			return ClientSearchItem.ReadFromJSONArray(
					EntityUtilsWrapper.parseJSONArray(super.execute(request)
							.getEntity()), context);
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
	 * rowStart and rowLength are forwarded unchanged for paging; nothing here checks their range
	 * or their relation to each other. requestDate is sent as the caller's string, under Date for
	 * Web API and requestDate for WCF.
	 */
	public LocationSearchItem[] SearchLocation(int employeeContractId,
			String requestDate, String search, PointF coordinates,
			int rowStart, int rowLength) throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		HttpPost httpPost = null;
		try {

			// Typed as HttpPost so that the finally block can abort it. The HttpJSONPost instance
			// assigned here must therefore be an HttpPost.
			httpPost = new HttpJSONPost(
					GetServiceString() + "SearchLocation");
			JSONObject json = new JSONObject();
			if (ReferenceUtils.IsWebApi()) {
				json.put("EmployeeContractId", employeeContractId);
				json.put("Date", requestDate);
				json.put("RowStart", rowStart);
				json.put("RowLength", rowLength);
				// In both branches the search text goes through JSONUtils.putString, while the
				// numeric fields use plain JSONObject.put.
				JSONUtils.putString(json, "Search", search);
				// The Web API body gets a Location object only when coordinates are given, and
				// each axis is sent as a string; for example, x = 5.25f becomes "5.25". When
				// coordinates is null, no Location key is written at all.
				if (coordinates != null) {
					JSONObject jsonCoordinates = new JSONObject();
					jsonCoordinates.put("x", Float.toString(coordinates.x));
					jsonCoordinates.put("y", Float.toString(coordinates.y));
					json.put("Location", jsonCoordinates);
				}

			} else {
				json.put("employeeContractID", employeeContractId);
				json.put("requestDate", requestDate);
				JSONUtils.putString(json, "search", search);
				// The WCF branch hands the whole point, which may be null, to JSONUtils.putPointF
				// under the key coordinates, instead of building the nested object inline.
				JSONUtils.putPointF(json, "coordinates", coordinates);
				json.put("rowStart", rowStart);
				json.put("rowLength", rowLength);
			}

			httpPost.setEntity(new JSONEntity(json));
			return LocationSearchItem.ReadFromJSONArray(EntityUtilsWrapper
					.parseJSONArray(super.execute(httpPost).getEntity()));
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
			if (httpPost != null) {
				httpPost.abort();
			}
		}
	}

	/**
	 * Returns the client information as a raw JSONObject. The key names differ by protocol:
	 * EmployeeContractId, Date and ClientId for Web API, versus employeeContractID, requestDate
	 * and clientID for WCF.
	 */
	public JSONObject RetrieveClientInfo(int employeeContractId,
			String requestDate, Integer clientId)
			throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		HttpPost httpPost = null;
		try {

			httpPost = new HttpJSONPost(GetServiceString()
					+ "RetrieveClientInfo");
			JSONObject json = new JSONObject();
			if (ReferenceUtils.IsWebApi()) {
				json.put("EmployeeContractId", employeeContractId);
				json.put("Date", requestDate);
				// A null clientId is sent as an explicit JSON null, so the ClientId key is always
				// present in the body. A non-null value is unboxed with intValue. Passing a plain
				// null to put would instead remove the key.
				json.put("ClientId", (clientId == null ? JSONObject.NULL
						: clientId.intValue()));
			} else {
				json.put("employeeContractID", employeeContractId);
				json.put("requestDate", requestDate);
				json.put("clientID", (clientId == null ? JSONObject.NULL
						: clientId.intValue()));
			}

			httpPost.setEntity(new JSONEntity(json));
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
		} catch (Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}
	}

	/**
	 * clientId is a primitive and is always sent. Only appointmentId is nullable, and when it is
	 * absent it is written as an explicit JSON null rather than left out. The reply is returned as
	 * a raw JSONArray.
	 */
	public JSONArray RetrieveClientNotes(int employeeContractId,
			String requestDate, int clientId, Integer appointmentId)
			throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		HttpPost httpPost = null;
		try {

			httpPost = new HttpJSONPost(GetServiceString()
					+ "RetrieveClientNotes");
			JSONObject json = new JSONObject();
			if (ReferenceUtils.IsWebApi()) {
				json.put("EmployeeContractId", employeeContractId);
				json.put("Date", requestDate);
				json.put("ClientId", clientId);
				json.put("AppointmentId",
						(appointmentId == null ? JSONObject.NULL
								: appointmentId.intValue()));
			} else {
				json.put("employeeContractID", employeeContractId);
				json.put("requestDate", requestDate);
				json.put("clientID", clientId);
				json.put("appointmentID",
						(appointmentId == null ? JSONObject.NULL
								: appointmentId.intValue()));
			}

			httpPost.setEntity(new JSONEntity(json));
			return EntityUtilsWrapper.parseJSONArray(super.execute(httpPost)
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
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}
	}

	/**
	 * Delegates to RetrieveMessagesFrom with RetrieveMessages as the operation name. The request
	 * body, URL building and error mapping are shared with RetrieveAppointmentMessages.
	 */
	public JSONArray RetrieveMessages(int employeeContractId,
			String requestDate) throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		return RetrieveMessagesFrom(employeeContractId, requestDate,
				"RetrieveMessages");
	}

	/**
	 * Builds the same request as RetrieveMessages but targets the RetrieveAppointmentMessages
	 * operation.
	 */
	public JSONArray RetrieveAppointmentMessages(int employeeContractId,
			String requestDate) throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		return RetrieveMessagesFrom(employeeContractId, requestDate,
				"RetrieveAppointmentMessages");
	}

	/**
	 * wcfMethod is appended to the service prefix as the operation name for both protocols. For
	 * example, with IsWebApi true and RetrieveMessages, the post goes to the base followed by
	 * api/service/RetrieveMessages, with EmployeeContractId and Date in the body.
	 */
	private JSONArray RetrieveMessagesFrom(int employeeContractId,
			String requestDate, String wcfMethod)
			throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		HttpPost httpPost = null;
		try {

			httpPost = new HttpJSONPost(GetServiceString() + wcfMethod);
			JSONObject json = new JSONObject();
			if (ReferenceUtils.IsWebApi()) {
				json.put("EmployeeContractId", employeeContractId);
				json.put("Date", requestDate);
			} else {
				json.put("employeeContractID", employeeContractId);
				json.put("requestDate", requestDate);
			}

			httpPost.setEntity(new JSONEntity(json));
			return EntityUtilsWrapper.parseJSONArray(super.execute(httpPost)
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
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}
	}

	/**
	 * Both ids are Integer objects passed straight to put. A null value removes the key, so a null
	 * employeeContractId or clientId is left out of the body, rather than sent as JSON null as
	 * RetrieveClientInfo does.
	 */
	public JSONArray RetrieveCareInformation(String requestDate,
			Integer employeeContractId, Integer clientId)
			throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		HttpPost httpPost = null;
		try {

			httpPost = new HttpJSONPost(GetServiceString()
					+ "RetrieveCareInformation");
			JSONObject json = new JSONObject();
			if (ReferenceUtils.IsWebApi()) {
				json.put("EmployeeContractId", employeeContractId);
				json.put("ClientId", clientId);
				json.put("Date", requestDate);
			} else {
				json.put("employeeContractID", employeeContractId);
				json.put("clientID", clientId);
				json.put("requestDate", requestDate);
			}

			httpPost.setEntity(new JSONEntity(json));
			return EntityUtilsWrapper.parseJSONArray(super.execute(httpPost)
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
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}
	}


    /**
     * Returns the service reply as a JSONObject. Only the key names differ by protocol: Date and
     * ClientId for Web API, requestDate and clientID for WCF.
     */
    public org.json.JSONObject RetrieveClientZopProducts(String requestDate, int clientID) throws ServiceClientProtocolException,
    CommunicationOfflineException, ServiceAuthorizationException, ServiceCommunicationException {

        HttpPost httpRequest = null;
        try {

            httpRequest = new HttpJSONPost(GetServiceString() + "RetrieveClientZopProducts");

            // Build Request
            JSONObject request = new JSONObject();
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

            return EntityUtilsWrapper.parseJSONObject(httpResponse.getEntity());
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
     * Posts a single location id and a date, and returns the array reply without conversion. The
     * id goes under LocationId for Web API and locationID for WCF.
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

            return EntityUtilsWrapper.parseJSONArray(httpResponse.getEntity());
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
     * The caller's map is converted by JSONUtils.putMap and nested under Request or request, next
     * to the employee contract id. The whole reply object is returned.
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

            return EntityUtilsWrapper.parseJSONObject(httpResponse.getEntity());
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
    
    public org.json.JSONObject RetrieveLocationInfo(String requestDate, Integer locationId) throws ServiceClientProtocolException, CommunicationOfflineException,
    ServiceAuthorizationException, ServiceCommunicationException {

        HttpPost httpRequest = null;
        try {
            // Posts to the RetrieveLocationView operation, whose name differs from this method's
            // name. Callers looking for the server endpoint should search for that operation name.
            httpRequest = new HttpJSONPost(GetServiceString() + "RetrieveLocationView");

            // Build Request
            JSONObject request = new JSONObject();
            if (mch.careware.android.Utils.ReferenceUtils.IsWebApi())
            {
                request.put("Date", requestDate);
                // A null locationId is sent as an explicit JSON null, so the key is always
                // present, as with the client id in RetrieveClientInfo.
                request.put("LocationId", (locationId == null)? JSONObject.NULL : locationId);
            }
            else
            {
                request.put("date", requestDate);
                request.put("locationID", (locationId == null)? JSONObject.NULL : locationId);
            }

            httpRequest.setEntity(new JSONEntity(request));

            // Send request
            HttpResponse httpResponse = super.execute(httpRequest);

            return EntityUtilsWrapper.parseJSONObject(httpResponse.getEntity());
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
                // decoratedHash is sent as given. When it is null, put removes the Hash or hash
                // key instead of writing a JSON null.
                request.put("Hash", decoratedHash);
            }
            else
            {
                request.put("employeeContractID", employeeContractID);
                request.put("requestDate", requestDate);
                request.put("hash", decoratedHash);
            }
            
            // The key for the exclusion list differs by more than capitalisation between the two
            // protocols: ExcludedMessages for Web API, but excludeMessages for WCF.
            String keyName;
            if (mch.careware.android.Utils.ReferenceUtils.IsWebApi())
            {
               keyName = "ExcludedMessages";
            }
            else
            {
                keyName = "excludeMessages";
            }
            
            // Null and empty lists are treated alike and sent as JSON null. Otherwise each id is
            // copied in order, and duplicates are kept; for example, [4, 9] becomes the JSON array
            // [4,9].
            if(excludedMessages != null && excludedMessages.size() != 0) {
                JSONArray excludedMessagesArray = new JSONArray();
                for(Integer excludedMessage : excludedMessages) {
                    // The cast unboxes each Integer before it is added to the array. A null
                    // element therefore throws NullPointerException, which the generic catch
                    // reports as wcf_undefined.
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

            return EntityUtilsWrapper.parseJSONArray(httpResponse.getEntity());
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
	//========================================== RetrieveOverviewStatus ===========================================================
	public JSONArray RetrieveOverviewStatus(int employeeContractId, String startDateStr, String endDateStr, int chartType) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		try
		{
			// For Web API the chart type travels in the URL path instead of the body; for example,
			// chartType 3 targets the base followed by api/service/RetrieveOverviewStatus/3. The
			// WCF branch below carries it in the body as chartTypeID.
			String service = GetServiceString() + "RetrieveOverviewStatus";
			// IsWebApi is read again when the body is built. The path suffix and the key names
			// agree only while that setting does not change between these two reads.
			if (ReferenceUtils.IsWebApi())
				service += ("/" + Integer.toString(chartType));
			
			request = new HttpJSONPost(service);

			JSONObject requestJSONObject = new JSONObject();
			if (ReferenceUtils.IsWebApi())
			{
				requestJSONObject.put("EmployeeContractId", employeeContractId);
				requestJSONObject.put("StartDate", startDateStr);
				requestJSONObject.put("EndDate", endDateStr);
			}
			else
			{
				requestJSONObject.put("employeeContractID", employeeContractId);
				requestJSONObject.put("startDate", startDateStr);
				requestJSONObject.put("endDate", endDateStr);
				requestJSONObject.put("chartTypeID", chartType);			
			}	
			
			request.setEntity(new JSONEntity(requestJSONObject));
			
			return EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());

		}
		catch (ServiceClientProtocolException piEx)
		{			
			throw piEx;
		}
		catch (IOException ex)
		{
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		}
		catch (ServiceAuthorizationException saEx)
		{
			throw saEx;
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
		{
			if (request != null)
				request.abort();
		}
	}

	
	//========================================== RetrieveOverviewWeekTotals ===========================================================
	public JSONArray RetrieveOverviewWeekTotals(int employeeContractId, String startDateStr, String endDateStr) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		try
		{
			// The start and end dates are forwarded as the caller's strings, with no formatting or
			// order check. RetrieveOverviewWeekCostTotals, RetrieveOverviewCorrections and
			// RetrieveOverviewCostCorrections build the same body and differ from this method only
			// in the operation name.
			request = new HttpJSONPost(GetServiceString() +	"RetrieveOverviewWeekTotals");
			
			JSONObject requestJSONObject = new JSONObject();
			if (ReferenceUtils.IsWebApi())
			{
				requestJSONObject.put("EmployeeContractId", employeeContractId);
				requestJSONObject.put("StartDate", startDateStr);			
				requestJSONObject.put("EndDate", endDateStr);	
			}
			else
			{
				requestJSONObject.put("employeeContractID", employeeContractId);
				requestJSONObject.put("startDate", startDateStr);			
				requestJSONObject.put("endDate", endDateStr);	
			}
			
			request.setEntity(new JSONEntity(requestJSONObject));
			
			return EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());
		}
		catch (ServiceClientProtocolException piEx)
		{			
			throw piEx;
		}
		catch (IOException ex)
		{
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		}
		catch (ServiceAuthorizationException saEx)
		{
			throw saEx;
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
		{
			if (request != null)
				request.abort();
		}
	}
	
	
	//========================================== RetrieveOverviewWeekCostTotals ===========================================================
	public JSONArray RetrieveOverviewWeekCostTotals(int employeeContractId, String startDateStr, String endDateStr) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		try
		{
			// Same body as RetrieveOverviewWeekTotals; only the operation name
			// RetrieveOverviewWeekCostTotals selects the cost figures.
			request = new HttpJSONPost(GetServiceString() + "RetrieveOverviewWeekCostTotals");
			
			JSONObject requestJSONObject = new JSONObject();
			if (ReferenceUtils.IsWebApi())
			{
				requestJSONObject.put("EmployeeContractId", employeeContractId);
				requestJSONObject.put("StartDate", startDateStr);			
				requestJSONObject.put("EndDate", endDateStr);	
			}
			else
			{
				requestJSONObject.put("employeeContractID", employeeContractId);
				requestJSONObject.put("startDate", startDateStr);			
				requestJSONObject.put("endDate", endDateStr);	
			}
			
			request.setEntity(new JSONEntity(requestJSONObject));
			
			return EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());
		}
		catch (ServiceClientProtocolException piEx)
		{			
			throw piEx;
		}
		catch (IOException ex)
		{
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		}
		catch (ServiceAuthorizationException saEx)
		{
			throw saEx;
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
		{
			if (request != null)
				request.abort();
		}
	}
	
	
	//========================================== RetrieveOverviewCorrections ===========================================================
	public JSONArray RetrieveOverviewCorrections(int employeeContractId, String startDateStr, String endDateStr) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		try
		{
			// Same body as the other overview calls. The RetrieveOverviewCorrections operation
			// returns correction rows for the given range.
			request = new HttpJSONPost(GetServiceString() +	"RetrieveOverviewCorrections");
			
			JSONObject requestJSONObject = new JSONObject();
			if (ReferenceUtils.IsWebApi())
			{
				requestJSONObject.put("EmployeeContractId", employeeContractId);
				requestJSONObject.put("StartDate", startDateStr);			
				requestJSONObject.put("EndDate", endDateStr);	
			}
			else
			{
				requestJSONObject.put("employeeContractID", employeeContractId);
				requestJSONObject.put("startDate", startDateStr);			
				requestJSONObject.put("endDate", endDateStr);	
			}
			
			request.setEntity(new JSONEntity(requestJSONObject));
			
			return EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());
		}
		catch (ServiceClientProtocolException piEx)
		{			
			throw piEx;
		}
		catch (IOException ex)
		{			
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		}
		catch (ServiceAuthorizationException saEx)
		{
			throw saEx;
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
		{
			if (request != null)
				request.abort();
		}
	}
	
	
	//========================================== RetrieveOverviewCostCorrections ===========================================================
	public JSONArray RetrieveOverviewCostCorrections(int employeeContractId, String startDateStr, String endDateStr) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		try
		{
			// Same body as the other overview calls, sent to RetrieveOverviewCostCorrections.
			request = new HttpJSONPost(GetServiceString() +	"RetrieveOverviewCostCorrections");
			
			JSONObject requestJSONObject = new JSONObject();
			if (ReferenceUtils.IsWebApi())
			{
				requestJSONObject.put("EmployeeContractId", employeeContractId);
				requestJSONObject.put("StartDate", startDateStr);			
				requestJSONObject.put("EndDate", endDateStr);	
			}
			else
			{
				requestJSONObject.put("employeeContractID", employeeContractId);
				requestJSONObject.put("startDate", startDateStr);			
				requestJSONObject.put("endDate", endDateStr);	
			}
			
			request.setEntity(new JSONEntity(requestJSONObject));
			
			return EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());
		}
		catch (ServiceClientProtocolException piEx)
		{			
			throw piEx;
		}
		catch (IOException ex)
		{			
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		}
		catch (ServiceAuthorizationException saEx)
		{
			throw saEx;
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
		{
			if (request != null)
				request.abort();
		}
	}
	/**
	 * ChartDates must be non-null; a null list throws NullPointerException at the iterator, which
	 * is reported as wcf_undefined. chartType and submit are plain ints, sent as JSON numbers
	 * under protocol-specific keys, and the reply is returned as an array.
	 */
	public JSONArray EditChartStatus (final int employeeContractId, final List<String> ChartDates, final int chartType, final int submit) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;

		try
		{
			request = new HttpJSONPost (this.GetServiceString() + "ChartStatusEdit");

			JSONObject jsonParam = new JSONObject ();
			JSONArray jArray = new JSONArray();

			// Copies each date string into a JSON array in iteration order; for example, a list of
			// two dates yields a two-element array. An empty list yields [] rather than JSON null,
			// unlike the exclusion list in RetrieveUnreadMessages.
			Iterator<String> it = ChartDates.iterator();

			while (it.hasNext ())
			{
				jArray.put(it.next());
			}

			if(ReferenceUtils.IsWebApi ())
			{
				jsonParam.put ("EmployeeContractId", employeeContractId);
				jsonParam.put ("ChartDates", jArray );
				jsonParam.put ("ChartTypeId",chartType);
				jsonParam.put ("Submit",submit);
			}
			else
			{
				jsonParam.put ("employeeContractID", employeeContractId);
				jsonParam.put ("chartDates", jArray );
				jsonParam.put ("chartTypeID",chartType);
				jsonParam.put ("submit",submit);
			}
			
			request.setEntity (new JSONEntity(jsonParam));

			final HttpResponse httpResponse = super.execute (request);

			return EntityUtilsWrapper.parseJSONArray (httpResponse.getEntity ());
		}
		catch (final ServiceClientProtocolException ex)
		{
			throw ex;
		}
		catch (final IOException ex)
		{
			throw new CommunicationOfflineException (R.string.wcf_offline, ex);
		}
		catch (final ServiceAuthorizationException ex)
		{
			throw ex;
		}
		catch (final JSONException ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_jsonexception, ex);
		}
		catch (final Exception ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_undefined, ex);
		}
		finally
		{
			if (request != null)
			{
				request.abort ();
			}
		}
	}
	
	public JSONArray RetrieveListMessage(final int employeeContractId, final int messageType, final int rowStart, final int rowLength) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;

		try
		{
			// Posts to the RetrieveMessageList operation. messageType goes under
			// MessageTypeRequest or messageTypeRequest, and rowStart and rowLength page through
			// the list.
			request = new HttpJSONPost (this.GetServiceString() + "RetrieveMessageList");
			
			JSONObject jsonParam = new JSONObject();
			
			if(ReferenceUtils.IsWebApi ())
			{
				jsonParam.put ("EmployeeContractId", employeeContractId);
				jsonParam.put ("MessageTypeRequest",  messageType);
				jsonParam.put ("RowStart",  rowStart);
				jsonParam.put ("RowLength", rowLength);
			}
			else
			{
				jsonParam.put ("employeeContractID", employeeContractId);
				jsonParam.put ("messageTypeRequest",  messageType);
				jsonParam.put ("rowStart",  rowStart);
				jsonParam.put ("rowLength", rowLength);
			}
			
			request.setEntity (new JSONEntity(jsonParam));

			final HttpResponse httpResponse = super.execute (request);

			return EntityUtilsWrapper.parseJSONArray (httpResponse.getEntity ());
		}
		catch (final ServiceClientProtocolException ex)
		{
			throw ex;
		}
		catch (final IOException ex)
		{
			throw new CommunicationOfflineException (R.string.wcf_offline, ex);
		}
		catch (final ServiceAuthorizationException ex)
		{
			throw ex;
		}
		catch (final JSONException ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_jsonexception, ex);
		}
		catch (final Exception ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_undefined, ex);
		}
		finally
		{
			if (request != null)
			{
				request.abort ();
			}
		}
	}
	
	public JSONArray RetrieveContacts(final int employeeContractId, final String date, final String searchString, final Byte planned, final int rowStart, final int rowLength) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		
		try
		{
			request = new HttpJSONPost (this.GetServiceString() + "RetrieveContacts");
			
			JSONObject jsonParam = new JSONObject();			
			
			if(ReferenceUtils.IsWebApi ())
			{
				jsonParam.put ("EmployeeContractId", employeeContractId);	
				// A null or empty search string leaves the search key out entirely. Any other text
				// is sent as given and is not trimmed, so a string of spaces is still sent.
				if(searchString != null && !searchString.toString().equals(""))				
					jsonParam.put ("Search", searchString);
				// In both branches the key is Date, and the value is today's day from
				// DateTime.Today, formatted by FormatDateTimeDay.
				jsonParam.put ("Date", DateTime.FormatDateTimeDay (DateTime.Today()));
				jsonParam.put ("RowStart", rowStart);
				jsonParam.put ("RowLength", rowLength);
				// planned is a nullable Byte. When it is null, put removes the key; otherwise its
				// numeric value is sent.
				jsonParam.put ("Planned", planned);
			}
			else
			{
				jsonParam.put ("employeeContractID", employeeContractId);	
				if(searchString != null && !searchString.equals(""))				
					jsonParam.put ("search", searchString);
				jsonParam.put ("Date", DateTime.FormatDateTimeDay (DateTime.Today()));
				jsonParam.put ("rowStart", rowStart);
				jsonParam.put ("rowLength", rowLength);
				jsonParam.put ("planned", planned);
			}
		
			request.setEntity (new JSONEntity(jsonParam));

			final HttpResponse httpResponse = super.execute (request);

			return EntityUtilsWrapper.parseJSONArray (httpResponse.getEntity ());
		}
		catch (final ServiceClientProtocolException ex)
		{
			throw ex;
		}
		catch (final IOException ex)
		{
			throw new CommunicationOfflineException (R.string.wcf_offline, ex);
		}
		catch (final ServiceAuthorizationException ex)
		{
			throw ex;
		}
		catch (final JSONException ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_jsonexception, ex);
		}
		catch (final Exception ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_undefined, ex);
		}
		finally
		{
			if (request != null)
			{
				request.abort ();
			}
		}
	}
	
	public Boolean MarkMessageAsRead(final int employeeContractId, final int messageId) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		
		try
		{
			// Posts to the EditMessageMarkAsRead operation with the two ids as the only fields.
			request = new HttpJSONPost (this.GetServiceString() + "EditMessageMarkAsRead");
			
			JSONObject jsonParam = new JSONObject();
			
			if(ReferenceUtils.IsWebApi ()){
				jsonParam.put ("EmployeeContractId", employeeContractId);
				jsonParam.put ("MessageId", messageId);
			}
			else
			{
				jsonParam.put ("employeeContractID", employeeContractId);
				jsonParam.put ("messageID", messageId);
			}
			
			request.setEntity (new JSONEntity(jsonParam));

			final HttpResponse httpResponse = super.execute (request);

			// The boolean parsed from the reply is returned boxed as a Boolean, to match the
			// declared return type.
			return EntityUtilsWrapper.parseBoolean (httpResponse.getEntity ());
		}
		catch (final ServiceClientProtocolException ex)
		{
			throw ex;
		}
		catch (final IOException ex)
		{
			throw new CommunicationOfflineException (R.string.wcf_offline, ex);
		}
		catch (final ServiceAuthorizationException ex)
		{
			throw ex;
		}
		catch (final JSONException ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_jsonexception, ex);
		}
		catch (final Exception ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_undefined, ex);
		}
		finally
		{
			if (request != null)
			{
				request.abort ();
			}
		}
	}
	
	/**
	 * Returns the reply read as a JSON string by EntityUtilsWrapper.parseJSONString. The two lists
	 * are strings that the caller has already built; this method does not construct them.
	 */
	public String RetrieveCompetenceList(final String appointmentList, final String zopproductList, final String date) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		HttpPost request = null;
		
		try
		{
			request = new HttpJSONPost (this.GetServiceString() + "RetrieveCompetenceList");
			
			JSONObject jsonParam = new JSONObject();
			
			if(ReferenceUtils.IsWebApi ())
			{
				jsonParam.put ("Date", date);
				// Each list is added only when non-null. The date key is always written, but put
				// removes it again when the date itself is null.
				if(appointmentList != null)
					jsonParam.put ("AppointmentList", appointmentList);
				if(zopproductList!= null)
					jsonParam.put ("ZopproductList", zopproductList);
			}
			else
			{
				jsonParam.put ("date", date);
				if(appointmentList != null)
					jsonParam.put ("appointmentList", appointmentList);
				if(zopproductList!= null)
					jsonParam.put ("zopproductList", zopproductList);
			}
			
			request.setEntity (new JSONEntity(jsonParam));

			final HttpResponse httpResponse = super.execute (request);

			return EntityUtilsWrapper.parseJSONString (httpResponse.getEntity ());
		}
		catch (final ServiceClientProtocolException ex)
		{
			throw ex;
		}
		catch (final IOException ex)
		{
			throw new CommunicationOfflineException (R.string.wcf_offline, ex);
		}
		catch (final ServiceAuthorizationException ex)
		{
			throw ex;
		}
		catch (final JSONException ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_jsonexception, ex);
		}
		catch (final Exception ex)
		{
			throw new ServiceCommunicationException (R.string.wcf_undefined, ex);
		}
		finally
		{
			if (request != null)
			{
				request.abort ();
			}
		}
	}

	/**
	 * Sends the appointment and employee lists as strings the caller has already built, together
	 * with a team id and two messages. The integer result comes from
	 * EntityUtilsWrapper.parseInteger.
	 */
	public int SetAppointmentToa(int employeeContractId, String appointmentList, String employeeList, int teamId, String messagePlanner, String messageEmployee) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;
		
		try {
			request = new HttpJSONPost(GetServiceString() + "SetAppointmentToa");
			JSONObject jsonRequest = new JSONObject();
			
			if(ReferenceUtils.IsWebApi()){
				jsonRequest.put("EmployeeContractId", employeeContractId);
				jsonRequest.put("AppointmentList", appointmentList);
				jsonRequest.put("EmployeeList", employeeList);
				jsonRequest.put("TeamId", teamId);
				jsonRequest.put("MessagePlanner", messagePlanner);
				// messageEmployee has an explicit null guard, while messagePlanner relies on put.
				// Since put also drops a key whose value is null, both fields end up omitted when
				// they are null.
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

	
	/**
	 * Rejects one appointment, sending two free-text messages with it. The integer result is
	 * parsed the same way as in the other TOA calls.
	 */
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
				// The WCF key for the second message is message_opn, written with an underscore,
				// while the Web API key is MessageOpn.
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

	
	/**
	 * Sends only the employee contract id and the appointment id; the integer result comes from
	 * parseInteger.
	 */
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

	
	/**
	 * The Date parameter is a String and is forwarded unchanged. MessageEmployee and
	 * MessagePlanner are put without null guards, so a null value drops the corresponding key.
	 */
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

	
	/**
	 * Returns the status rows for one appointment on the given date as a raw array.
	 */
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
  /**
   * useRoster is a Boolean that is unboxed by the conditional expressions below, so a null value
   * throws NullPointerException and is reported as wcf_undefined.
   */
  public JSONArray RetrieveToaEmployees(int employeeContractID, String date, int teamID, Boolean useRoster)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      post = new HttpJSONPost(this.GetServiceString() + "RetrieveToaEmployees");
      
      JSONObject jObj = new JSONObject();
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("EmployeeContractId", employeeContractID);
        jObj.put("Date", date);
        jObj.put("TeamId", teamID);
        // The two protocols encode the roster flag differently: Web API receives the string "true"
        // or "false", while WCF below receives the number 1 or 0.
        jObj.put("UseRoster", useRoster ? "true" : "false");
      }
      else {
        jObj.put("employeeContractID", employeeContractID);
        jObj.put("date", date);
        jObj.put("teamID", teamID);
        jObj.put("useRoster", useRoster ? 1 : 0);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      return EntityUtilsWrapper.parseJSONArray(entity);
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      if (post != null)
        post.abort();
    }
  }
  
  /**
   * Retrieves a client's agenda for one day. The two key names differ only in capitalisation
   * between the protocols.
   */
  public JSONArray RetrieveClientAgenda(int clientID, String date)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      post = new HttpJSONPost(this.GetServiceString() + "RetrieveClientAgenda");
      
      JSONObject jObj = new JSONObject();
      
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("ClientId", clientID);
        jObj.put("Date", date);        
      }
      else {
        jObj.put("clientID", clientID);
        jObj.put("date", date);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      return EntityUtilsWrapper.parseJSONArray(entity);
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      if (post != null)
        post.abort();
    }
  }
  
  public JSONArray RetrieveEmployeeRosters(int employeeContractID, String from, String to)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      // Posts to the RetrieveEmployeeSchedules operation, whose name differs from this method's
      // name. The from and to values are forwarded as the caller's strings.
      post = new HttpJSONPost(this.GetServiceString() + "RetrieveEmployeeSchedules");
      
      JSONObject jObj = new JSONObject();
      
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("EmployeeContractId", employeeContractID);
        jObj.put("From", from);
        jObj.put("To", to);
      }
      else {
        jObj.put("employeeContractID", employeeContractID);
        jObj.put("from", from);
        jObj.put("to", to);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      return EntityUtilsWrapper.parseJSONArray(entity);
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      if (post != null)
        post.abort();
    }
  }
  
  public JSONArray RetrieveEmployeePeriodRosters(int employeeContractID, String from, String to)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      // Same body as RetrieveEmployeeRosters, sent to the RetrieveEmployeePeriodSchedules
      // operation instead.
      post = new HttpJSONPost(this.GetServiceString() + "RetrieveEmployeePeriodSchedules");
      
      JSONObject jObj = new JSONObject();
      
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("EmployeeContractId", employeeContractID);
        jObj.put("From", from);
        jObj.put("To", to);
      }
      else {
        jObj.put("employeeContractID", employeeContractID);
        jObj.put("from", from);
        jObj.put("to", to);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      return EntityUtilsWrapper.parseJSONArray(entity);
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      if (post != null)
        post.abort();
    }
  }
  
  public JSONArray RetrievePlanAppointmentEmployees(int employeeContractID, String date, int teamID, Boolean useRoster)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      // Uses the same body encoding as RetrieveToaEmployees, including the string form versus the
      // 1/0 form of useRoster, but sends it to RetrievePlanAppointmentEmployees.
      post = new HttpJSONPost(this.GetServiceString() + "RetrievePlanAppointmentEmployees");
      
      JSONObject jObj = new JSONObject();
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("EmployeeContractId", employeeContractID);
        jObj.put("Date", date);
        jObj.put("TeamId", teamID);
        jObj.put("UseRoster", useRoster ? "true" : "false");
      }
      else {
        jObj.put("employeeContractID", employeeContractID);
        jObj.put("date", date);
        jObj.put("teamID", teamID);
        jObj.put("useRoster", useRoster ? 1 : 0);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      return EntityUtilsWrapper.parseJSONArray(entity);
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      if (post != null)
        post.abort();
    }
  }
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
        	// Posts to RetrievePlanAppointmentEmployees with the same fields and encodings as
        	// RetrievePlanAppointmentEmployees above, so both methods send the same request for
        	// the same arguments. A null useRoster fails on unboxing, as it does there.
        	httpPost = new HttpJSONPost(GetServiceString() + "RetrievePlanAppointmentEmployees");
        	JSONObject data = new JSONObject();

            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("Date", date);
                data.put("TeamId", teamId);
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

            // date, start and end are sent as the caller's strings without any validation of their
            // order.
            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("Date", date);
                data.put("Start", start);
                data.put("End", end);
                // ClientId and LocationId are added only when non-null, so an absent id is omitted
                // from the body rather than sent as JSON null.
                if (clientId != null) data.put("ClientId", clientId);
                if (locationId != null) data.put("LocationId", locationId);
            } else {
                data.put("employeeContractID", employeeContractId);
                data.put("date", date);
                data.put("start", start);
                data.put("end", end);

                // In the WCF branch these two optional keys are ClientID and LocationID, each
                // starting with a capital letter, unlike the camelCase keys above them.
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
			// Posts to the RetrieveAgendaPlanViewAddress operation and returns the reply as an
			// object, not as an array like RetrieveAgendaPlanView.
			httpPost = new HttpJSONPost(GetServiceString() + "RetrieveAgendaPlanViewAddress");

			JSONObject data = new JSONObject();

			if (ReferenceUtils.IsWebApi()) {
				data.put("EmployeeContractId", employeeContractId);
				data.put("Date", date);
				data.put("Start", start);
				data.put("End", end);
				// clientId is put without a guard, but put removes the key when the value is null.
				// The result is therefore the same as the guarded form used in
				// RetrieveAgendaPlanView.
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

                // The optional ids are handled as in RetrieveAgendaPlanView: Web API uses ClientId
                // and LocationId, WCF uses ClientID and LocationID, and a null id is left out.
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
        	
        	// A single operation receives both the primary and the second employee contract id,
        	// and the reply object is returned without interpretation.
        	httpPost = new HttpJSONPost(GetServiceString() + "PlanAppointment");
        	
        	JSONObject data = new JSONObject();
            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("Date", date);
                data.put("Start", start);
                data.put("End", end);
                data.put("EmployeeContractId2", employeeContractId2);
                // appointmentId is added only when non-null, so a null value leaves the key out.
                // shift is a primitive boolean and is always sent as a JSON boolean.
                if (appointmentId != null) data.put("AppointmentId", appointmentId);
                data.put("Shift", shift);
                data.put("ResourceList", resourceList);
                // The resource and activity lists are strings the caller has already built. If one
                // of them is null, put removes its key.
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

    /**
     * Plans an appointment like PlanAppointment and, when startRegistration is set, starts its
     * registration on the server as well.
     * @return JSONObject returned by the service (ResultCodeMove, ResultCodePlan)
     */
    public JSONObject PlanAndStartAppointment(int employeeContractId, String date, String start, String end, boolean shift, int employeeContractId2, Integer appointmentId, String resourceList, String activityList, String message, Boolean execute, Boolean startRegistration, int teamId, String recordedActivityList) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpPost httpPost = null;
        try
        {
            // Sends every field of PlanAppointment, with the same optional appointment id
            // handling, plus the execute and startRegistration flags, a team id and a recorded
            // activity list.
            httpPost = new HttpJSONPost(GetServiceString() + "PlanAndStartAppointment");

            JSONObject data = new JSONObject();
            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("Date", date);
                data.put("Start", start);
                data.put("End", end);
                data.put("EmployeeContractId2", employeeContractId2);
                if (appointmentId != null) data.put("AppointmentId", appointmentId);
                data.put("Shift", shift);
                data.put("ResourceList", resourceList);
                data.put("ActivityList", activityList);
                data.put("Message", message);
                // execute and startRegistration are Boolean objects passed to put without
                // unboxing. A null value therefore removes its key instead of throwing, unlike the
                // roster flag in the employee lookups.
                data.put("Execute", execute);
                data.put("StartRegistration", startRegistration);
                data.put("TeamId", teamId);
                data.put("RecordedActivityList", recordedActivityList);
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
                data.put("execute", execute);
                data.put("startRegistration", startRegistration);
                // In the WCF branch the team key is teamID, while recordedActivityList keeps the
                // same spelling in both branches apart from its first letter.
                data.put("teamID", teamId);
                data.put("recordedActivityList", recordedActivityList);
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

    /**
     * Connects to the service and requests deleting a planned appointment.
     * @return the result code returned by the service (a JSON string)
     */
    public String DeleteAppointment(int employeeContractId, int appointmentId, String remark) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpPost httpPost = null;
        try
        {
            // Posts the employee contract id, the appointment id and a remark to
            // DeleteAppointment. A null remark drops its key.
            httpPost = new HttpJSONPost(GetServiceString() + "DeleteAppointment");

            JSONObject data = new JSONObject();
            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("AppointmentId", appointmentId);
                data.put("Remark", remark);
            } else {
                data.put("employeeContractID", employeeContractId);
                data.put("appointmentID", appointmentId);
                data.put("remark", remark);
            }

            httpPost.setEntity(new JSONEntity(data));

            HttpResponse response = super.execute(httpPost);

            // The service's result code is read as a JSON string and returned as is, without any
            // check of its value.
            return EntityUtilsWrapper.parseJSONString(response.getEntity());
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
     * Connects to the service and requests moving/updating a planned appointment.
     * @return JSONObject returned by the service (BeforeView, AfterView, ResultCodeUpdate)
     */
    public JSONObject UpdateAppointment(int employeeContractId, int employeeContractId2, int appointmentId, String date, String start, String end, boolean shift, Boolean execute, String message, Integer clientId, String remark) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpPost httpPost = null;
        try
        {
            // Carries the PlanAppointment fields together with a remark. Here appointmentId is a
            // required primitive int, so it is always sent.
            httpPost = new HttpJSONPost(GetServiceString() + "UpdateAppointment");

            JSONObject data = new JSONObject();
            if (ReferenceUtils.IsWebApi()) {
                data.put("EmployeeContractId", employeeContractId);
                data.put("EmployeeContractId2", employeeContractId2);
                data.put("AppointmentId", appointmentId);
                data.put("Date", date);
                data.put("Start", start);
                data.put("End", end);
                data.put("Shift", shift);
                data.put("Execute", execute);
                data.put("Message", message);
                // The client id is optional and is added only when non-null. In the WCF branch its
                // key is ClientID with a capital first letter.
                if (clientId != null) data.put("ClientId", clientId);
                data.put("Remark", remark);
            } else {
                data.put("employeeContractID", employeeContractId);
                data.put("employeeContractID2", employeeContractId2);
                data.put("appointmentID", appointmentId);
                data.put("date", date);
                data.put("start", start);
                data.put("end", end);
                data.put("shift", shift);
                data.put("execute", execute);
                data.put("message", message);
                if (clientId != null) data.put("ClientID", clientId);
                data.put("remark", remark);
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

    /**
     * Connects to the service and retrieves one planned appointment.
     * @return JSONObject returned by the service (an AgendaPlanViewItem)
     */
    public JSONObject GetAppointment(int appointmentId) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
    {
        HttpPost httpPost = null;
        try
        {
            httpPost = new HttpJSONPost(GetServiceString() + "GetAppointment");

            JSONObject data = new JSONObject();
            // The appointment id is the only field sent, under AppointmentId or appointmentID. The
            // planned appointment comes back as a JSON object.
            if (ReferenceUtils.IsWebApi())
                data.put("AppointmentId", appointmentId);
            else
                data.put("appointmentID", appointmentId);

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

	public JSONObject GetPlannedEmployee(final int AppointmentID) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		HttpPost oPost = null;
		try {
			// Posts to the RetrievePlannedEmployee operation with the appointment id as the only
			// field, and returns the reply object.
			oPost = new HttpJSONPost(this.GetServiceString() + "RetrievePlannedEmployee");
			final JSONObject oJson = new JSONObject();
			if(ReferenceUtils.IsWebApi())
				oJson.put("AppointmentId", AppointmentID);
			else
				oJson.put("appointmentID", AppointmentID);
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

	public boolean NotifyCustomer(final String[] Receivers, final String ContactName, final String ArrivalTime, final int EmployeeContractId) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		HttpPost oPost = null;
		try {
			oPost = new HttpJSONPost(this.GetServiceString() + "NotifyCustomer");
			final JSONObject oJson = new JSONObject();
			final JSONArray oRArray = new JSONArray();
			// Receivers must be non-null; a null array throws NullPointerException and is reported
			// as wcf_undefined. Each entry is copied in order, and an empty array is sent as [].
			for (final String RStr : Receivers)
				oRArray.put(RStr);
			if(ReferenceUtils.IsWebApi()) {
				oJson.put("EmployeeContractId", EmployeeContractId);
				oJson.put("Receivers", oRArray);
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
			// The reply is read as a boolean by EntityUtilsWrapper.parseBoolean and returned as a
			// primitive.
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
			// Takes no parameters: the body is an empty JSON object, and the reply is returned as
			// an object.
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
			// The UUID is sent in its canonical hyphenated string form. The WCF key is spelled
			// appointmentId, unlike the appointmentID used by GetAppointment. A null UUID fails on
			// toString and is reported as wcf_undefined.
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

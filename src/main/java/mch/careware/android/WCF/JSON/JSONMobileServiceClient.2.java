package mch.careware.android.WCF.JSON;

import android.content.Context;
import android.graphics.PointF;

import java.io.IOException;
import java.net.URI;
import mch.careware.android.Entities.Gui.ClientSearchItem;
import mch.careware.android.Entities.Gui.LocationSearchItem;
import mch.careware.android.R;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the JSON service calls. Each call posts to GetServiceString() plus the operation name
 * and reports failures as one of four exception types, each carrying a string resource.
 */
public final class JSONMobileServiceClient extends ACarewareServiceClient {

	/**
	 * The caller builds and owns the request. Only its URI is set here, and unlike the other calls
	 * it is not aborted when this method finishes.
	 */
	public ClientSearchItem[] SearchClient(HttpRequestBase request, Context context)
			throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		try {
			// The operation name is appended with no separator, so the service string has to
			// supply any trailing slash itself.
			request.setURI(new URI(GetServiceString() + "SearchClient"));
			return ClientSearchItem.ReadFromJSONArray(
					EntityUtilsWrapper.parseJSONArray(super.execute(request)
							.getEntity()), context);
		} catch (ServiceClientProtocolException e) {
			// Protocol and authorization exceptions are caught ahead of the IOException and
			// Exception handlers so they pass through unchanged. Otherwise they would be reported
			// as offline or undefined errors.
			throw e;
		} catch (IOException e) {
			// Any other I/O failure is treated as having no connection.
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch (ServiceAuthorizationException e) {
			throw e;
		} catch (JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception,
					e);
		} catch (Exception e) {
			// This catch-all guarantees that callers only ever see the four declared exception
			// types.
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		}
	}

	public LocationSearchItem[] SearchLocation(int employeeContractId,
			String requestDate, String search, PointF coordinates,
			int rowStart, int rowLength) throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		HttpPost httpPost = null;
		try {

			httpPost = new HttpJSONPost(
					GetServiceString() + "SearchLocation");
			JSONObject json = new JSONObject();
			// The Web API and the older service expect different key names, so each branch must
			// keep its own spelling.
			if (ReferenceUtils.IsWebApi()) {
				json.put("EmployeeContractId", employeeContractId);
				json.put("Date", requestDate);
				json.put("RowStart", rowStart);
				json.put("RowLength", rowLength);
				JSONUtils.putString(json, "Search", search);
				// Without coordinates the Location key is left out. Otherwise x and y are sent as
				// strings, so 52.1f becomes "52.1".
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
				// The return value has already been parsed before this finally runs. Aborting
				// releases the connection whether the call succeeded or threw.
				httpPost.abort();
			}
		}
	}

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
				// JSONObject.NULL keeps the key present with an explicit null. Passing plain null
				// to put would remove the key instead.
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

	public JSONArray RetrieveMessages(int employeeContractId,
			String requestDate) throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		return RetrieveMessagesFrom(employeeContractId, requestDate,
				"RetrieveMessages");
	}

	public JSONArray RetrieveAppointmentMessages(int employeeContractId,
			String requestDate) throws ServiceClientProtocolException,
			CommunicationOfflineException, ServiceAuthorizationException,
			ServiceCommunicationException {
		return RetrieveMessagesFrom(employeeContractId, requestDate,
				"RetrieveAppointmentMessages");
	}

	/**
	 * Shared by RetrieveMessages and RetrieveAppointmentMessages. wcfMethod is the operation name
	 * appended to the service string.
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
				// employeeContractId and clientId are passed to put as Integer. A null value
				// therefore leaves the key out rather than sending an explicit null.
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

}

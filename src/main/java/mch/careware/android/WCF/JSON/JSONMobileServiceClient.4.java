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
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the overview service calls. Each method posts a JSON body and returns the response
 * parsed as a JSONArray. It switches between two request layouts depending on
 * ReferenceUtils.IsWebApi().
 */
public final class JSONMobileServiceClient extends ACarewareServiceClient
{
	//========================================== RetrieveOverviewStatus ===========================================================
	public JSONArray RetrieveOverviewStatus(int employeeContractId, String startDateStr, String endDateStr, int chartType) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		// Starts as null so the finally block skips abort when building the URL or the request
		// throws first.
		HttpPost request = null;
		try
		{
			String service = GetServiceString() + "RetrieveOverviewStatus";
			// In Web API mode the chart type travels in the URL path, not the body. For example,
			// chartType 3 gives ".../RetrieveOverviewStatus/3". The other mode sends it as
			// "chartTypeID" in the body instead.
			if (ReferenceUtils.IsWebApi())
				service += ("/" + Integer.toString(chartType));
			
			request = new HttpJSONPost(service);

			JSONObject requestJSONObject = new JSONObject();
			// The two modes use different key casing, "EmployeeContractId" versus
			// "employeeContractID". Each set must match its server exactly, so a key renamed here
			// would silently go unread.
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
			
			// The dates are passed on as the caller formatted them. No parsing or validation is
			// done here.
			JSONArray returnValue = EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());
			
			return returnValue;

		}
		catch (ServiceClientProtocolException piEx)
		{			
			// Rethrown unchanged so the catch-all below cannot rewrap it as an undefined
			// communication error.
			throw piEx;
		}
		catch (IOException ex)
		{
			// Any I/O failure during the call is reported to the user as the service being
			// offline.
			throw new CommunicationOfflineException(R.string.wcf_offline, ex);
		}
		catch (ServiceAuthorizationException saEx)
		{
			throw saEx;
		}
		catch (JSONException ex)
		{
			// This covers both building the body and parsing a response that is not a JSON array.
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
		}
		catch (Exception ex)
		{
			// Any other failure is wrapped so callers only ever see the declared exception types.
			throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
		}
		finally
		{
			// The request is aborted on every exit, including success. This is only safe because
			// the entity was fully parsed into a JSONArray before the return. Returning a lazy
			// stream or entity instead would hand back a closed connection.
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
			// This uses the same layout rules as RetrieveOverviewStatus, but without a chart type
			// in either mode.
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
			
			JSONArray returnValue = EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());

			return returnValue;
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
			// This uses the same layout rules and error mapping as RetrieveOverviewWeekTotals,
			// against the cost endpoint.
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
			
			JSONArray returnValue = EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());

			return returnValue;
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
			// This uses the same layout rules and error mapping as RetrieveOverviewWeekTotals.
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
			
			JSONArray returnValue = EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());

			return returnValue;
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
			// This uses the same layout rules and error mapping as RetrieveOverviewWeekTotals,
			// against the cost corrections endpoint.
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
			
			JSONArray returnValue = EntityUtilsWrapper.parseJSONArray(super.execute(request).getEntity());

			return returnValue;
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
	

}

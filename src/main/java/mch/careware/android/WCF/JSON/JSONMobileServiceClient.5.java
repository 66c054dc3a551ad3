package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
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
 * Each call posts a JSON body to GetServiceString() plus an operation name. It maps failures to
 * this client's exception types and always aborts the request when done.
 */
public final class JSONMobileServiceClient extends ACarewareServiceClient
{
	public JSONArray EditChartStatus (final int employeeContractId, final List<String> ChartDates, final int chartType, final int submit) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;

		try
		{
			request = new HttpJSONPost (this.GetServiceString() + "ChartStatusEdit");

			JSONObject jsonParam = new JSONObject ();
			JSONArray jArray = new JSONArray();

			// Dates go into the array in list order. An empty list sends an empty array. A null
			// list throws inside the try and surfaces as wcf_undefined.
			Iterator<String> it = ChartDates.iterator();

			while (it.hasNext ())
			{
				jArray.put(it.next());
			}

			// The key spelling depends on the service mode ("EmployeeContractId" versus
			// "employeeContractID"), so any new field must be added to both branches.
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

			// The response entity is parsed inside the try. The return value is computed before
			// the finally block aborts the request, so parsing must stay here.
			final HttpResponse httpResponse = super.execute (request);

			return EntityUtilsWrapper.parseJSONArray (httpResponse.getEntity ());
		}
		catch (final ServiceClientProtocolException ex)
		{
			// Rethrown as is, so the broader catches below do not wrap it.
			throw ex;
		}
		catch (final IOException ex)
		{
			// Any I/O failure during send or read is reported as offline.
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
			// This catches everything else, including runtime errors such as a null argument.
			throw new ServiceCommunicationException (R.string.wcf_undefined, ex);
		}
		finally
		{
			// A failure in the HttpJSONPost constructor leaves request null, so there is nothing
			// to abort.
			if (request != null)
			{
				// Aborting on every path releases the connection, whether the call succeeded or
				// failed.
				request.abort ();
			}
		}
	}
	
	/**
	 * rowStart and rowLength are passed through unchecked for paging. The service decides how
	 * out-of-range values behave.
	 */
	public JSONArray RetrieveListMessage(final int employeeContractId, final int messageType, final int rowStart, final int rowLength) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException
	{
		HttpPost request = null;

		try
		{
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
				// The search is sent only when it is non-empty. Otherwise the key is absent rather
				// than an empty string.
				if(searchString != null && !searchString.toString().equals(""))				
					jsonParam.put ("Search", searchString);
				// "Date" keeps the same capitalisation in both modes and always carries today's
				// day.
				jsonParam.put ("Date", DateTime.FormatDateTimeDay (DateTime.Today()));
				jsonParam.put ("RowStart", rowStart);
				jsonParam.put ("RowLength", rowLength);
				// With org.json, putting a null value removes the key, so a null planned omits
				// "Planned" entirely.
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
				// A null planned omits "planned" in the same way.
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

			// The body is read as a single boolean. A malformed body surfaces through the JSON or
			// generic catch.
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
	
	public String RetrieveCompetenceList(final String appointmentList, final String zopproductList, final String date) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
		HttpPost request = null;
		
		try
		{
			request = new HttpJSONPost (this.GetServiceString() + "RetrieveCompetenceList");
			
			JSONObject jsonParam = new JSONObject();
			
			if(ReferenceUtils.IsWebApi ())
			{
				// A null date removes the key under org.json rules instead of sending JSON null.
				jsonParam.put ("Date", date);
				// Both lists are optional strings and are left out of the body when null.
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
}

/*
 * Holds the server's verdict for one sync entry and sorts result codes into retryable and final
 * ones. A result is built in one of two ways. The SyncObject constructor copies an entry's sync id
 * and result code. ReadFromJSON fills in the ids the server created (appointment, message, note,
 * expense and a created UUID) and the internal-to-final id mappings for appointment resources and
 * registrations, kept as SyncObjectResultItem lists. CanRetryResult and ShouldDelayRetry look only
 * at the result code.
 */
package mch.careware.android.Sync;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectResult implements IJSONTransformer<SyncObjectResult>
{
	public static final int UNDEFINED = 0;
	
	public static final int MaxAttemptsExceeded = 0x5000;
	public static final int SyncTypeNotSupported = 0x5001;

	public static final int RESULT_OK = 1;
	public final static int RESULT_OFFLINE = 2;
	public static final int RESULT_PROTOCOL_ERROR = 3;
	public final static int RESULT_UNAUTHORIZED = 4;
	public final static int RESULT_COMMUNICATION_ERROR = 5;
	public final static int RESULT_MESSAGE_ERROR = 6;
	public final static int RESULT_SERVICE_UNAVAILABLE = 7;

	public static final int INVALID_DATERANGE = -1;
	public static final int INVALID_TEAM = -2;
	public static final int INVALID_EMPLOYEE = -3;
	public static final int INVALID_APPOINTMENTSTATUS = -4;
	public static final int UNPLANNABLE_APPOINTMENT = -5;
	public static final int UNPLANNABLE_TEAM = -6;
	public static final int INVALID_RESOURCE = -7;
	public static final int INVALID_USED_METHOD = -8;
	public static final int APPOINTMENTRESOURCE_HAS_REGISTRATION = -9;
	public static final int ISNULL_PARAMETER = -10;
	public static final int TOO_MANY_PARAMETERS = -11;
	public static final int OTHER_REASON = -12;
	public static final int TRANSACTION_ABORTED = -13;
	public static final int UNDEFINED_DBEXCEPTION = -14;
	public static final int NEGATIVE_IDENTITY = -15;
	public static final int INVALID_PRODUCT = -16;
	public static final int INVALID_APPOINTMENT = -17;
	public static final int APPOINTMENT_MOVED = -18;
	public static final int INVALID_CAST = -19;
	public static final int ISNULL_APPOINTMENTRESOURCES = -20;
	public static final int NEGATIVE_ACTIONTYPE = -21;
	public static final int ISLOCKED_DAY = -22;
	public static final int INVALID_ACTIONTYPE = -23;
	public static final int INVALID_REGISTRATION = -24;
	public static final int INVALID_MESSAGETYPE = -25;
	public static final int INVALID_MESSAGERECEIVER = -26;
	public static final int INVALID_NOTE = -27;
	public static final int APPOINTMENT_OWNER_ERROR = -28;
	public static final int FORM_EMTPY = -29;
	public static final int UNKNOWN = 0x80000000;

	private int syncID;
	private Integer appointment_id;
	private Integer message_id;
	private Integer note_id;
	private UUID createdId;
	
	/**
	 * Boxed so that "no result yet" can be null, which CanRetryResult treats as retryable.
	 */
	private Integer result;
	private List<SyncObjectResultItem> appointmentresources;
	private List<SyncObjectResultItem> recorded;

	/**
	 * Only ReadFromJSON assigns this; there is no setter.
	 */
	private Integer expenseRecordedID;
	
	public SyncObjectResult()
	{
	}
	
	public SyncObjectResult(int result) 
	{
		super();
		this.result = result;
	}

	/**
	 * A missing result code on the entry becomes UNKNOWN, so the result is never null after this
	 * constructor, and UNKNOWN is not in the retryable list.
	 */
	public SyncObjectResult(SyncObject<?> syncObject)
	{
		if (syncObject == null)
			throw new NullPointerException("The argument syncObject cannot be null.");
			
		syncID = syncObject.getSync_id();
		result = syncObject.getResultCode();
		
		if (result == null)
			result = UNKNOWN;
	}
	
	public int getSyncID() 
	{
		return syncID;
	}

	public void setSyncID(int syncID) 
	{
		this.syncID = syncID;
	}

	public void setResult(int result) 
	{
		this.result = result;
	}
	
	public Integer getExpenseRecordedID() 
	{
		return expenseRecordedID;
	}

	/**
	 * This overload accepts null, which makes the result count as retryable again.
	 */
	public void setResult(Integer result) 
	{
		this.result = result;
	}

	public Integer getResult() 
	{
		return result;
	}

	public void setAppointment_id(Integer appointment_id) 
	{
		this.appointment_id = appointment_id;
	}

	public Integer getAppointmentID()
	{
		return appointment_id;
	}

	public void setMessage_id(Integer message_id)
	{
		this.message_id = message_id;
	}

	public Integer getMessageID()
	{
		return this.message_id;
	}

	public void setNote_id(Integer note_id)
	{
		this.note_id = note_id;
	}

	public Integer getNoteID(){
		return this.note_id;
	}

	public UUID getCreatedId()
	{
		return this.createdId;
	}

	public List<SyncObjectResultItem> getAppointmentresources() 
	{
		return appointmentresources;
	}

	public void setAppointmentresources(List<SyncObjectResultItem> appointmentresources) 
	{
		this.appointmentresources = appointmentresources;
	}

	public List<SyncObjectResultItem> getRecorded()
	{
		return recorded;
	}

	public void setRecorded(List<SyncObjectResultItem> recorded)
	{
		this.recorded = recorded;
	}

	@Override
	public JSONObject WriteToJSON() throws JSONException
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public JSONObject WriteToJSON(boolean forServer) throws JSONException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public SyncObjectResult ReadFromJSON(JSONObject jobj) throws JSONException 
	{
		return ReadFromJSON(jobj, false);
	}
	
	/**
	 * A null object leaves this instance unchanged. Result is read with getInt, so a missing or
	 * non-numeric Result throws JSONException. The other ids are optional and become null when
	 * absent. Lists and CreatedId are assigned only when present, so otherwise they keep their
	 * earlier values. forServer is not consulted.
	 */
	@Override
	public SyncObjectResult ReadFromJSON(JSONObject jobj, boolean forServer) throws JSONException 
	{
		if (jobj == null)
			return this;

		syncID = JSONUtils.getInteger(jobj, "SyncID");

		appointment_id = JSONUtils.optInteger(jobj, "AppointmentID");
		message_id = JSONUtils.optInteger(jobj, "MessageID");
		note_id = JSONUtils.optInteger(jobj, "NoteID");
		expenseRecordedID= JSONUtils.optInteger(jobj, "ExpenseRecordedID");

		result = jobj.getInt("Result");
		
		// The list is replaced only when the key holds a non-empty array; otherwise
		// appointmentresources stays as it was, which is null on a fresh instance.
		if (!JSONUtils.isNullOrEmpty(jobj, "AppointmentResourcesIDList"))
		{
			appointmentresources = new ArrayList<SyncObjectResultItem>();
			
			JSONArray appointmentresourcesArray = jobj.getJSONArray("AppointmentResourcesIDList");
			
			for (int i = 0; i < appointmentresourcesArray.length(); i++)
			{
				JSONObject appointmentresourceObj = appointmentresourcesArray.getJSONObject(i);
				
				// The server's ItemID becomes the item's previousID, and FinalID becomes its
				// finalID.
				appointmentresources.add(new SyncObjectResultItem(JSONUtils.optInteger(appointmentresourceObj, "InternalID"), JSONUtils.optInteger(appointmentresourceObj, "ItemID"), JSONUtils.optInteger(appointmentresourceObj, "FinalID")));
			}
		}

		if(!JSONUtils.isNullOrEmpty(jobj, "RegistrationIDList"))
		{
			recorded = new ArrayList<>();
			JSONArray registrationClassicResultArray = jobj.getJSONArray("RegistrationIDList");

			for(int i= 0; i< registrationClassicResultArray.length(); i++)
			{
				JSONObject  recordedClassicObj = registrationClassicResultArray.getJSONObject(i);
				// Here InternalID is required: getInt throws JSONException when a registration
				// lacks it.
				recorded.add( new SyncObjectResultItem(recordedClassicObj.getInt("InternalID"), JSONUtils.optInteger(recordedClassicObj, "ItemID"), JSONUtils.optInteger(recordedClassicObj, "FinalID")));
			}
		}

		if(jobj.has("CreatedId") && !jobj.isNull("CreatedId"))
		{
			// UUID.fromString throws IllegalArgumentException if the text is not in UUID form.
			this.createdId = UUID.fromString(jobj.getString("CreatedId"));
		}

		return this;
	}

	public boolean CanRetryResult()
	{
		return CanRetryResult(result);
	}
	
	/**
	 * Comparing the Integer with an int constant unboxes it, so the checks compare values, and the
	 * null test comes first so no null is unboxed. Retryable results are a missing result,
	 * OTHER_REASON, TRANSACTION_ABORTED, UNDEFINED_DBEXCEPTION and the six transport codes 2 to 7.
	 * Example: RESULT_OFFLINE (2) gives true, while RESULT_OK (1), INVALID_TEAM (-2) and UNKNOWN
	 * give false.
	 */
	public static boolean CanRetryResult(Integer result)
	{
		return result == null
			|| result == SyncObjectResult.OTHER_REASON
			|| result == SyncObjectResult.TRANSACTION_ABORTED
			|| result == SyncObjectResult.UNDEFINED_DBEXCEPTION

			|| result == SyncObjectResult.RESULT_OFFLINE
			|| result == SyncObjectResult.RESULT_PROTOCOL_ERROR
			|| result == SyncObjectResult.RESULT_UNAUTHORIZED
			|| result == SyncObjectResult.RESULT_COMMUNICATION_ERROR
			|| result == SyncObjectResult.RESULT_MESSAGE_ERROR
			|| result == SyncObjectResult.RESULT_SERVICE_UNAVAILABLE;
	}
	
	/**
	 * Of the retryable codes, only RESULT_OFFLINE and RESULT_SERVICE_UNAVAILABLE give true. The
	 * comparison unboxes result, so it must not be null.
	 */
	public static boolean ShouldDelayRetry(Integer result)
	{
		return result == SyncObjectResult.RESULT_OFFLINE
			|| result == SyncObjectResult.RESULT_SERVICE_UNAVAILABLE;
	}
	
	/**
	 * syncObjectResult must not be null; its code is judged by the Integer overload above.
	 */
	public static boolean CanRetryResult(SyncObjectResult syncObjectResult)
	{
		return CanRetryResult(syncObjectResult.getResult());
	}
}

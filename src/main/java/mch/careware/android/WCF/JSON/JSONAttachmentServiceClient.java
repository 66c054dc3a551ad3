/*
 * Sends attachment requests to the remote service over HTTP POST and supports two server styles,
 * chosen per call by ReferenceUtils.IsWebApi(); the flag decides the base path, the JSON key
 * casing and, for PrepareAttachmentInfo, where the contract ID goes. Each public method builds its
 * URI from GetServiceString, sets a body (JSON through JSONEntity, or the raw file bytes), tags
 * the request with AddTrackingItem and sends it through the inherited execute. The response is
 * then parsed into a RecordedAttachmentInfo, read and thrown away by ConsumeVoidResponse, or
 * handed back unread as an HttpEntity. In every method, protocol and authorization exceptions pass
 * through unchanged, IOException becomes CommunicationOfflineException, and other failures become
 * ServiceCommunicationException.
 */
package mch.careware.android.WCF.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mch.careware.android.Adapter.LanguageAdapter;
import mch.careware.android.Classes.Attachments.RecordedAttachmentInfo;
import mch.careware.android.R;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.ISmartServiceUser;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONAttachmentServiceClient extends ACarewareServiceClient
{
	/**
	 * Path suffix for the older service style; the trailing slash lets callers append a method
	 * name directly.
	 */
	private static String ServiceName = "AttachmentService.svc/json/";	
	/**
	 * Path suffix for the Web API style, also ending in a slash for the same reason.
	 */
	private static String ServiceNameWebApi = "api/attachmentservice/";
	
    /**
     * The flag is read again on every call rather than cached, so switching server style takes
     * effect on the next request.
     */
    private String GetServiceString()
    {
    	return getServiceBase().toString() + (ReferenceUtils.IsWebApi() ? ServiceNameWebApi : ServiceName);
    }
	
    /**
     * Builds a query string of the form "?k1=v1&k2=v2" in which only the values are URL-encoded. A
     * null map gives "" and an empty map gives just "?". Pairs follow HashMap iteration order, so
     * their order in the URI is not fixed. A null value makes toString throw. Example:
     * {recordedID=7, contactName="A B"} gives "?recordedID=7&contactName=A+B", or the same pairs
     * the other way round.
     */
    private static String CreateMethodParameterized(HashMap<String, Object> parameters)
    {
        if (parameters == null) return "";

        StringBuilder parameterString = new StringBuilder();
        parameterString.append("?");

        // The flag puts "&" only between pairs, never before the first pair.
        boolean first = true;

        for (Map.Entry<String, Object> entry : parameters.entrySet())
        {
            if (!first)
            {
                parameterString.append("&");
            }
            else
            {
                first = false;
            }

            parameterString.append(entry.getKey());
            parameterString.append("=");

            try
            {
                parameterString.append(URLEncoder.encode(entry.getValue().toString(), "UTF8"));
            }
            catch (UnsupportedEncodingException e)
            {
                parameterString.append(entry.getValue().toString());
            }
        }

        return parameterString.toString();
    }
    
    public JSONAttachmentServiceClient(ISmartServiceUser user, KeyStore trustedKeyStore, URI carewareServiceBase)
	   		throws NullPointerException, IOException, Exception
    {
    	super(user, trustedKeyStore, carewareServiceBase);
    }
    

    /**
     * Sends the attachment info to the server and returns a new RecordedAttachmentInfo filled from
     * the JSON reply. A null attachmentInfo is rejected before any network work is done.
     */
    public RecordedAttachmentInfo PrepareAttachmentInfo(UUID trackingID, int employeeContractID, RecordedAttachmentInfo attachmentInfo)
    		throws ServiceClientProtocolException, ServiceAuthorizationException,
				   CommunicationOfflineException, ServiceCommunicationException, NullPointerException
    {
		if(attachmentInfo == null) {
			throw new NullPointerException("attachmentInfo cannot be null");
		}
	   	try {
	        String serviceString = GetServiceString();
	
	        String method = serviceString + "PrepareAttachmentInfo";
	
	        // In the Web API style the contract ID goes in the path and the body is the bare
	        // attachment JSON. In the older style both values are wrapped in one JSON object.
	        if (ReferenceUtils.IsWebApi())
	            method = method + "/" + Integer.toString(employeeContractID);
	
	        HttpPost request = new HttpPost(new URI(method));
	
	        if (ReferenceUtils.IsWebApi())
	        {
	            request.setEntity(new JSONEntity(attachmentInfo.WriteToJSON()));
	        }
	        else
	        {
	            JSONObject jsonobj = new JSONObject();
	            jsonobj.put("employeeContractID", employeeContractID);
	            jsonobj.put("attachmentInfo", attachmentInfo.WriteToJSON());
	            request.setEntity(new JSONEntity(jsonobj));
	        }
	
	        // The tracking item must be added before execute so that it goes out with the request.
	        AddTrackingItem(trackingID, request);
	
	        HttpResponse response = super.execute(request);
	
			JSONObject returnedJSON = EntityUtilsWrapper.parseJSONObject(response.getEntity());
	
	        // The result is built only from the server's reply and is not linked to the
	        // attachmentInfo that was passed in.
	        RecordedAttachmentInfo result = new RecordedAttachmentInfo();
	
		    try {
            	result.ReadFromJSON(returnedJSON);
		    } catch (JSONException ex) {
                throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex.getMessage());
		    }
		    
		    // Carry over the internal IDs from the given attachment info.
		    result.setInternalAttachmentID(attachmentInfo.getInternalAttachmentID());
		    // Because the result is a new object, these two local IDs would be lost if they were
		    // not copied over. Copying after ReadFromJSON means these values win over anything the
		    // reply set.
		    result.setInternalItemID(attachmentInfo.getInternalItemID());

	        return result;
	   	} catch (ServiceClientProtocolException e) {
        	throw e;
        } catch (IOException e) {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
			throw e;
		} catch (JSONException jsonex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, jsonex);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Sends the file bytes as the request body and puts all metadata in the query string, so
     * nothing about this request is JSON. A null attachmentID or a null file fails inside the try
     * block and comes out as ServiceCommunicationException with wcf_undefined.
     */
    public void UploadRecordedAttachment(UUID trackingID, int employeeContractID, String contactName, int recordedID, UUID attachmentID, File file, List<String> emailsTo)
    		throws ServiceClientProtocolException, ServiceAuthorizationException,
    			   CommunicationOfflineException, ServiceCommunicationException
    {
    	try {
	        // The integers are boxed and turned into text by CreateMethodParameterized.
	        HashMap<String, Object> parameters = new HashMap<String, Object>();
	        parameters.put("employeeContractID", employeeContractID);
	        parameters.put("recordedID", recordedID);

	        // A null contact name is sent as an empty value so that the parameter is always
	        // present.
	        if (contactName != null) parameters.put("contactName", contactName);
            else parameters.put("contactName", "");

	        parameters.put("attachmentID", attachmentID.toString());

	        // Joins the addresses with commas, which the encoder then turns into %2C; for example
	        // ["a","b","c"] becomes "a,b,c". A null or empty list sends an empty emailsTo
	        // parameter.
	        if (emailsTo != null && emailsTo.size() > 0)
	        {
	            String emailTo = emailsTo.get(0);
	            for (int i = 1; i < emailsTo.size(); i++)
	            {
	                emailTo += "," + emailsTo.get(i);
	            }
	            parameters.put("emailsTo", emailTo);
	        }
	        else parameters.put("emailsTo", "");

	        // The device language code is added to the query string alongside the other
	        // parameters.
	        parameters.put("language", LanguageAdapter.getDeviceLanguageCode(null));      
	
	        // Both server styles use the same method name and query string here, so only the base
	        // path differs between them.
	        HttpPost request = new HttpPost(new URI(GetServiceString() + "UploadRecordedAttachment" + CreateMethodParameterized(parameters)));

	        AddTrackingItem(trackingID, request);

	        // Send the file as the raw request body
	        FileEntity entity = new FileEntity(file, "application/octet-stream");

	        // The FileEntity reads the file only when execute sends the request, so a missing file
	        // shows up then as an IOException, which is turned into CommunicationOfflineException.
	        request.setEntity(entity);

	        HttpResponse response = super.execute(request);
	
	        // Any reply body is read and thrown away, and nothing is returned.
	        ConsumeVoidResponse(response);
    	} catch (ServiceClientProtocolException e) {
    		throw e;
    	} catch (IOException e) {
            // Probably connection broken.
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Asks the server to delete one recorded attachment by contract, recorded item and attachment
     * ID. Nothing is returned, and any reply body is consumed.
     */
    public void DeleteRecordedAttachment(UUID trackingID, int employeeContractID, int recordedID, UUID attachmentID)
    		throws ServiceClientProtocolException, ServiceAuthorizationException,
   			   	   CommunicationOfflineException, ServiceCommunicationException
    {
	    try {
	        HttpPost request = new HttpPost(new URI(GetServiceString() + "DeleteRecordedAttachment"));
	
	        JSONObject jsonobj = new JSONObject();
	        // The Web API style expects PascalCase keys ending in "Id". The older style expects
	        // camelCase keys ending in "ID".
	        if (ReferenceUtils.IsWebApi())
	        {
	            jsonobj.put("EmployeeContractId", employeeContractID);
	            jsonobj.put("RecordedId", recordedID);
	            jsonobj.put("AttachmentId", attachmentID.toString());
	        }
	        else
	        {
	            jsonobj.put("employeeContractID", employeeContractID);
	            jsonobj.put("recordedID", recordedID);
	            jsonobj.put("attachmentID", attachmentID.toString());
	        }
	
	        request.setEntity(new JSONEntity(jsonobj));
	
	        AddTrackingItem(trackingID, request);
	
	        HttpResponse response = super.execute(request);
	
	        ConsumeVoidResponse(response);
	    } catch (ServiceClientProtocolException e) {
	    	throw e;
	    } catch (IOException e) {
            // Probably connection broken.
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException jsonex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, jsonex);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Returns the attachment's response entity without reading it. The caller owns the entity and
     * must read or consume it to free the connection. A null trackingID or null attachmentID is
     * handled as for the other methods.
     */
    public HttpEntity GetAppointmentAttachment(UUID trackingID, int employeeContractID, int appointmentID, UUID attachmentID)
    		throws ServiceClientProtocolException, ServiceAuthorizationException,
				   CommunicationOfflineException, ServiceCommunicationException
    {
	    try {
	        HttpPost request = new HttpPost(new URI(GetServiceString() + "GetAppointmentAttachment"));
	
	        JSONObject jsonobj = new JSONObject();
	        if (ReferenceUtils.IsWebApi())
	        {
	            jsonobj.put("EmployeeContractId", employeeContractID);
	            jsonobj.put("AppointmentId", appointmentID);
	            jsonobj.put("AttachmentId", attachmentID.toString());
	        }
	        else
	        {
	            // Unlike DeleteRecordedAttachment, the older style here spells the keys with "Id"
	            // rather than "ID".
	            jsonobj.put("employeeContractId", employeeContractID);
	            jsonobj.put("appointmentId", appointmentID);
	            jsonobj.put("attachmentId", attachmentID.toString());
	        }
	
	        request.setEntity(new JSONEntity(jsonobj));
	
	        // Asks for the attachment as raw bytes instead of JSON.
	        request.setHeader("Accept", "application/octet-stream");
	
	        AddTrackingItem(trackingID, request);
	
	        HttpResponse response = super.execute(request);
	
	        return response.getEntity();
	    } catch (ServiceClientProtocolException e) {
	    	throw e;
	    } catch (IOException e) {
            // Probably connection broken.
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException jsonex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, jsonex);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Same flow as GetAppointmentAttachment, but the attachment is looked up by service contract
     * ID. The entity is returned unread for the caller to consume.
     */
    public HttpEntity GetServiceContractAttachment(UUID trackingID, int employeeContractID, int serviceContractID, UUID attachmentID)
    		throws ServiceClientProtocolException, ServiceAuthorizationException,
				   CommunicationOfflineException, ServiceCommunicationException
    {
       	try {
	        HttpPost request = new HttpPost(new URI(GetServiceString() + "GetServiceContractAttachment"));
	
	        JSONObject jsonobj = new JSONObject();
	        if (ReferenceUtils.IsWebApi())
	        {
	            jsonobj.put("EmployeeContractId", employeeContractID);
	            jsonobj.put("ServiceContractId", serviceContractID);
	            jsonobj.put("AttachmentId", attachmentID.toString());
	        }
	        else
	        {
	            jsonobj.put("employeeContractId", employeeContractID);
	            jsonobj.put("serviceContractId", serviceContractID);
	            jsonobj.put("attachmentId", attachmentID.toString());
	        }
	
	        request.setEntity(new JSONEntity(jsonobj));
	
	        request.setHeader("Accept", "application/octet-stream");
	
	        AddTrackingItem(trackingID, request);
	
	        HttpResponse response = super.execute(request);
	
	        return response.getEntity();
		}catch (ServiceClientProtocolException e) {
			throw e;
	    } catch (IOException e) {
            // Probably connection broken.
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException jsonex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, jsonex);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Same flow as GetAppointmentAttachment, except that the external task is identified by a UUID
     * rather than an int.
     */
    public HttpEntity GetExternalTaskAttachment(UUID trackingID, int employeeContractID, UUID externalTaskID, UUID attachmentID)
    		throws ServiceClientProtocolException, ServiceAuthorizationException,
    			   CommunicationOfflineException, ServiceCommunicationException
    {
	    try {
	        HttpPost request = new HttpPost(new URI(GetServiceString() + "GetExternalTaskAttachment"));
	
	        JSONObject jsonobj = new JSONObject();
	        // The Web API body sends the task UUID as text, while the older style puts the UUID
	        // object itself into the JSON object.
	        if (ReferenceUtils.IsWebApi())
	        {
	            jsonobj.put("EmployeeContractId", employeeContractID);
	            jsonobj.put("ExternalTaskId", externalTaskID.toString());
	            jsonobj.put("AttachmentId", attachmentID.toString());
	        }
	        else
	        {
	            jsonobj.put("employeeContractId", employeeContractID);
	            jsonobj.put("externalTaskId", externalTaskID);
	            jsonobj.put("attachmentId", attachmentID.toString());
	        }
	
	        request.setEntity(new JSONEntity(jsonobj));
	
	        request.setHeader("Accept", "application/octet-stream");
	
	        AddTrackingItem(trackingID, request);
	
	        HttpResponse response = super.execute(request);
	
	        return response.getEntity();
		} catch (ServiceClientProtocolException e) {
			throw e;
	    } catch (IOException e) {
            // Probably connection broken.
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException jsonex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, jsonex);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Same flow as GetAppointmentAttachment, keyed by recorded item. The older style uses the same
     * "ID" key spelling as DeleteRecordedAttachment.
     */
    public HttpEntity GetRecordedAttachment(UUID trackingID, int employeeContractID, int recordedID, UUID attachmentID)
    		throws ServiceClientProtocolException, ServiceAuthorizationException,
				   CommunicationOfflineException, ServiceCommunicationException
    {
    	try {
    		HttpPost request = new HttpPost(new URI(GetServiceString() + "GetRecordedAttachment"));
	
	        JSONObject jsonobj = new JSONObject();
	        if (ReferenceUtils.IsWebApi())
	        {
	            jsonobj.put("EmployeeContractId", employeeContractID);
	            jsonobj.put("RecordedId", recordedID);
	            jsonobj.put("AttachmentId", attachmentID.toString());
	        }
	        else
	        {
	            jsonobj.put("employeeContractID", employeeContractID);
	            jsonobj.put("recordedID", recordedID);
	            jsonobj.put("attachmentID", attachmentID.toString());
	        }
	        
	        request.setEntity(new JSONEntity(jsonobj));
	
	        request.setHeader("Accept", "application/octet-stream");
	
	        AddTrackingItem(trackingID, request);
	
	        HttpResponse response = super.execute(request);
	
	        return response.getEntity();
    	} catch (ServiceClientProtocolException e) {
    		throw e;
	    } catch (IOException e) {
            // Probably connection broken.
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException jsonex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, jsonex);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Returns the schedule attachment's entity unread. Unlike the other getters, this one sets no
     * Accept header, so the content type is left to the server's default.
     */
    public HttpEntity GetServiceScheduleAttachment(UUID trackingID, int employeeContractID, int serviceScheduleID, UUID attachmentID)
    		throws ServiceClientProtocolException, ServiceAuthorizationException,
    			   CommunicationOfflineException, ServiceCommunicationException
    {
    	try {
	        HttpPost request = new HttpPost(new URI(GetServiceString() + "GetServiceScheduleAttachment"));
	
	        JSONObject jsonobj = new JSONObject();
	        if (ReferenceUtils.IsWebApi())
	        {
	            jsonobj.put("EmployeeContractId", employeeContractID);
	            jsonobj.put("ServiceScheduleId", serviceScheduleID);
	            jsonobj.put("AttachmentId", attachmentID.toString());
	        }
	        else
	        {
	            jsonobj.put("employeeContractID", employeeContractID);
	            jsonobj.put("serviceScheduleID", serviceScheduleID);
	            jsonobj.put("attachmentID", attachmentID.toString());
	        }
	        
	        request.setEntity(new JSONEntity(jsonobj));

	        AddTrackingItem(trackingID, request);
	        
	        // The response object is not kept; only its entity is returned to the caller.
	        return super.execute(request).getEntity();
    	} catch (ServiceClientProtocolException e) {
    		throw e;
	    } catch (IOException e) {
            // Probably connection broken.
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException jsonex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, jsonex);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Same flow as GetServiceScheduleAttachment, keyed by product ID, again with no Accept header.
     */
    public HttpEntity GetProductAttachment(UUID trackingID, int employeeContractID, int productID, UUID attachmentID)
    		throws ServiceClientProtocolException, ServiceAuthorizationException,
    			   CommunicationOfflineException, ServiceCommunicationException
    {
    	try {
	    	HttpPost request = new HttpPost(new URI(GetServiceString() + "GetProductAttachment"));
	
	        JSONObject jsonobj = new JSONObject();
	        if (ReferenceUtils.IsWebApi())
	        {
	            jsonobj.put("EmployeeContractId", employeeContractID);
	            jsonobj.put("ProductId", productID);
	            jsonobj.put("AttachmentId", attachmentID.toString());
	        }
	        else
	        {
	            jsonobj.put("employeeContractID", employeeContractID);
	            jsonobj.put("productID", productID);
	            jsonobj.put("attachmentID", attachmentID.toString());
	        }
	        request.setEntity(new JSONEntity(jsonobj));
	        
	        AddTrackingItem(trackingID, request);
	        
	        return super.execute(request).getEntity();
        } catch (ServiceClientProtocolException e) {
    		throw e;
	    } catch (IOException e) {
            // Probably connection broken.
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException jsonex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, jsonex);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }
    
    /**
     * Used by the upload and delete calls, whose replies carry no data that is needed. A null
     * response or a null entity is skipped. A failure while reading the body escapes as
     * IOException, which the callers turn into CommunicationOfflineException.
     */
    private static void ConsumeVoidResponse(HttpResponse response) throws IOException
    {
        // Consume response to ensure the connection closes immediately.
        if (response != null)
        {
            if (response.getEntity() != null)
            {
                response.getEntity().consumeContent();                
            }
        }
    }
}

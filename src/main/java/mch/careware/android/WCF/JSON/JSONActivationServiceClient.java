/*
 * Client for device activation calls: listing environments, activating a device against one, and
 * validating an environment. Each call builds a JSON body and posts it through the inherited
 * execute to the service base, plus a fixed service path, plus an operation name. All three
 * methods map failures the same way. Authorization and protocol exceptions pass through unchanged.
 * IOException becomes CommunicationOfflineException. JSONException and anything else become
 * ServiceCommunicationException with a string resource id.
 */
package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;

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

//-------------------------------------------------------------------------------------------------
public final class JSONActivationServiceClient 
	extends ACarewareServiceClient
{
    //-------------------------------------------------------------------------------------------------
    private static final String PLATFORM = "DROID";
    /**
     * Appended straight to the service base's string form, so the base must end with a slash for
     * the path to join correctly.
     */
    private static final String ServiceName = "Service.svc/json/";
    
    //-------------------------------------------------------------------------------------------------
    public JSONActivationServiceClient(KeyStore trustStore, URI server)
            throws NullPointerException, IOException, Exception
    {
        super(null, trustStore, server);
    }
    
    //-------------------------------------------------------------------------------------------------
    private String GetServiceString()
    {
        // For example, a base ending in /app/ gives .../app/Service.svc/json/, and each method
        // then adds its operation name such as RetrieveEnvironment.
        return getServiceBase().toString() + ServiceName;
    }

    //-------------------------------------------------------------------------------------------------
	public JSONArray GetEnvironments(String type, String version)
		throws ServiceClientProtocolException, 
			   ServiceAuthorizationException, 
			   CommunicationOfflineException, 
			   ServiceCommunicationException    			   
    {
        try
        {
            // new URI throws URISyntaxException if the joined string is malformed, and that
            // exception reaches the final catch as an undefined error.
            HttpPost httpPost = new HttpPost(new URI(GetServiceString() + "RetrieveEnvironment"));

            JSONObject inObject = new JSONObject();

            inObject.put("platformCode", PLATFORM);
            // The version argument goes into applicationCode and the type argument into
            // environmentCode.
            inObject.put("applicationCode", version);
            inObject.put("environmentCode", type);

            httpPost.setEntity(new JSONEntity(inObject));

            HttpResponse response = execute(httpPost);
            
            // The whole response body is read as a JSON array of environments.
            return EntityUtilsWrapper.parseJSONArray(response.getEntity());

        }
        catch(ServiceAuthorizationException sae)
        {
            // Rethrown as-is so the broad catches below do not wrap it into
            // ServiceCommunicationException.
            throw sae;
        }
        catch(ServiceClientProtocolException scpe)
        {
            throw scpe;
        }
        catch(IOException e)
        {
            // Network-level I/O failures are reported with the offline message.
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        }
        catch(JSONException e)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        }
        catch(Exception e)
        {
            // Catch-all for everything else, including URISyntaxException from building the URI.
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    //-------------------------------------------------------------------------------------------------
	public void ActivateEnvironment(long environmentId, String code, String deviceID)
		throws ServiceClientProtocolException, 
   			   ServiceAuthorizationException, 
   			   CommunicationOfflineException, 
   			   ServiceCommunicationException    			   
    {
        try
        {
            HttpPost httpPost = new HttpPost(new URI(GetServiceString() + "ActivateDevice"));

            JSONObject inObject = new JSONObject();

            inObject.put("platformCode", PLATFORM);
            // The id is a long, so it is written into the JSON as a number.
            inObject.put("environmentID", environmentId);
            inObject.put("codeUsed", code);
            inObject.put("deviceIdentifier", deviceID);

            httpPost.setEntity(new JSONEntity(inObject));

            HttpResponse response = execute(httpPost);
            
            // No result is read, but the body is still consumed so the connection can be released
            // for reuse.
            if (response != null && response.getEntity() != null) 
            {
            	response.getEntity().consumeContent();
            }
        }
        catch(ServiceAuthorizationException sae)
        {
            throw sae;
        }
        catch(ServiceClientProtocolException scpe)
        {
            throw scpe;
        }
        catch(IOException e)
        {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        }
        catch(JSONException e)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        }
        catch(Exception e)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }
    
    //-------------------------------------------------------------------------------------------------
    public JSONObject ValidateEnvironment(long environmentId)
    	throws ServiceClientProtocolException, 
			   ServiceAuthorizationException, 
			   CommunicationOfflineException, 
			   ServiceCommunicationException    			   
    {
        try
        {
            HttpPost httpPost = new HttpPost(new URI(GetServiceString() + "ValidateReference"));

            JSONObject inObject = new JSONObject();
            // Only the environment id is sent here, with no platform code.
            inObject.put("environmentID", environmentId);

            httpPost.setEntity(new JSONEntity(inObject));

            HttpResponse response = execute(httpPost);

            // Unlike GetEnvironments, the body is read as a single JSON object.
            return EntityUtilsWrapper.parseJSONObject(response.getEntity());        
        }
        catch(ServiceAuthorizationException sae)
        {
            throw sae;
        }
        catch(ServiceClientProtocolException scpe)
        {
            throw scpe;
        }
        catch(IOException e)
        {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        }
        catch(JSONException e)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        }
        catch(Exception e)
        {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }
}

/*
 * Fetches form definitions and recorded form contents from a web-API forms endpoint by posting a
 * list of form ids. Both methods share one shape: they build an HttpJSONPost to a filter path
 * under the forms prefix, send the ids under the key Ids through the inherited execute, and return
 * the response as a raw JSONArray. Errors are mapped as in the distance client. Whenever the
 * request was created, it is aborted in a finally block once the call ends.
 */
package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.UUID;

import mch.careware.android.R;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.ISmartServiceUser;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFormsClient extends ACarewareServiceClient {
    /**
     * Only a web-API prefix exists; unlike the distance client, no WCF path is chosen by flag.
     */
    private final static String ServiceNameWebApi = "api/forms/";

    /**
     * The service user is supplied by the caller rather than read from the global context.
     */
    public JsonFormsClient(ISmartServiceUser smartServiceUser, KeyStore keyStore, URI serviceBase) throws NullPointerException, IOException, Exception
    {
        super(smartServiceUser, keyStore, serviceBase);
    }

    private String GetServiceString(){
        return getServiceBase().toString() + ServiceNameWebApi;
    }

    public JSONArray GetFormDefinitions(List<UUID> formIds) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
        // Declared outside the try so the finally block can reach it; it stays null if the
        // HttpJSONPost constructor throws, hence the null check before abort.
        HttpJSONPost httpPost = null;

        try
        {
            httpPost = new HttpJSONPost(GetServiceString() + "filter/definitions");

            final JSONObject param = new JSONObject();
            // The ids are serialized through JSONUtils.toJSONArray, and this body is identical to
            // the one the contents request sends.
            param.put("Ids",JSONUtils.toJSONArray(formIds));

            httpPost.setEntity(new JSONEntity(param));
            HttpResponse response = super.execute(httpPost);
            // The return value is fully parsed before the finally block runs, so aborting the
            // request there does not cut off the body being read.
            return EntityUtilsWrapper.parseJSONArray(response.getEntity());
        }
        catch(ServiceClientProtocolException ex) {
            throw ex;
        }
        catch(IOException ex) {
            throw new CommunicationOfflineException(R.string.wcf_offline, ex);
        }
        catch(ServiceAuthorizationException ex) {
            throw ex;
        }
        catch (JSONException ex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
        finally {
            // Runs on success and failure alike, so no request is left open after the method
            // returns.
            if (httpPost != null)
                httpPost.abort();
        }
    }

    public JSONArray GetRecordedFormContents(List<UUID> formIds) throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException, ServiceCommunicationException {
        HttpJSONPost httpPost = null;

        try
        {
            // Same body and error handling as GetFormDefinitions; only the filter path differs.
            httpPost = new HttpJSONPost(GetServiceString() + "filter/contents");

            final JSONObject param = new JSONObject();
            param.put("Ids",JSONUtils.toJSONArray(formIds));

            httpPost.setEntity(new JSONEntity(param));
            HttpResponse response = super.execute(httpPost);
            return EntityUtilsWrapper.parseJSONArray(response.getEntity());
        }
        catch(ServiceClientProtocolException ex) {
            throw ex;
        }
        catch(IOException ex) {
            throw new CommunicationOfflineException(R.string.wcf_offline, ex);
        }
        catch(ServiceAuthorizationException ex) {
            throw ex;
        }
        catch (JSONException ex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
        finally {
            if (httpPost != null)
                httpPost.abort();
        }
    }

}

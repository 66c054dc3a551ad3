/*
 * Exposes the server's recorded-expense operations as blocking HTTP POST calls built on the
 * ACarewareServiceClient base. Every public call method builds its endpoint URL from
 * getServiceBase() and a service path picked by ReferenceUtils.IsWebApi(). It fills a JSON body
 * whose key casing follows the same flag, and for the two collection calls its shape as well, then
 * sends it through the inherited execute. Private helpers turn the response entity into
 * RecordedExpenseAddress or RecordedExpenseInfo lists, or just drain it when nothing is returned.
 * All call methods share one exception mapping, so any Exception raised inside reaches the caller
 * as one of the four declared service exception types.
 */
package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import mch.careware.android.Classes.HashCollectionItem;
import mch.careware.android.Classes.RecordedExpenseAddress;
import mch.careware.android.Classes.RecordedExpenseInfo;
import mch.careware.android.Global;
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
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class JsonRecordedExpenseClient extends ACarewareServiceClient {

    /**
     * Path used when IsWebApi() is false; the next constant is the Web API alternative. Both end
     * in a slash, so operation names can be appended directly.
     */
    private static final String ServiceName = "RecordedExpenseService.svc/json/";
    private static final String ServiceNameWebApi = "api/recordedexpenseservice/";

    /**
     *
     * @param trustStore - Your certificate based trust store
     * @param url - the URL of the server
     */
    public JsonRecordedExpenseClient(KeyStore trustStore, URI url) throws NullPointerException, IOException, Exception{
        // The service user is read from the global application context at construction, so that
        // context must be set up before any client is created; trustStore and url go straight to
        // the base class.
        super(Global.getGlobalApplicationContext().getWCFUser(), trustStore, url );
    }

    /**
     * Joins the base URI's text with the service path and adds no separator. IsWebApi() is read on
     * each call, so the path follows the flag's current value rather than its value at
     * construction.
     */
    private String GetServiceString() {
        return getServiceBase().toString() + (ReferenceUtils.IsWebApi() ? ServiceNameWebApi : ServiceName);
    }

    public HashCollectionItem<RecordedExpenseAddress> RetrieveAddressesByDate(int employeeContractID, Date date, String hash)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {
            // The operation name is appended straight to the service path; with IsWebApi() true
            // the URL ends in "api/recordedexpenseservice/GetAddressesByDate".
            HttpPost post = new HttpPost(new URI(GetServiceString() + "GetAddressesByDate"));
            JSONObject json = new JSONObject();
            // The Web API variant expects PascalCase keys spelled with "Id", the other variant
            // camelCase keys spelled with "ID". The values are the same in both, with the date
            // rendered as text by DateTime.FormatDateTime.
            if(ReferenceUtils.IsWebApi()){
                json.put("EmployeeContractId", employeeContractID);
                json.put("Date", DateTime.FormatDateTime(date));
                // hash is sent as given; the reply is read into a HashCollectionItem that carries
                // a hash back alongside the addresses.
                json.put("Hash", hash);
            } else {
                json.put("employeeContractID", employeeContractID);
                json.put("date", DateTime.FormatDateTime(date));
                json.put("hash", hash);
            }
            JSONEntity entity = new JSONEntity(json);
            post.setEntity(entity);

            HttpResponse response = super.execute(post);
            return CreateRecordedExpenseAddressHashCollectionItem(response);
        } catch (ServiceClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException e) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    public Collection<RecordedExpenseAddress> RetrieveAddressesByRecordedID(int employeeContractID, int recordedExpenseID)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {
            // Same flow as RetrieveAddressesByDate, but the reply is a bare JSON array with no
            // hash wrapper.
            HttpPost post = new HttpPost(new URI(GetServiceString() + "GetAddressesByRecordedID"));
            JSONObject json = new JSONObject();
            if(ReferenceUtils.IsWebApi()){
                json.put("EmployeeContractId", employeeContractID);
                json.put("RecordedExpenseId", recordedExpenseID);
            } else {
                json.put("employeeContractID", employeeContractID);
                json.put("recordedExpenseID", recordedExpenseID);
            }
            JSONEntity entity = new JSONEntity(json);
            post.setEntity(entity);

            HttpResponse response = super.execute(post);
            return CreateRecordedExpenseAddressCollection(response);
        } catch (ServiceClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException e) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Reads the body as a JSON object, takes the hash and the item array from it through
     * HashCollectionItem, and builds one RecordedExpenseAddress per element in order. When
     * GetItems yields null the loop never runs, so the result holds the hash with an empty list.
     */
    private HashCollectionItem<RecordedExpenseAddress> CreateRecordedExpenseAddressHashCollectionItem(HttpResponse response)
            throws JSONException, ParseException, IOException {
        Collection<RecordedExpenseAddress> collection = new ArrayList<RecordedExpenseAddress>();
        JSONObject json = EntityUtilsWrapper.parseJSONObject(response.getEntity());
        String hash = HashCollectionItem.GetHash(json);
        JSONArray data = HashCollectionItem.GetItems(json);

        for(int i = 0; data != null && i < data.length(); i ++){
            RecordedExpenseAddress address = new RecordedExpenseAddress();
            address.ReadFromJSON(data.getJSONObject(i));
            collection.add(address);
        }
        return new HashCollectionItem<RecordedExpenseAddress>(hash, collection);
    }

    /**
     * Expects the whole body to be a JSON array and maps each element to a RecordedExpenseAddress
     * in the server's order; an empty array gives an empty list.
     */
    private Collection<RecordedExpenseAddress> CreateRecordedExpenseAddressCollection(HttpResponse response) throws JSONException, ParseException, IOException {
        Collection<RecordedExpenseAddress> collection = new ArrayList<RecordedExpenseAddress>();
        JSONArray data = EntityUtilsWrapper.parseJSONArray(response.getEntity());
        for(int i = 0; i < data.length(); i ++){
            RecordedExpenseAddress address = new RecordedExpenseAddress();
            address.ReadFromJSON(data.getJSONObject(i));
            collection.add(address);
        }
        return collection;
    }

    public void CreateRecordedExpenseInfoCollection(int employeeContractID, Collection<RecordedExpenseInfo> collection)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {
            String uri = GetServiceString() + "CreateRecordedExpenseInfoCollection";
            // The Web API variant carries the contract ID in the path, so ID 42 gives
            // ".../CreateRecordedExpenseInfoCollection/42", and the body is only the serialized
            // array. The other variant wraps the ID and the array together in one object, and json
            // is filled only on that branch.
            if(ReferenceUtils.IsWebApi()) {
            uri += "/"+Integer.toString(employeeContractID);
            }
            HttpPost post = new HttpPost(new URI(uri));
            JSONObject json = new JSONObject();
            if(ReferenceUtils.IsWebApi()){
                JSONArray recordedExpenseToJSONArray = JSONUtils.toJSONArray(collection);
                post.setEntity(new JSONEntity(recordedExpenseToJSONArray));
            } else {
                json.put("employeeContractID", employeeContractID);
                json.put("collection", JSONUtils.toJSONArray(collection));
                JSONEntity entity = new JSONEntity(json);
                post.setEntity(entity);
            }

            HttpResponse response = super.execute(post);
            // No result is expected, so the reply body is only drained.
            ConsumeVoidResponse(response);
        } catch (ServiceClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException e) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    public void DeleteGeneratedRecordedExpenses(int employeeContractID, Date date)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {
            // Deletes by contract and date. Keys follow the same casing split as the retrieval
            // calls, and the reply is drained without being read.
            HttpPost post = new HttpPost(new URI(GetServiceString() + "DeleteGeneratedRecordedExpenses"));
            JSONObject json = new JSONObject();
            if(ReferenceUtils.IsWebApi()){
                json.put("EmployeeContractId", employeeContractID);
                json.put("Date", DateTime.FormatDateTime(date));
            } else {
                json.put("employeeContractID", employeeContractID);
                json.put("date", DateTime.FormatDateTime(date));
            }
            JSONEntity entity = new JSONEntity(json);
            post.setEntity(entity);

            HttpResponse response = super.execute(post);
            ConsumeVoidResponse(response);
        } catch (ServiceClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException e) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Releases any content left in the response entity; a null response and a response without an
     * entity are both accepted and ignored.
     */
    private static void ConsumeVoidResponse(HttpResponse response) throws IOException {
        if(response != null && response.getEntity() != null){
            response.getEntity().consumeContent();
        }
    }

    /**
     * Unlike the other calls, the request comes from the caller with its method and entity already
     * set. Only its URI is overwritten here, and the reply is returned as the raw JSON object
     * without mapping.
     */
    public JSONObject GetRecordedExpensesByDay(HttpRequestBase request) throws ServiceClientProtocolException, CommunicationOfflineException, ServiceAuthorizationException, ServiceCommunicationException {
        try {
            request.setURI(new URI(GetServiceString() + "GetRecordedExpensesByDay"));

            HttpResponse response = super.execute(request);
            return EntityUtilsWrapper.parseJSONObject(response.getEntity());
        } catch (ServiceClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException e) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Sends the collection exactly as CreateRecordedExpenseInfoCollection does, including the
     * ID-in-path rule for Web API, but reads the reply back as an array of RecordedExpenseInfo.
     */
    public Collection<RecordedExpenseInfo> UpdateRecordedExpenseInfoCollection(int employeeContractID, Collection<RecordedExpenseInfo> collection)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {
            String uri = GetServiceString() + "UpdateRecordedExpenseInfoCollection";
            if(ReferenceUtils.IsWebApi()) {
                uri += "/" + Integer.toString(employeeContractID);
            }
            HttpPost post = new HttpPost(new URI(uri));
            JSONObject json = new JSONObject();
            if(ReferenceUtils.IsWebApi()){
                JSONArray recordedExpenseToJSONArray = JSONUtils.toJSONArray(collection);
                post.setEntity(new JSONEntity(recordedExpenseToJSONArray));
            } else {
                json.put("employeeContractID", employeeContractID);
                json.put("collection", JSONUtils.toJSONArray(collection));
                JSONEntity entity = new JSONEntity(json);
                post.setEntity(entity);
            }

            HttpResponse response = super.execute(post);
            return ReadRecordedExpenseInfoCollectionFrom(response);
        } catch (ServiceClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (JSONException e) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Parses the body as a JSON array and builds one RecordedExpenseInfo per element. If
     * JSONUtils.isNullOrEmpty reports the array as null or empty, an empty list is returned
     * without iterating.
     */
    private Collection<RecordedExpenseInfo> ReadRecordedExpenseInfoCollectionFrom(HttpResponse response)
            throws ParseException, JSONException, IOException{
        JSONArray json = EntityUtilsWrapper.parseJSONArray(response.getEntity());
        Collection<RecordedExpenseInfo> collection = new ArrayList<RecordedExpenseInfo>();
        if(JSONUtils.isNullOrEmpty(json)) return collection;
        for(int i=0; i < json.length(); i++){
            RecordedExpenseInfo info = new RecordedExpenseInfo();
            info.ReadFromJSON(json.getJSONObject(i));
            collection.add(info);
        }
        return collection;
    }
}

/*
 * Wraps the server's attachment service in three kinds of call: a prepare call, a raw file POST,
 * and a checksum check. The prepare call sends per-attachment info plus notification settings and
 * gets back a list of preparation results, and the checksum check returns the boolean read from
 * the reply. Each kind exists as a pair: one keyed by a long mobile recorded ID, and one keyed by
 * an external task UUID that targets the "HelpLine" or "ExternalTask" endpoints. The base path and
 * JSON key casing switch on ReferenceUtils.IsWebApi(). Requests go through the inherited execute,
 * and failures are folded into the declared service exception types.
 */
package mch.careware.android.WCF.JSON;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Attachment.Models.NotificationsInfo;
import mch.careware.android.Attachment.Models.RegistrationAttachmentPreparationResult;
import mch.careware.android.Attachment.Models.UploadRegistrationAttachmentInfo;
import mch.careware.android.Global;
import mch.careware.android.R;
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
import org.apache.http.entity.FileEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class JsonSyncAttachmentUploadClient extends ACarewareServiceClient {

    /**
     * Path used when IsWebApi() is false; the next constant is the Web API path. Both end in a
     * slash, so operation names and query strings can be appended directly.
     */
    private static final String ServiceName = "AttachmentUploadService.svc/json/";
    private static final String ServiceNameWebApi = "api/attachmentuploadservice/";


    /**
     *
     * @param trustStore - Your certificate based trust store
     * @param url - the URL of the server
     */
    public JsonSyncAttachmentUploadClient(KeyStore trustStore, URI url) throws NullPointerException, IOException, Exception{
        // The service user is taken from the global application context when the client is built;
        // trustStore and url go straight to the base class.
        super(Global.getGlobalApplicationContext().getWCFUser(), trustStore, url );
    }

    /**
     * Rebuilt on every call, so a change to IsWebApi() takes effect on the next request.
     */
    private String GetServiceString() {
        return getServiceBase().toString() + (ReferenceUtils.IsWebApi() ? ServiceNameWebApi : ServiceName);
    }

    public List<RegistrationAttachmentPreparationResult> PrepareRegistrationAttachment(int employeeContractID, long mobileRecordedID, UploadRegistrationAttachmentInfo[] uploadRegistrationAttachmentInfo, NotificationsInfo notificationsInfo)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {
            HttpPost post = new HttpPost(new URI(GetServiceString() + "PrepareRegistrationAttachment"));
            JSONObject json = new JSONObject();
            // Each upload info is serialized with its own WriteToJSON into one array, in the
            // caller's order. A null array throws here and ends up wrapped as wcf_undefined.
            JSONArray array = new JSONArray();
            for(UploadRegistrationAttachmentInfo attachmentInfo : uploadRegistrationAttachmentInfo){
                array.put(attachmentInfo.WriteToJSON());
            }
            // Web API keys are PascalCase and the other variant camelCase; both spell the IDs with
            // "Id" in this service.
            if(ReferenceUtils.IsWebApi()){
                json.put("EmployeeContractId", employeeContractID);
                json.put("MobileRecordedId", mobileRecordedID);
                json.put("AttachmentUploadInfo", array);
                // notificationsInfo must not be null, since WriteToJSON is called on it directly.
                json.put("Notification", notificationsInfo.WriteToJSON());
            } else {
                json.put("employeeContractId", employeeContractID);
                json.put("mobileRecordedId", mobileRecordedID);
                json.put("attachmentUploadInfo", array);
                json.put("notification", notificationsInfo.WriteToJSON());
            }
            JSONEntity entity = new JSONEntity(json);
            post.setEntity(entity);

            HttpResponse response = super.execute(post);
            return CreateRegistrationAttachmentPreparationResult(response);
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

    public List<RegistrationAttachmentPreparationResult> PrepareRegistrationAttachment(int employeeContractID, java.util.UUID externalTaskId, UploadRegistrationAttachmentInfo[] uploadRegistrationAttachmentInfo, NotificationsInfo notificationsInfo)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {
            // Task-based overload of the call above: it targets
            // PrepareRegistrationAttachmentHelpLine and identifies the registration by
            // externalTaskId instead of a mobile recorded ID.
            HttpPost post = new HttpPost(new URI(GetServiceString() + "PrepareRegistrationAttachmentHelpLine"));
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for(UploadRegistrationAttachmentInfo attachmentInfo : uploadRegistrationAttachmentInfo){
                array.put(attachmentInfo.WriteToJSON());
            }
            if(ReferenceUtils.IsWebApi()){
                json.put("EmployeeContractId", employeeContractID);
                // With org.json, putting a null value removes the key, so MobileRecordedId is left
                // out of the body rather than sent as JSON null.
                json.put("MobileRecordedId", null);
                // The UUID object is stored as is; a null externalTaskId would likewise leave the
                // key out.
                json.put("ExternalTaskId", externalTaskId);
                json.put("AttachmentUploadInfo", array);
                json.put("Notification", notificationsInfo.WriteToJSON());
            } else {
                json.put("employeeContractId", employeeContractID);
                json.put("mobileRecordedId", null);
                json.put("externalTaskId", externalTaskId);
                json.put("attachmentUploadInfo", array);
                json.put("notification", notificationsInfo.WriteToJSON());
            }
            JSONEntity entity = new JSONEntity(json);
            post.setEntity(entity);

            HttpResponse response = super.execute(post);
            return CreateRegistrationAttachmentPreparationResult(response);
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

    public boolean VerifyChecksum(int employeeContractID, long mobileRecordedID, UUID mobileAttachmentID, UUID attachmentID, String checksum)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException  {
        try {
            // Sends the checksum together with the contract, record and attachment IDs, and reads
            // the reply with EntityUtilsWrapper.parseBoolean. A false reply is returned as false,
            // not thrown.
            HttpPost post = new HttpPost(new URI( GetServiceString() + "VerifyChecksum"));
            JSONObject json = new JSONObject();
            if(ReferenceUtils.IsWebApi()){
                json.put("Checksum", checksum);
                json.put("EmployeeContractId", employeeContractID);
                json.put("MobileRecordedId", mobileRecordedID);
                json.put("AttachmentId", attachmentID);
                json.put("MobileAttachmentId", mobileAttachmentID);
            } else {
                json.put("checksum", checksum);
                json.put("employeeContractId", employeeContractID);
                json.put("mobileRecordedId", mobileRecordedID);
                json.put("attachmentId", attachmentID);
                json.put("mobileAttachmentId", mobileAttachmentID);
            }
            JSONEntity entity = new JSONEntity(json);
            post.setEntity(entity);

            HttpResponse response = super.execute(post);
            return EntityUtilsWrapper.parseBoolean(response.getEntity());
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

    public boolean VerifyChecksum(int employeeContractID, java.util.UUID externalTaskID, UUID mobileAttachmentID, UUID attachmentID, String checksum)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {
            // HelpLine variant of the checksum call, keyed by the external task instead of a
            // mobile recorded ID.
            HttpPost post = new HttpPost(new URI( GetServiceString() + "VerifyChecksumHelpLine"));
            JSONObject json = new JSONObject();
            if(ReferenceUtils.IsWebApi()){
                json.put("Checksum", checksum);
                json.put("EmployeeContractId", employeeContractID);
                json.put("MobileRecordedId", null);
                // Only this branch converts the task UUID to its string form explicitly; the other
                // branch puts the UUID object.
                json.put("ExternalTaskId", externalTaskID.toString());
                json.put("AttachmentId", attachmentID);
                json.put("MobileAttachmentId", mobileAttachmentID);
            } else {
                json.put("checksum", checksum);
                json.put("employeeContractId", employeeContractID);
                json.put("mobileRecordedId", null);
                json.put("externalTaskId", externalTaskID);
                json.put("attachmentId", attachmentID);
                json.put("mobileAttachmentId", mobileAttachmentID);
            }
            JSONEntity entity = new JSONEntity(json);
            post.setEntity(entity);

            HttpResponse response = super.execute(post);
            return EntityUtilsWrapper.parseBoolean(response.getEntity());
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
     * Maps a JSON array body to one RegistrationAttachmentPreparationResult per element in server
     * order. A null array from the parser yields an empty list instead of an exception.
     */
    private List<RegistrationAttachmentPreparationResult> CreateRegistrationAttachmentPreparationResult(
            HttpResponse response) throws JSONException, ParseException, IOException {
        List<RegistrationAttachmentPreparationResult> items = new ArrayList<RegistrationAttachmentPreparationResult>();
        JSONArray json = EntityUtilsWrapper.parseJSONArray(response.getEntity());
        for(int i = 0; json != null && i < json.length(); i++){
            RegistrationAttachmentPreparationResult preparationResult = new RegistrationAttachmentPreparationResult();
            preparationResult.ReadFromJSON(json.getJSONObject(i));
            items.add(preparationResult);
        }
        return items;
    }

    public void UploadRegistrationAttachment(int employeeContractID, long mobileRecordedID, UUID mobileAttachmentId, File attachment, boolean verifyChecksum)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {

            // verifyChecksum selects both the endpoint and the extra verifyChecksum=true
            // parameter. The IDs travel in the query string because the body is the raw file.
            String urlBase = verifyChecksum ? "UploadRecordedAttachmentRequireVerify?employeeContractId=%1$d&mobileRecordedId=%2$d&mobileAttachmentId=%3$s&verifyChecksum=true" :
                    "UploadRecordedAttachment?employeeContractId=%1$d&mobileRecordedId=%2$d&mobileAttachmentId=%3$s";

            // Positional specifiers fill the template. IDs 12 and 345 give
            // "UploadRecordedAttachment?employeeContractId=12&mobileRecordedId=345&mobileAttachmentId="
            // followed by the UUID's toString() text. A null mobileAttachmentId is written as the
            // text "null", and no URL encoding is applied.
            String url = String.format(urlBase, employeeContractID, mobileRecordedID, mobileAttachmentId);
            HttpPost post = new HttpPost(new URI(GetServiceString() + url));
            // The file is sent as the request body with a content type that follows IsWebApi(),
            // while the external-task upload always uses application/octet-stream.
            FileEntity fileEntity = ReferenceUtils.IsWebApi() ?
                    new FileEntity(attachment, "application/json") :
                    new FileEntity(attachment, "application/octet-stream");
            post.setEntity(fileEntity);

            HttpResponse response = super.execute(post);
            // A null response ends the call quietly; otherwise the body is drained, since the
            // upload returns nothing.
            if(response == null) return;
            ConsumeVoidResponse(response);
        } catch (ServiceClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    public void UploadExternalTaskAttachment(int employeeContractID, java.util.UUID externalTaskID, UUID mobileAttachmentId, File attachment, boolean verifyChecksum)
            throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try {

            // Same flow as UploadRegistrationAttachment, but keyed by the external task, whose
            // UUID fills the %2$s slot through toString().
            String urlBase = verifyChecksum ? "UploadExternalTaskAttachmentRequireVerify?employeeContractId=%1$d&externalTaskId=%2$s&mobileAttachmentId=%3$s&verifyChecksum=true" :
                                            "UploadExternalTaskAttachment?employeeContractId=%1$d&externalTaskId=%2$s&mobileAttachmentId=%3$s";

            String url = String.format(urlBase, employeeContractID, externalTaskID, mobileAttachmentId);
            HttpPost post = new HttpPost(new URI(GetServiceString() + url));
            FileEntity fileEntity = new FileEntity(attachment, "application/octet-stream");
            post.setEntity(fileEntity);

            HttpResponse response = super.execute(post);
            if(response == null) return;
            ConsumeVoidResponse(response);
        } catch (ServiceClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw new CommunicationOfflineException(R.string.wcf_offline, e);
        } catch (ServiceAuthorizationException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, e);
        }
    }

    /**
     * Drains whatever is left in the response entity so the body is not left unread; null
     * responses and responses without an entity are ignored.
     */
    private static void ConsumeVoidResponse(HttpResponse response) throws IOException {
        if(response != null && response.getEntity() != null){
            response.getEntity().consumeContent();
        }
    }
}

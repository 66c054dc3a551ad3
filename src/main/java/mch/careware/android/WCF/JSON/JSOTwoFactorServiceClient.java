/*
 * Sends two-factor registration, activation and status requests as JSON POSTs through the base
 * client's execute and returns each reply parsed into a JSONObject. GetServiceString picks the
 * endpoint prefix from the Web API flag, and the same flag decides whether the request body is
 * filled; when it is off, an empty object is sent. Each method maps failures onto the app's
 * exception types: I/O errors become CommunicationOfflineException, while JSON errors and
 * unexpected failures become ServiceCommunicationException with different message resources.
 * Protocol and authorization errors pass through unchanged.
 */
package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;

import mch.careware.android.Classes.TwoFactor.TwoFactorConnectInstallation;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectRequest;
import mch.careware.android.Classes.TwoFactor.TwoFactorPlatform;
import mch.careware.android.R;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.ISmartServiceUser;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSOTwoFactorServiceClient extends ACarewareServiceClient {

	/**
	 * Path suffixes appended to the service base: ServiceName for the older service, WebApiName
	 * for the Web API.
	 */
	private static String ServiceName = "TwoFactorService.svc/json/";
	private static String WebApiName = "api/twofactorservice/";
	
	private String GetServiceString() {
		// Strings are joined without a separator, so the base must end in "/"; a base "<base>/"
		// then gives "<base>/api/twofactorservice/", to which each method appends a name such as
		// "registerinstallation".
		return getServiceBase().toString() + (ReferenceUtils.IsWebApi() ? WebApiName : ServiceName);
	}
	
	public JSOTwoFactorServiceClient(ISmartServiceUser callingUser, KeyStore truststore,  URI serviceBase) throws NullPointerException, IOException, Exception {
		// Adds no state of its own; the calling user, trust store and base address go to the base
		// class, whose execute uses them.
		super(callingUser, truststore, serviceBase);
	}
	
	public JSONObject RegisterInstallation(TwoFactorConnectInstallation twoFactorConnectInstallation) throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
		try {
			// new URI throws URISyntaxException for a malformed address, which reaches the final
			// catch and is wrapped with wcf_undefined.
			HttpPost post = new HttpPost(new URI(GetServiceString() + "registerinstallation"));
			JSONObject object = new JSONObject();
			if(ReferenceUtils.IsWebApi()) {
				object.put("InstallationId", twoFactorConnectInstallation.getInstallationId());
				object.put("ConnectRequestCode", twoFactorConnectInstallation.getConnectRequestCode());
				// ConnectRequestCode2 is sent only when it is non-empty, so otherwise the key is
				// absent rather than empty or null.
				if(!StringUtils.IsNullOrEmpty(twoFactorConnectInstallation.getConnectRequestCode2())) {
					object.put("ConnectRequestCode2", twoFactorConnectInstallation.getConnectRequestCode2());
				}
				object.put("FriendlyName", twoFactorConnectInstallation.getFriendlyName());
			}
			post.setEntity(new JSONEntity(object));
			HttpResponse response = super.execute(post);
			return EntityUtilsWrapper.parseJSONObject(response.getEntity());
		} catch(ServiceClientProtocolException e) {
			throw e;
		} catch(IOException e) {
			// The R.string value is a message resource id carried by the new exception.
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch(ServiceAuthorizationException e) {
			throw e;
		} catch(JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
		}
		catch(Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		}
	}
	
	public JSONObject ActivateAdminDevice(TwoFactorConnectRequest twoFactorConnectRequest) throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
		try {
			HttpPost post = new HttpPost(new URI(GetServiceString() + "activateadmindevice"));
			JSONObject object = new JSONObject();
			if(ReferenceUtils.IsWebApi()) {
				object.put("InstallationId", twoFactorConnectRequest.getInstallationId());
				object.put("ConnectRequestCode", twoFactorConnectRequest.getConnectRequestCode());
				if(!StringUtils.IsNullOrEmpty(twoFactorConnectRequest.getConnectRequestCode2())) {
					object.put("ConnectRequestCode2", twoFactorConnectRequest.getConnectRequestCode2());
				}
				object.put("FriendlyName", twoFactorConnectRequest.getFriendlyName());
				// A null platform fails here with an exception that ends in the final catch as
				// wcf_undefined.
				object.put("Platform", twoFactorConnectRequest.getPlatform().getValue());
			}
			post.setEntity(new JSONEntity(object));
			HttpResponse response = super.execute(post);
			return EntityUtilsWrapper.parseJSONObject(response.getEntity());
		} catch(ServiceClientProtocolException e) {
			throw e;
		} catch(IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch(ServiceAuthorizationException e) {
			throw e;
		} catch(JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
		}
		catch(Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		}
	}
	
	public JSONObject ActivateUserDevice(TwoFactorConnectRequest twoFactorConnectRequest) throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
		try {
			HttpPost post = new HttpPost(new URI(GetServiceString() + "activateuserdevice"));
			JSONObject object = new JSONObject();
			if(ReferenceUtils.IsWebApi()) {
				object.put("InstallationId", twoFactorConnectRequest.getInstallationId());
				object.put("ConnectRequestCode", twoFactorConnectRequest.getConnectRequestCode());
				if(!StringUtils.IsNullOrEmpty(twoFactorConnectRequest.getConnectRequestCode2())) {
					object.put("ConnectRequestCode2", twoFactorConnectRequest.getConnectRequestCode2());
				}
				object.put("FriendlyName", twoFactorConnectRequest.getFriendlyName());
				object.put("Platform", twoFactorConnectRequest.getPlatform().getValue());
			}
			post.setEntity(new JSONEntity(object));
			HttpResponse response = super.execute(post);
			return EntityUtilsWrapper.parseJSONObject(response.getEntity());
		} catch(ServiceClientProtocolException e) {
			throw e;
		} catch(IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch(ServiceAuthorizationException e) {
			throw e;
		} catch(JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
		}
		catch(Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		}
	}
	
	public JSONObject GetTwoFactorStatus(String installationId, String friendlyName) throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
		try {
			HttpPost post = new HttpPost(new URI(GetServiceString() + "gettwofactorstatus"));
			JSONObject object = new JSONObject();
			if(ReferenceUtils.IsWebApi()) {
				object.put("InstallationId", installationId);
				object.put("FriendlyName", friendlyName);
				// Always reports the Android platform, while the activate methods take it from the
				// request.
				object.put("Platform", TwoFactorPlatform.Android.getValue());
			}
			post.setEntity(new JSONEntity(object));
			HttpResponse response = super.execute(post);
			return EntityUtilsWrapper.parseJSONObject(response.getEntity());
		} catch(ServiceClientProtocolException e) {
			throw e;
		} catch(IOException e) {
			throw new CommunicationOfflineException(R.string.wcf_offline, e);
		} catch(ServiceAuthorizationException e) {
			throw e;
		} catch(JSONException e) {
			throw new ServiceCommunicationException(R.string.wcf_jsonexception, e);
		} catch(ServiceCommunicationException e) {
			throw e;
		} catch(Exception e) {
			throw new ServiceCommunicationException(R.string.wcf_undefined, e);
		}
	}
}

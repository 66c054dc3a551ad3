/*
 * Wraps a JSON activation service client to list, activate and validate environments, turning raw
 * JSON into result objects. The constructor stores the context, starts a connection monitor and
 * builds the client; if building fails the client stays null. Each service call catches every
 * failure and reports it as null or false, so callers must check return values rather than catch
 * exceptions.
 */
package mch.careware.android.Data;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.EnvironmentResult;
import mch.careware.android.Classes.ReferenceValidityResult;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Global;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.JSON.JSONActivationServiceClient;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationManager {
    private JSONActivationServiceClient onlineClient;
    private Global context;
    private ConnectionMonitor connectionMonitor;
    HttpRequestBase lastRequest;

    public ActivationManager(Global context, KeyStore trustStore, URI uri) {
        setContext(context);
        connectionMonitor = new ConnectionMonitor();
        connectionMonitor.startListening(context);

        // Construction errors are only printed, leaving onlineClient null; SetCompressionType
        // reports that state by returning false.
        try {
            onlineClient = new JSONActivationServiceClient(trustStore, uri);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean SetCompressionType(ACarewareServiceClient.Compression type) {
        if (onlineClient == null) return false;
        onlineClient.SetCompressType(type);
        return true;
    }

    /**
     * Reads straight from onlineClient, so it needs the constructor to have built the client.
     */
    public ACarewareServiceClient.Compression GetCompressionType() {
        return onlineClient.GetCompressType();
    }

    public void setContext(Global context) {
        this.context = context;
    }

    @Override
    public void finalize() throws Throwable {
        onlineClient = null;
        connectionMonitor.stopListening();
        super.finalize();
    }

    /**
     * Does nothing when there is no request or it is already aborted, so calling it twice is
     * harmless.
     */
    public void AbortLastRequest() {
        if (lastRequest != null) {
            if (!lastRequest.isAborted()) lastRequest.abort();
        }
    }

    /**
     * Returns null when the request throws or gives no array; otherwise one EnvironmentResult per
     * element ReadFromJSON can parse, dropping elements for which it returns null.
     */
    public List<EnvironmentResult> RetrieveEnvironments(String email, String userPassword) throws CommunicationOfflineException {
        JSONArray result;
        try {
            result = onlineClient.GetEnvironments(email, userPassword);
        } catch (Throwable e) {
            return null;
        }

        if (result == null) return null;

        List<EnvironmentResult> returnList;
        returnList = new ArrayList<EnvironmentResult>();

        try {
            for (int i = 0; i < result.length(); i++)
            {
                EnvironmentResult environment = EnvironmentResult.ReadFromJSON(result.getJSONObject(i));
                if (environment != null) returnList.add(environment);
            }
        } catch (Throwable e) {
            return returnList;
        }

        return returnList;
    }

    /**
     * True only when the service call returns without throwing; any failure, including being
     * offline, yields false.
     */
    public boolean ActivateEnvironment(long environmentId, String registrationEmail, String userPassword) throws CommunicationOfflineException {
        try {
            onlineClient.ActivateEnvironment(environmentId, registrationEmail, userPassword);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Builds the result from the integer "Valid" field plus, when present and not JSON null, a
     * nested "ForwardEnvironment"; a missing "Valid" or any other error returns null.
     */
    public ReferenceValidityResult ValidateEnvironment(long environmentId) throws CommunicationOfflineException {
        try {
            JSONObject result = onlineClient.ValidateEnvironment(environmentId);
            if (result == null) return null;

            ReferenceValidityResult returnObject = new ReferenceValidityResult();
            returnObject.setValid(result.getInt("Valid"));

            if (!result.isNull("ForwardEnvironment")) returnObject.setForwardResult(EnvironmentResult.ReadFromJSON(result.getJSONObject("ForwardEnvironment")));

            return returnObject;
        } catch (Throwable e) {
            return null;
        }
    }
}

/*
 * Sends distance and travel-time queries for an employee contract, date and team to a remote
 * service as JSON POST bodies, and converts the replies. Each public method picks the endpoint and
 * the casing of its JSON keys from ReferenceUtils.IsWebApi(), posts through the inherited execute,
 * and then parses the response entity. The result is either a list of RecordedExpenseInfo or a
 * single integer. Both methods sort failures the same way: protocol and authorization exceptions
 * pass through unchanged, IOException becomes CommunicationOfflineException, and JSON and all
 * other errors become ServiceCommunicationException with distinct string resources.
 */
package mch.careware.android.WCF.JSON;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.CalculateRecordedExpenseRequest;
import mch.careware.android.Classes.GeoCoordinates;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonDistanceCalculatorClient extends ACarewareServiceClient
{
    /**
     * Path prefixes appended to the service base; method names are concatenated straight after
     * them, so each prefix keeps its trailing slash.
     */
    private static final String ServiceName = "DistanceCalculatorService.svc/json/";
    private static final String ServiceNameWebApi = "api/distancecalculatorservice/";

    /**
     * The service user comes from the global application context rather than a parameter, so it is
     * whatever that context holds when the client is built.
     */
    public JsonDistanceCalculatorClient(KeyStore keyStore, URI serviceBase) throws NullPointerException, IOException, Exception
    {
        super(Global.getGlobalApplicationContext().getWCFUser(), keyStore, serviceBase);
    }

    private String GetServiceString() {
        // The flag is read on each call, so the path follows the current setting; the base string
        // and prefix are joined with no separator added.
        return getServiceBase().toString() + (ReferenceUtils.IsWebApi() ? ServiceNameWebApi : ServiceName);
    }

    public Collection<RecordedExpenseInfo>  CalculateDistance(int employeeContractId, Date date, int teamId, Collection<CalculateRecordedExpenseRequest> query) throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        try
        {
            HttpPost httpPost = new HttpPost(new URI(GetServiceString() + "CalculateExpenseRegistration"));
            final JSONObject param = new JSONObject();
            // The web API expects Pascal-case keys ending in Id, and the WCF endpoint expects
            // camel-case keys ending in ID; the values are identical in both branches.
            if (ReferenceUtils.IsWebApi()) {
                param.put("EmployeeContractId", employeeContractId);
                // The date goes through FormatDateTime here, whereas the request factory uses
                // FormatDateTimeDay for its dates.
                param.put("Date", DateTime.FormatDateTime(date));
                param.put("TeamId", teamId);
                param.put("Collection", JSONUtils.toJSONArray(query));
            } else {
                param.put("employeeContractID", employeeContractId);
                param.put("date", DateTime.FormatDateTime(date));
                param.put("teamID", teamId);
                param.put("collection", JSONUtils.toJSONArray(query));
            }

            httpPost.setEntity(new JSONEntity(param));

            HttpResponse response = super.execute(httpPost);
            return CreateRecordedExpenseInfoList(response);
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
    }

    public int  CalculateTravelTime(int employeeContractId, Date date, int teamId, GeoCoordinates from,GeoCoordinates to) throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException{
        try
        {
            HttpPost httpPost = new HttpPost(new URI(GetServiceString() + "CalculateTravelTime"));
            final JSONObject param = new JSONObject();
            if (ReferenceUtils.IsWebApi()) {
                param.put("EmployeeContractId", employeeContractId);
                param.put("Date", DateTime.FormatDateTime(date));
                param.put("TeamId", teamId);
                // A null from or to throws NullPointerException here, which the final handler
                // reports with wcf_undefined.
                param.put("From", from.WriteToJSON());
                param.put("To", to.WriteToJSON());
            } else {
                param.put("employeeContractID", employeeContractId);
                param.put("date", DateTime.FormatDateTime(date));
                param.put("teamID", teamId);
                param.put("from", from.WriteToJSON());
                param.put("to", to.WriteToJSON());
            }

            httpPost.setEntity(new JSONEntity(param));

            HttpResponse response = super.execute(httpPost);
            // The reply body is read as a single integer, which is returned as is.
            return EntityUtilsWrapper.parseInteger(response.getEntity());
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
    }

    /**
     * Reads the body as a JSON array and builds one RecordedExpenseInfo per element, filled by its
     * own ReadFromJSON, keeping server order. An empty array gives an empty list. A non-object
     * element throws JSONException, which the caller reports as wcf_jsonexception.
     */
    static private Collection<RecordedExpenseInfo> CreateRecordedExpenseInfoList(HttpResponse response) throws ParseException, JSONException, IOException
    {
        final List<RecordedExpenseInfo> result = new ArrayList<>();

        JSONArray json = EntityUtilsWrapper.parseJSONArray(response.getEntity());
        for (int c = 0; c < json.length(); ++c) {
            JSONObject entry = json.getJSONObject(c);
            RecordedExpenseInfo recordedExpenseInfo = new RecordedExpenseInfo();
            recordedExpenseInfo.ReadFromJSON(entry);
            result.add(recordedExpenseInfo);
        }
        return result;
    }
}

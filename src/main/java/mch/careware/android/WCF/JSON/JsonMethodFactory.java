/*
 * Builds the JSON POST requests that the base AMethodFactory asks for: user lookup by employee
 * number, user lookup by claim, user search, and recorded-expense retrieval. Each method fills a
 * JSONObject, wraps it in a JSONEntity on an HttpJSONPost created without a target address, and
 * returns the request unsent. CreateRetrieveUser always uses the same lower-case keys; the other
 * methods choose key names by ReferenceUtils.IsWebApi(). JSON errors are wrapped as
 * ServiceCommunicationException with wcf_jsonexception, and every other exception with
 * wcf_undefined.
 */
package mch.careware.android.WCF.JSON;

import android.graphics.PointF;

import java.util.Date;
import java.util.Map;

import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.AMethodFactory;
import mch.careware.android.WCF.ServiceCommunicationException;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMethodFactory extends AMethodFactory {
    /**
     * Has no web-API branch, so employeeNumber and hashes are sent under the same camel-case keys
     * whatever the flag says.
     */
    @Override
    public HttpRequestBase CreateRetrieveUser(final String employeeNumber, final Map<String, String> hashes) throws ServiceCommunicationException
    {
        try
        {
            final HttpJSONPost request = new HttpJSONPost();
            final JSONObject param = new JSONObject();

            // org.json's put removes the key when the value is null, so a null employeeNumber
            // leaves this key out of the body.
            param.put("employeeNumber", employeeNumber);
            JSONUtils.putMap(param, "hashes", hashes);
            request.setEntity(new JSONEntity(param));

            return request;
        }
        catch(JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
    }

    @Override
    public HttpRequestBase CreateRetrieveUserClaim(String claimIdentifier, Map<String, String> hashes) throws  ServiceCommunicationException {
        try
        {
            final HttpJSONPost request = new HttpJSONPost();
            final JSONObject param = new JSONObject();
            // The web API renames the identifier key to ClaimNameIdentifier and capitalises
            // Hashes.
            if(ReferenceUtils.IsWebApi()) {
                param.put("ClaimNameIdentifier", claimIdentifier);
                JSONUtils.putMap(param, "Hashes", hashes);
            } else {
                param.put("claimIdentifier", claimIdentifier);
                JSONUtils.putMap(param, "hashes", hashes);
            }
            request.setEntity(new JSONEntity(param));

            return request;
        }
        catch(JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
    }

    @Override
    public HttpRequestBase CreateSearchUser(int employeeContractId, Date requestDate, String search, String tag, PointF coordinates, int rowStart, int rowLength, int searchType) throws ServiceCommunicationException
    {
        try
        {
            final HttpJSONPost request = new HttpJSONPost();
            final JSONObject param = new JSONObject();
            if(ReferenceUtils.IsWebApi()) {
                param.put("EmployeeContractId", employeeContractId);
                // The date goes through FormatDateTimeDay, as in CreateRetrieveRecordedExpenses;
                // the key is Date here but requestDate in the WCF branch.
                param.put("Date", DateTime.FormatDateTimeDay(requestDate));
                param.put("RowStart", rowStart);
                param.put("RowLength", rowLength);
                param.put("SearchType", searchType);
                // Search and tag go through JSONUtils.putString rather than put, unlike the
                // numeric fields.
                JSONUtils.putString(param, "Search", search);
                JSONUtils.putString(param, "Tag", tag);
                // Location is left out when no coordinates are given; otherwise each axis is
                // written as a string, so x 1.5 and y 2 give {"x":"1.5","y":"2.0"}.
                if (coordinates != null) {
                    JSONObject location = new JSONObject();
                    location.put("x", Float.toString(coordinates.x));
                    location.put("y", Float.toString(coordinates.y));
                    param.put("Location", location);
                }
            } else {
                param.put("employeeContractID", employeeContractId);
                param.put("requestDate", DateTime.FormatDateTimeDay(requestDate));
                param.put("rowStart", rowStart);
                param.put("rowLength", rowLength);
                param.put("searchType", searchType);
                JSONUtils.putString(param, "search", search);
                JSONUtils.putString(param, "tag", tag);
                // The WCF branch hands the point, null or not, to JSONUtils.putPointF under
                // coordinates instead of building an object here.
                JSONUtils.putPointF(param, "coordinates", coordinates);
            }

            request.setEntity(new JSONEntity(param));

            return request;
        }
        catch(JSONException ex)
        {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        }
        catch (Exception ex) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
    }

    @Override
    public HttpRequestBase CreateRetrieveRecordedExpenses(final int employeeContractId, final Date requestDate, final String clientHash) throws ServiceCommunicationException {

        try {

            final HttpJSONPost request = new HttpJSONPost();
            final JSONObject param = new JSONObject();
            if(ReferenceUtils.IsWebApi()) {
                param.put("EmployeeContractId", employeeContractId);
                param.put("Date", DateTime.FormatDateTimeDay(requestDate));
                // As with put elsewhere, a null clientHash removes the key, so Hash or hash is
                // then absent from the body entirely.
                param.put("Hash", clientHash);
            } else {
                param.put("employeeContractID", employeeContractId);
                param.put("requestDate", DateTime.FormatDateTimeDay(requestDate));
                param.put("hash", clientHash);
            }

            request.setEntity(new JSONEntity(param));

            return request;
        } catch (JSONException ex) {
            throw new ServiceCommunicationException(R.string.wcf_jsonexception, ex);
        } catch (Exception ex) {
            throw new ServiceCommunicationException(R.string.wcf_undefined, ex);
        }
    }
}

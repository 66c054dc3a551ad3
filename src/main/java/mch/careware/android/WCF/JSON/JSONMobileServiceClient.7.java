package mch.careware.android.WCF.JSON;

import java.io.IOException;
import mch.careware.android.R;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the mobile service's scheduling calls. Every method posts one JSON object, reads back
 * a JSON array and maps failures onto the service exception types, so callers only ever see those
 * four exceptions.
 */
public final class JSONMobileServiceClient extends ACarewareServiceClient {
  public JSONArray RetrieveToaEmployees(int employeeContractID, String date, int teamID, Boolean useRoster)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      // The operation name is appended directly, so the service string must already end with the
      // path separator.
      post = new HttpJSONPost(this.GetServiceString() + "RetrieveToaEmployees");
      
      JSONObject jObj = new JSONObject();
      // The two backends expect different key spellings (EmployeeContractId vs
      // employeeContractID), so any new field must be added to both branches.
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("EmployeeContractId", employeeContractID);
        // org.json drops a key whose value is null, so a null date sends a request without this
        // field.
        jObj.put("Date", date);
        jObj.put("TeamId", teamID);
        // useRoster is unboxed here, so a null Boolean throws NullPointerException, which reaches
        // the final catch and surfaces as wcf_undefined. Web API gets the text "true"/"false"; the
        // other service gets 1/0.
        jObj.put("UseRoster", useRoster ? "true" : "false");
      }
      else {
        jObj.put("employeeContractID", employeeContractID);
        jObj.put("date", date);
        jObj.put("teamID", teamID);
        jObj.put("useRoster", useRoster ? 1 : 0);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      JSONArray ret = EntityUtilsWrapper.parseJSONArray(entity);
      
      return ret;
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      // Any I/O failure is reported to the user as being offline.
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      // post stays null if building the request throws. Abort runs on success too; by then the
      // array has been fully parsed, because the return value is evaluated before finally runs.
      if (post != null)
        post.abort();
    }
  }
  
  public JSONArray RetrieveClientAgenda(int clientID, String date)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      post = new HttpJSONPost(this.GetServiceString() + "RetrieveClientAgenda");
      
      JSONObject jObj = new JSONObject();
      
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("ClientId", clientID);
        jObj.put("Date", date);        
      }
      else {
        jObj.put("clientID", clientID);
        jObj.put("date", date);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      JSONArray ret = EntityUtilsWrapper.parseJSONArray(entity);
      
      return ret;
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      if (post != null)
        post.abort();
    }
  }
  
  public JSONArray RetrieveEmployeeRosters(int employeeContractID, String from, String to)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      // The remote operation is named RetrieveEmployeeSchedules although this method is
      // RetrieveEmployeeRosters; the method name alone does not match the endpoint.
      post = new HttpJSONPost(this.GetServiceString() + "RetrieveEmployeeSchedules");
      
      JSONObject jObj = new JSONObject();
      
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("EmployeeContractId", employeeContractID);
        jObj.put("From", from);
        jObj.put("To", to);
      }
      else {
        jObj.put("employeeContractID", employeeContractID);
        jObj.put("from", from);
        jObj.put("to", to);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      JSONArray ret = EntityUtilsWrapper.parseJSONArray(entity);
      
      return ret;
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      if (post != null)
        post.abort();
    }
  }
  
  public JSONArray RetrieveEmployeePeriodRosters(int employeeContractID, String from, String to)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      // The remote operation is RetrieveEmployeePeriodSchedules. The payload is the same as in
      // RetrieveEmployeeRosters.
      post = new HttpJSONPost(this.GetServiceString() + "RetrieveEmployeePeriodSchedules");
      
      JSONObject jObj = new JSONObject();
      
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("EmployeeContractId", employeeContractID);
        jObj.put("From", from);
        jObj.put("To", to);
      }
      else {
        jObj.put("employeeContractID", employeeContractID);
        jObj.put("from", from);
        jObj.put("to", to);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      JSONArray ret = EntityUtilsWrapper.parseJSONArray(entity);
      
      return ret;
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      if (post != null)
        post.abort();
    }
  }
  
  public JSONArray RetrievePlanAppointmentEmployees(int employeeContractID, String date, int teamID, Boolean useRoster)
    throws CommunicationOfflineException, ServiceClientProtocolException, ServiceAuthorizationException,
           ServiceCommunicationException
  {
    HttpPost post = null;
    
    try  {
      post = new HttpJSONPost(this.GetServiceString() + "RetrievePlanAppointmentEmployees");
      
      JSONObject jObj = new JSONObject();
      if (ReferenceUtils.IsWebApi()) {
        jObj.put("EmployeeContractId", employeeContractID);
        jObj.put("Date", date);
        jObj.put("TeamId", teamID);
        // Same boolean encoding and null unboxing rule as RetrieveToaEmployees.
        jObj.put("UseRoster", useRoster ? "true" : "false");
      }
      else {
        jObj.put("employeeContractID", employeeContractID);
        jObj.put("date", date);
        jObj.put("teamID", teamID);
        jObj.put("useRoster", useRoster ? 1 : 0);
      }
      
      post.setEntity(new JSONEntity(jObj));
      
      HttpResponse response = super.execute(post);
      
      HttpEntity entity = response.getEntity();
      
      JSONArray ret = EntityUtilsWrapper.parseJSONArray(entity);
      
      return ret;
    }
    catch (ServiceClientProtocolException spe) {
      throw spe;
    }
    catch (IOException ioe) {
      throw new CommunicationOfflineException(R.string.wcf_offline, ioe);
    }
    catch (ServiceAuthorizationException sae) {
      throw sae;
    }
    catch (JSONException je) {
      throw new ServiceCommunicationException(R.string.wcf_jsonexception, je);
    }
    catch (Exception e) {
      throw new ServiceCommunicationException(R.string.wcf_undefined, e);
    }
    finally {
      if (post != null)
        post.abort();
    }
  }
}

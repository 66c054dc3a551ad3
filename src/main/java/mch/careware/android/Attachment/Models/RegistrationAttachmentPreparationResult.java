/*
 * Holds the server's answer to preparing an attachment upload for a registration: an error code, a
 * result id and the contract, registration and attachment ids it refers to. It is only filled from
 * JSON through ReadFromJSON, and HasError reports the outcome from the error code.
 */
package mch.careware.android.Attachment.Models;

import java.util.UUID;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationAttachmentPreparationResult implements IJSONTransformer<RegistrationAttachmentPreparationResult> {
    private int errorCode;

    private UUID result;

    private int employeeContractId;

    private long mobileRegistrationId;
    private UUID mobileAttachmentId;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public UUID getResult() {
        return result;
    }

    public void setResult(UUID result) {
        this.result = result;
    }

    public int getEmployeeContractId() {
        return employeeContractId;
    }

    public void setEmployeeContractId(int employeeContractId) {
        this.employeeContractId = employeeContractId;
    }

    public long getMobileRegistrationId() {
        return mobileRegistrationId;
    }

    public void setMobileRegistrationId(long mobileRegistrationId) {
        this.mobileRegistrationId = mobileRegistrationId;
    }

    public UUID getMobileAttachmentId() {
        return mobileAttachmentId;
    }

    public void setMobileAttachmentId(UUID mobileAttachmentId) {
        this.mobileAttachmentId = mobileAttachmentId;
    }

    /**
     * Any nonzero code counts as an error, so both -1 and 3 return true.
     */
    public boolean HasError()
    {
        return errorCode != 0;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean indexed) throws JSONException {
        return null;
    }

    @Override
    public RegistrationAttachmentPreparationResult ReadFromJSON(JSONObject item) throws JSONException {
        return ReadFromJSON(item, false);
    }

    @Override
    public RegistrationAttachmentPreparationResult ReadFromJSON(JSONObject item, boolean indexed) throws JSONException {
        // A null or empty object returns this untouched, with errorCode still 0, so HasError then
        // reports no error.
        if (JSONUtils.isNullOrEmpty(item))
            return this;

        // A missing ErrorCode defaults to 0, which HasError treats as success; EmployeeContractId
        // likewise defaults to 0.
        this.setErrorCode(item.optInt("ErrorCode", 0));

        this.setEmployeeContractId(item.optInt("EmployeeContractId", 0));
        // Both ids are required: a missing key throws JSONException and malformed text makes
        // UUID.fromString throw IllegalArgumentException, after the fields read earlier have
        // already been set.
        this.setMobileAttachmentId(UUID.fromString(item.getString("MobileAttachmentId")));
        this.setResult(UUID.fromString(item.getString("Result")));
        // A missing MobileRegistrationId reads as 0.
        this.setMobileRegistrationId(item.optLong("MobileRegistrationId"));

        return this;
    }
}

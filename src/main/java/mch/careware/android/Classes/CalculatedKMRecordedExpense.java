/*
 * Holds start and end addresses plus the created expense registration, and maps them to and from
 * JSON under the keys AddressStart, AddressEnd and CreatedExpenseRegistration. Reading fills this
 * instance in place and returns it, and writing makes a new JSONObject per call.
 */
package mch.careware.android.Classes;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CalculatedKMRecordedExpense implements IJSONTransformer<CalculatedKMRecordedExpense> {

    private Address addressStart;
    private Address addressEnd;
    private ExpenseRecorded createdExpenseRegistration;

    public Address GetAddressStart() { return addressStart; }

    public void SetAddressStart(Address addressStart) { this.addressStart = addressStart; }

    public Address GetAddressEnd() { return addressEnd; }

    public void SetAddressEnd(Address addressEnd) { this.addressEnd = addressEnd; }

    public ExpenseRecorded GetCreatedExpenseRegistration() { return createdExpenseRegistration; }

    public void SetCreatedExpenseRegistration(ExpenseRecorded createdExpenseRegistration) { this.createdExpenseRegistration = createdExpenseRegistration; }

    public CalculatedKMRecordedExpense() {

    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean compress) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("AddressStart", this.addressStart != null ? this.addressStart.WriteToJSON() : JSONObject.NULL);
        json.put("AddressEnd", this.addressEnd != null ? this.addressEnd.WriteToJSON() : JSONObject.NULL);
        // Only the addresses fall back to JSONObject.NULL; the registration is serialised directly
        // through its WriteToJSON.
        json.put("CreatedExpenseRegistration", this.createdExpenseRegistration.WriteToJSON());
        return json;
    }

    @Override
    public CalculatedKMRecordedExpense ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public CalculatedKMRecordedExpense ReadFromJSON(JSONObject json, boolean compress) throws JSONException {

        // Null or empty input leaves every field as it was and returns this.
        if (JSONUtils.isNullOrEmpty(json)) {
            return this;
        }

        // Each address is replaced only when JSONUtils reports its key as neither null nor empty,
        // so an address that was already set stays in place otherwise.
        if (!JSONUtils.isNullOrEmpty(json, "AddressStart")) {
            this.addressStart = new Address().ReadFromJSON(json.getJSONObject("AddressStart"));
        }

        if (!JSONUtils.isNullOrEmpty(json, "AddressEnd")) {
            this.addressEnd = new Address().ReadFromJSON(json.getJSONObject("AddressEnd"));
        }

        // The registration is required: getJSONObject throws JSONException if the key is missing
        // or holds something other than an object.
        this.createdExpenseRegistration = new ExpenseRecorded().ReadFromJSON(json.getJSONObject("CreatedExpenseRegistration"));

        return this;
    }
}

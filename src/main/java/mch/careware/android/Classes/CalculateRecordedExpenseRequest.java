/*
 * Carries a start address, an end address and a recorded expense, and converts them to and from a
 * JSON object with the keys AddressStart, AddressEnd and Value. Reading fills the existing
 * instance and returns it, so a read can be chained off a fresh object; writing builds a new
 * JSONObject on each call.
 */
package mch.careware.android.Classes;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CalculateRecordedExpenseRequest implements IJSONTransformer<CalculateRecordedExpenseRequest> {

    private Address addressStart;
    private Address addressEnd;
    private ExpenseRecorded value;

    public CalculateRecordedExpenseRequest() {

    }

    /**
     * Builds a copy through the Address and ExpenseRecorded copy constructors; a null argument, or
     * any null field in it, leaves the matching field null.
     */
    public CalculateRecordedExpenseRequest(CalculateRecordedExpenseRequest other) {
        if (other != null) {
            if (other.addressStart != null) {
                this.addressStart = new Address(other.addressStart);
            }
            if (other.addressEnd != null) {
                this.addressEnd = new Address(other.addressEnd);
            }
            if (other.value != null) {
                this.value = new ExpenseRecorded(other.value);
            }
        }
    }

    public Address GetAddressStart() {
        return addressStart;
    }

    public void SetAddressStart(Address addressStart) {
        this.addressStart = addressStart;
    }

    public Address GetAddressEnd() {
        return addressEnd;
    }

    public void SetAddressEnd(Address addressEnd) {
        this.addressEnd = addressEnd;
    }

    public ExpenseRecorded GetValue() {
        return value;
    }

    public void SetValue(ExpenseRecorded value) {
        this.value = value;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean compress) throws JSONException {
        JSONObject json = new JSONObject();
        // A missing address is written as JSONObject.NULL so that its key is still present, while
        // Value has no such fallback and always goes through its own WriteToJSON.
        json.put("AddressStart", this.addressStart != null ? this.addressStart.WriteToJSON() : JSONObject.NULL);
        json.put("AddressEnd", this.addressEnd != null ? this.addressEnd.WriteToJSON() : JSONObject.NULL);
        json.put("Value", this.value.WriteToJSON());
        return json;
    }

    @Override
    public CalculateRecordedExpenseRequest ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public CalculateRecordedExpenseRequest ReadFromJSON(JSONObject json, boolean compress) throws JSONException {

        // A null or empty object returns this unchanged and keeps any fields that were set
        // earlier.
        if (JSONUtils.isNullOrEmpty(json)) {
            return this;
        }

        if (!JSONUtils.isNullOrEmpty(json, "AddressStart")) {
            this.addressStart = new Address().ReadFromJSON(json.getJSONObject("AddressStart"));
        }

        if (!JSONUtils.isNullOrEmpty(json, "AddressEnd")) {
            this.addressEnd = new Address().ReadFromJSON(json.getJSONObject("AddressEnd"));
        }

        // Unlike the addresses, Value is read without a presence check, and getJSONObject throws
        // JSONException when the key is absent or does not hold an object.
        this.value = new ExpenseRecorded().ReadFromJSON(json.getJSONObject("Value"));

        return this;
    }
}

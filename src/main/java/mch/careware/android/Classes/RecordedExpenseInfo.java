/*
 * Groups a recorded expense value with optional start and end addresses and an optional parent of
 * the same type, forming a chain that is copied and serialized recursively. The copy constructor
 * deep-copies each non-null member. WriteToJSON nests each member's own JSON, and ReadFromJSON
 * rebuilds each member on a fresh instance. Missing addresses and a missing parent become
 * JSONObject.NULL on output and are skipped on input.
 */
package mch.careware.android.Classes;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordedExpenseInfo implements IJSONTransformer<RecordedExpenseInfo> {
	private RecordedExpenseAddress addressEnd;
	private RecordedExpenseAddress addressStart;
	private ExpenseRecorded value;
	private RecordedExpenseInfo parent;
	
	public RecordedExpenseInfo(){}
	
	/**
	 * Copies the whole parent chain, because each level calls this constructor on its own parent.
	 * A chain of three infos therefore yields three new objects, and null members stay null.
	 */
	public RecordedExpenseInfo(RecordedExpenseInfo recordedExpenseInfo) 
	{
		if(recordedExpenseInfo != null)
		{
			addressEnd = recordedExpenseInfo.addressEnd != null ? new RecordedExpenseAddress(recordedExpenseInfo.addressEnd) : null;
			addressStart = recordedExpenseInfo.addressStart != null ? new RecordedExpenseAddress(recordedExpenseInfo.addressStart) : null;
			value = recordedExpenseInfo.value != null ? new ExpenseRecorded(recordedExpenseInfo.value) : null;
			parent = recordedExpenseInfo.parent != null ? new RecordedExpenseInfo(recordedExpenseInfo.parent) : null;
		}
	}
	

	public RecordedExpenseInfo GetParent()
	{
		return parent;
	}
	
	public void SetParent(RecordedExpenseInfo parent)
	{
		this.parent = parent;
	}
	

	
	public RecordedExpenseAddress GetRecordedExpenseAddressStart() {
		return addressStart;
	}

	public void SetRecordedExpenseAddressStart(
			RecordedExpenseAddress addressStart) {
		this.addressStart = addressStart;
	}

	public RecordedExpenseAddress GetRecordedExpenseAddressEnd() {
		return addressEnd;
	}

	public void SetRecordedExpenseAddressEnd(RecordedExpenseAddress addressEnd) {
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

	/**
	 * forUpdate is ignored, and nested members are written with their default form. Value has no
	 * null branch, unlike the other three keys, so it must be set before writing.
	 */
	@Override
	public JSONObject WriteToJSON(boolean forUpdate) throws JSONException {
		JSONObject result = new JSONObject();
		
		result.put("AddressStart", addressStart != null ? addressStart.WriteToJSON() : JSONObject.NULL);
		result.put("AddressEnd", addressEnd != null ? addressEnd.WriteToJSON() : JSONObject.NULL);
		result.put("Parent", parent != null ? parent.WriteToJSON() : JSONObject.NULL);
		result.put("Value", value.WriteToJSON());	
		
		return result;
	}

	@Override
	public RecordedExpenseInfo ReadFromJSON(JSONObject jsonObject)
			throws JSONException {
		
		return ReadFromJSON(jsonObject, false);
	}

	/**
	 * Value is mandatory, because getJSONObject throws JSONException when it is missing. Start,
	 * end and parent are read only when JSONUtils reports them present and non-empty; otherwise
	 * those fields keep their current values. Parent is read recursively through this same method.
	 */
	@Override
	public RecordedExpenseInfo ReadFromJSON(JSONObject jsonObject,
			boolean forUpdate) throws JSONException {
		if(JSONUtils.isNullOrEmpty(jsonObject))
		{
			return this;
		}
		
		
		if(!JSONUtils.isNullOrEmpty(jsonObject, "AddressStart"))
		{
			addressStart = (new RecordedExpenseAddress()).ReadFromJSON(jsonObject.getJSONObject("AddressStart"));
		}
		
		if(!JSONUtils.isNullOrEmpty(jsonObject, "AddressEnd"))
		{
			addressEnd = (new RecordedExpenseAddress()).ReadFromJSON(jsonObject.getJSONObject("AddressEnd"));
		}
		
		if(!JSONUtils.isNullOrEmpty(jsonObject, "Parent"))
		{
			parent = (new RecordedExpenseInfo()).ReadFromJSON(jsonObject.getJSONObject("Parent"));
		}
		
		value = (new ExpenseRecorded()).ReadFromJSON(jsonObject.getJSONObject("Value"));
		
		return this;
	}

}

/*
 * Parses a service response with a Data payload, a DataHasChanged flag and a HashCodes list into
 * the inherited HashResponse state. Data may be an object or an array. Objects go to the base
 * class's data, and arrays go to a local field that isDataArray reports on. Only reading is
 * supported, and both write methods throw. ReadFromJSON validates first, so a response missing a
 * required field fails before any state is changed.
 */
package mch.careware.android.WCF.JSON;

import java.util.HashMap;

import mch.careware.android.WCF.HashResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashJSONResponse
	extends HashResponse<JSONObject>
	implements IJSONTransformer<HashJSONResponse>
{
	private JSONArray arrayData;
	
	public HashJSONResponse() { }

	public HashJSONResponse(JSONObject jObj) throws JSONException
	{
		ReadFromJSON(jObj);
	}

	public boolean isDataArray()
	{
		return arrayData != null;
	}

	@Override
	public JSONObject WriteToJSON() { throw new UnsupportedOperationException(); }

	@Override
	public JSONObject WriteToJSON(boolean acceptsIJSONTransformers) { throw new UnsupportedOperationException(); }

	@Override
	public HashJSONResponse ReadFromJSON(JSONObject jObj) throws JSONException 
	{
		return ReadFromJSON(jObj, false);
	}

	@Override
	public HashJSONResponse ReadFromJSON(JSONObject jObj, boolean acceptsIJSONTransformers) throws JSONException
	{
		ThrowIfInvalid(jObj);

		if(!jObj.isNull("Data"))
		{
			// optJSONObject returns null when Data is an array, which is the cue to retry it as an
			// array.
			setData(jObj.optJSONObject("Data"));

			if(getData() == null)
				setDataArray(jObj.optJSONArray("Data"));
		}

		// metadata.
		setHasChanged(jObj.getBoolean("DataHasChanged"));
		readHashCodes(jObj);

		return this;
	}

	public JSONArray getDataArray()
	{
		return arrayData;
	}

	private void setDataArray(JSONArray dataArray)
	{
		arrayData = dataArray;
	}

	private void readHashCodes(JSONObject jObj) throws JSONException
	{
		JSONArray jsonHashCodes = jObj.getJSONArray("HashCodes");
		HashMap<String, Boolean> dict = new HashMap<String, Boolean>();

		for(int i = 0; i < jsonHashCodes.length(); i++)
			dict.put(jsonHashCodes.getJSONObject(i).getString("Key"), jsonHashCodes.getJSONObject(i).optBoolean("Value", true));

		super.setHashResult(dict);
	}

	private static void ThrowIfInvalid(JSONObject jObj) throws JSONException
	{
		if(JSONUtils.isNullOrEmpty(jObj))
			throw new JSONException("The received JSON is null or Empty");
		else if(jObj.isNull("DataHasChanged"))
			throw new JSONException("The received JSON does not contain the field DataHasChanged");
		else if(!jObj.has("Data"))
			throw new JSONException("The received JSON does not contain the field Data");
		else if(JSONUtils.isNullOrEmpty(jObj, "HashCodes"))
			throw new JSONException("The received JSON does not contain the field array HashCodes, null or Emtpy");
	}
}

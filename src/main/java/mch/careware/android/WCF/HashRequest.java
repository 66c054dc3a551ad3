/*
 * Collects named hash strings for a request and turns them into JSON as a list of Key/Value pairs
 * under "HashCodes". Values are either stored as given with addHash or computed by addToHash,
 * which picks a Base64Hasher overload from the value's runtime type. Only writing is supported:
 * both ReadFromJSON overloads throw.
 */
package mch.careware.android.WCF;

import java.util.HashMap;
import java.util.Map;

import mch.careware.android.Utils.Base64Hasher;
import mch.careware.android.Utils.ICSVStringer;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.IJSONTransformer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HashRequest implements IJSONTransformer<HashRequest> {	
	private Map<String, String> hashCodes = new HashMap<String, String>();

	public HashRequest(){
		super();
	}
	public HashRequest(Map<String, String> hashKeys)
	{
		super();
		if (hashKeys != null)
		{
			// The caller's map itself is kept, not a copy, so later changes through either
			// reference are shared; a null argument keeps the empty default map.
			hashCodes = hashKeys;
		}
	}
	
	public Map<String, String> getHashCodes()
	{
		return hashCodes;
	}	
	
	@SuppressWarnings("rawtypes")
	public <T> void addToHash(String key, T value)
	{
		String hashCode;
		// Iterable is tested before ICSVStringer, so a value that implements both is hashed as a
		// collection; any other value, including null, goes to the general overload.
		if (value instanceof Iterable)
		{
			hashCode = Base64Hasher.CreateMD5Base64HashFromIEnumerable((Iterable) value);
		}
		else if (value instanceof ICSVStringer)
		{
			hashCode = Base64Hasher.CreateMD5Base64Hash((ICSVStringer)value);
		}
		else
		{
			hashCode = Base64Hasher.CreateMD5Base64Hash(value);
		}
		
		hashCodes.put(key, hashCode);
	}
	
	public void addHash(String key, String hash)
	{
		hashCodes.put(key, hash);
	}
	
	public void setHashCodes(Map<String, String> hashCodes) {
		this.hashCodes = hashCodes != null ? hashCodes : new HashMap<String, String>();
	}
	
	public boolean containsItem(String key)
	{
		// True only when the key maps to a value that is not null or whitespace, so a key stored
		// with a blank hash counts as absent.
		if(hashCodes != null && hashCodes.containsKey(key) && !StringUtils.IsNullOrWhiteSpace(hashCodes.get(key)))
			return true;
		return false;
	}
	
	public int size()
	{
		return hashCodes == null ? 0 : hashCodes.size();
	}
	
	public static boolean isNullOrEmpty(HashRequest hashRequest)
	{
		return hashRequest == null || hashRequest.getHashCodes() == null || hashRequest.getHashCodes().isEmpty() ;
	}
	
	@Override
	public JSONObject WriteToJSON() {
		return WriteToJSON(false);
	}

	@Override
	public JSONObject WriteToJSON(boolean slim) {
		JSONObject result = new JSONObject();
		JSONObject data = null;
		try
		{
			JSONArray hashCodesResults = new JSONArray();
			for(Map.Entry<String, String> requestHashCode: hashCodes.entrySet())
			{
				data = new JSONObject();
				String value = requestHashCode.getValue(); 
				data.put("Key",requestHashCode.getKey());
				// A null hash is written as JSON null rather than skipped, so each map entry
				// yields exactly one array element.
				data.put("Value",value == null ? JSONObject.NULL : value);
				hashCodesResults.put(data);				
			}
			result.put("HashCodes",hashCodesResults);
		}
		catch (JSONException jex) {	jex.printStackTrace(); result = null; }
		return result;	
	}

	@Override
	public HashRequest ReadFromJSON(JSONObject jsonObject) {
		throw new UnsupportedOperationException();
	}

	@Override
	public HashRequest ReadFromJSON(JSONObject jsonObject, boolean slim)
			throws JSONException {
		throw new UnsupportedOperationException();
	}
    
}

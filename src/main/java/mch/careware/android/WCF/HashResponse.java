/*
 * Holds, for each key sent in a HashRequest, whether the server reported it as changed, plus typed
 * response data and a separate overall changed flag. The request constructor seeds every request
 * key with false, and subclasses install the real results through setHashResult.
 */
package mch.careware.android.WCF;

import java.util.HashMap;

public abstract class HashResponse<T>{

	private HashMap<String, Boolean> hashCodes = null;
	private T responseData = null;
	private boolean hasChanged = false;
	
	public HashResponse(){
		super();
		hashCodes = new HashMap<String, Boolean>();
	}
	
	public HashResponse(HashRequest hashRequest)
	{
		if (hashRequest != null && hashRequest.getHashCodes() != null)
		{
			hashCodes = new HashMap<String, Boolean>();
			for (String key : hashRequest.getHashCodes().keySet()) {
				hashCodes.put(key, false);
			}
		}
		else
		{
			hashCodes = new HashMap<String, Boolean>();
		}	
	}

	public boolean containsKey(String key) {
		return hashCodes != null && hashCodes.containsKey(key);
	}

	/**
	 * A key that is absent, or a null map, reads as unchanged (false).
	 */
	public boolean get(String key) {
		if (containsKey(key)) return hashCodes.get(key);
		else return false;
	}
	
	public T getData() {
		return responseData;
	}

	public void setData(T responseData) {
		this.responseData = responseData;
	}

	/**
	 * This flag is set on its own and is not derived from the per-key flags.
	 */
	public boolean hasChanged() {
		return hasChanged;
	}

	public void setHasChanged(boolean hasChanged) {
		this.hasChanged = hasChanged;
	}
	
	/**
	 * Counts keys whose flag is true; for example {a:true, b:false, c:true} gives 2.
	 */
	public int changedCount() {
		int result = 0;
		if (hashCodes != null) {
			for (boolean changed : hashCodes.values()) {
				result += changed ? 1 : 0;
			}
		}
		
		return result;
	}
	
	public HashMap<String, Boolean> getHashResult()
	{
		return hashCodes;
	}
	
    protected void setHashResult(HashMap<String, Boolean> hashCodes)
    {
    	this.hashCodes = hashCodes;
    }
	
	public boolean ContainsItem(String key)
	{
		return hashCodes != null && hashCodes.containsKey(key);
	}
}

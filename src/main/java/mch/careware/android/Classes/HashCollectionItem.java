/*
 * Pairs a hash string with a collection of items. Its static helpers pull the "Hash" string and
 * the "Items" array out of a JSON envelope, returning null for a null or empty envelope.
 */
package mch.careware.android.Classes;

import java.util.Collection;

import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HashCollectionItem<T> {
    
	private String hash;
	private Collection<T> collection;

	/**
	 * Returns null when "Hash" is absent. A JSONException from getString is turned into
	 * IndexOutOfBoundsException.
	 */
	public static String GetHash(JSONObject value) throws IndexOutOfBoundsException {
		if(JSONUtils.isNullOrEmpty(value))
			return null;
		
		try {
			return value.has("Hash")?value.getString("Hash"):null;
		} catch (JSONException e) {
			throw new IndexOutOfBoundsException();
		}
	}
		
	/**
	 * A missing "Items" key throws IndexOutOfBoundsException. A present value that is not an array
	 * yields null through optJSONArray.
	 */
	public static JSONArray GetItems(JSONObject value) throws IndexOutOfBoundsException {
		if(JSONUtils.isNullOrEmpty(value))
			return null;

		if(!value.has("Items"))
			throw new IndexOutOfBoundsException();
	
		return value.optJSONArray("Items");
	}
	
	public HashCollectionItem() { this(null, null); }
	public HashCollectionItem(String hash) { this(hash, null); }
	public HashCollectionItem(Collection<T> collection) { this(null, collection); }
	public HashCollectionItem(String hash, Collection<T> collection) {
		this.hash = hash;
		this.collection = collection;
	}

	public Collection<T> GetCollection() {
		return collection;
	}
	
	public String GetHash() {
		return hash;
	}

}

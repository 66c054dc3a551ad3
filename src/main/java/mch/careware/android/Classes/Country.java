/*
 * A country record with an id, mnemonic and name. It can be copied, ordered, and converted to and
 * from JSON using the keys ID, Mnemonic and Name.
 */
package mch.careware.android.Classes;

import java.io.Serializable;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Country implements Comparable<Country>,IJSONTransformer<Country>, Serializable  {
	private static final long serialVersionUID = 4102751726509435182L;
	private int id;
	private String mnemonic;
	private String name;

	public Country() {
	}

	/**
	 * A null source leaves all three fields at their defaults.
	 */
	public Country(Country source) {
		if(source != null) {
			this.id = source.id;
			this.mnemonic = source.mnemonic;
			this.name = source.name;
		}
	}
	
	public int GetID(){
		return id;
	}
	
	public void SetID(int id){
		this.id = id;
	}
	
	public String GetMnemonic(){
		return mnemonic;
	}
	
	public void SetMnemonic(String mnemonic){
		this.mnemonic = mnemonic;
	}
	
	public String GetName(){
		return name;
	}
	
	public void SetName(String name){
		this.name = name;
	}

	@Override
	public int compareTo(Country other) {
		if(other == null) return 1;
		
		// The id decides first; the mnemonic is compared only when the ids are equal.
		int retval = Integer.valueOf(this.id).compareTo(other.id);
		if(retval==0){
			// A null mnemonic counts as 0 and a non-null one as 1. So this null and other "DE"
			// gives 0 - 1 = -1, placing null first, and two nulls give 0.
			if(this.mnemonic == null || other.mnemonic == null)
				retval = (this.mnemonic == null ? 0 : 1) - (other.mnemonic == null ? 0 : 1);
			else
				retval = this.mnemonic.compareTo(other.mnemonic);
		}
		return retval;
	}

	@Override
	public JSONObject WriteToJSON() throws JSONException {
		return WriteToJSON(false);
	}

	@Override
	public JSONObject WriteToJSON(boolean isPublicFunction) throws JSONException {
		JSONObject retval = new JSONObject();
        
        retval.put("ID",this.id);
        retval.put("Mnemonic",this.mnemonic);
        retval.put("Name",this.name);
        
        return retval;
	}

	@Override
	public Country ReadFromJSON(JSONObject json) throws JSONException {
		return ReadFromJSON(json, false);
	}

	@Override
	public Country ReadFromJSON(JSONObject json, boolean isPublicFunction) throws JSONException {
		// Fields are read only when the JSON is neither null nor empty, and a missing key throws
		// JSONException. This object is filled in and returned.
		if(!JSONUtils.isNullOrEmpty(json)){
			this.id = json.getInt("ID");
			this.mnemonic = json.getString("Mnemonic");
			this.name = json.getString("Name");
		}		
		return this;
	}
}

/*
 * A code/value pair that can be compared, hashed, printed as CSV and moved to and from JSON under
 * the keys Code and Value. Ordering uses the code first and the value second. equals and hashCode
 * use the same two fields with null-aware handling, so configs that are equal also hash alike.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Config implements Comparable<Config>,IJSONTransformer<Config>
{
    private String code;
    private String value;

    public Config()
	{
	}

	public Config(String code, String value)
	{
		this.code = code;
		this.value = value;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return CSVStringBuilder.CreateCSVString(new Object[]{this.code, this.value});
	}

	@Override
	public int compareTo(Config other)
	{
        // A null other sorts before this one.
        if (other == null) return 1;

        // The value only breaks ties, and it compares as a string: for ("A","2") and ("A","10"),
        // "10" sorts first because '1' comes before '2'.
        int retval = this.getCode().compareTo(other.getCode());
        if (retval == 0)
        {
            retval = this.getValue().compareTo(other.getValue());
        }

        return retval;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
        int result = 1;
        // Each field is folded in with the usual multiplier of 31, and a null field contributes 0.
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
	}

	@Override
	public boolean equals(Object other)
	{
		boolean retval=true;
		
        if (other == null || !(other instanceof Config)) return false;

        Config item = (Config)other;
        // Each field is compared null-aware, so two configs whose codes are both null can still be
        // equal.
        if (!(this.getCode() == null ? item.getCode() == null : this.getCode().equals(item.getCode()))
                || !(this.getValue() == null ? item.getValue() == null : this.getValue().equals(item.getValue())))
        {
            retval = false;
        }

        return retval;
	}

	@Override
	public JSONObject WriteToJSON()
	{
		return WriteToJSON(false);
	}

	@Override
	public JSONObject WriteToJSON(boolean isPublicFunction)
	{
		JSONObject retval = null;
		
        try
        {
			retval = new JSONObject();
			
            retval.put("Code", this.getCode());
            retval.put("Value", this.getValue());
        }
        catch (JSONException ex)
        {
            ex.getStackTrace();
        }

        return retval;
	}

	@Override
	public Config ReadFromJSON(JSONObject json) throws JSONException
	{
		return ReadFromJSON(json, false);
	}

	@Override
	public Config ReadFromJSON(JSONObject json, boolean isPublicFunction) throws JSONException
	{
		// When the input is null, nothing is read and this is returned unchanged. Otherwise
		// getString throws JSONException if either key is missing. The method changes this object
		// and returns it for chaining.
		if (!JSONUtils.isNull(json))
		{
			this.code = json.getString("Code");
			this.value = json.getString("Value");
		}

		return this;
	}
}

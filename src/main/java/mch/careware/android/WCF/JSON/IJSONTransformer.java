/*
 * Contract for types that convert themselves to and from JSONObject. The read methods return
 * OutType, which lets an implementor return itself for chaining.
 */
package mch.careware.android.WCF.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJSONTransformer<OutType>
{
	public JSONObject WriteToJSON() throws JSONException;
	public JSONObject WriteToJSON(boolean acceptsIJSONTransformers) throws JSONException;
	public OutType ReadFromJSON(JSONObject jObj) throws JSONException;
	public OutType ReadFromJSON(JSONObject jObj, boolean acceptsIJSONTransformers) throws JSONException;
}

/*
 * An Address tied to a location id. It extends the parent's CSV and JSON output by appending
 * locationID after everything Address writes. The copy constructor passes its argument straight to
 * Address, then copies locationID only when the argument is not null.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAddress extends Address implements ICSVStringer {
	
	private static final long serialVersionUID = 7702666624781395555L;
	
	private int locationID;

	public LocationAddress() {
	}
	
	public LocationAddress(LocationAddress locationAddress) {
		super(locationAddress);
		if (locationAddress != null) {
			locationID = locationAddress.locationID;
		}
	}
	
	public int getLocationID() {
		return locationID;
	}
	
	public void setLocationID(int locationID) {
		this.locationID = locationID;
	}
	
	@Override
	public String ToCSVString() {
		CSVStringBuilder stringBuilder = new CSVStringBuilder();
		// The parent's CSV string is added as an unwrapped column, so locationID becomes the last
		// column after the Address columns.
		stringBuilder.AppendUnwrappedColumn(super.ToCSVString());
		stringBuilder.AppendColumn(getLocationID());
		return stringBuilder.toString();
	}
	
	@Override
	public JSONObject WriteToJSON(boolean includeReferences) throws JSONException {
		// Starts from the parent's JSON object, so LocationID is added next to the Address keys.
		JSONObject json = super.WriteToJSON(includeReferences);
		json.put("LocationID", locationID);		
		return json;
	}

}

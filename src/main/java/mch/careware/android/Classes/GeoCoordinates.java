/*
 * A latitude and longitude pair with an Accuracy level. It can be built from the device's last
 * known location and round-trips through JSON, where accuracy is stored as its integer code. The
 * setter, the copy constructor and WriteToJSON each fall back to Accuracy.None through Coalescer,
 * so a null accuracy is replaced by None instead of being stored or written.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.List;

import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoCoordinates implements Serializable, IJSONTransformer<GeoCoordinates> {

	private static final long serialVersionUID = 876590733271491355L;

	/**
	 * Each level carries an integer code from 0 (None) to 5 (VeryLow), and this code is the value
	 * stored in JSON.
	 */
	public enum Accuracy {
		None(0),
		Exact(1),
		High(2),
		Medium(3),
		Low(4),
		VeryLow(5);
		
		private int mode;
		
		private Accuracy(int mode) {
			this.mode = mode;
		}
		
		public int intValue() {
			return mode;
		}
		
		/**
		 * Codes outside 1–5 fall back to None. For example, 0, 7 and -1 all give None.
		 */
		public static Accuracy fromInteger(int value) {
			switch (value) {
			case 1:
				return Exact;
			case 2:
				return High;
			case 3:
				return Medium;
			case 4:
				return Low;
			case 5:
				return VeryLow;
			default:
				return None;
			}
		}
		
		/**
		 * Matching ignores case through toUpperCase, so "high" gives High. Null, blank or unknown
		 * text such as "VERY LOW" with a space gives None.
		 */
		public static Accuracy fromString(String value) {
			if (!StringUtils.IsNullOrWhiteSpace(value)) {
					String vc = value.toUpperCase();
					if (vc.equals("EXACT"))
						return Exact;
					else if (vc.equals("HIGH"))
						return High;
					else if (vc.equals("MEDIUM"))
						return Medium;
					else if (vc.equals("LOW"))
						return Low;
					else if (vc.equals("VERYLOW"))
						return VeryLow;
			}
			return None;
		}

	}
	
	private Accuracy accuracy = Accuracy.None;
	private double latitude, longitude;
	
	public GeoCoordinates() {
	}
	
	/**
	 * Longitude comes before latitude here, the reverse of the field order, so callers must pass
	 * them in this order.
	 */
	public GeoCoordinates(double longitude, double latitude) {
		accuracy = Accuracy.None;
		this.latitude = latitude;
		this.longitude = longitude;
	}
		
	public GeoCoordinates(GeoCoordinates geoCoordinates) {
		if (geoCoordinates != null) {
			accuracy = Coalescer.Coalesce(geoCoordinates.accuracy, Accuracy.None);
			latitude = geoCoordinates.latitude;
			longitude = geoCoordinates.longitude;
		}
	}
	
	/**
	 * Walks the enabled providers from last to first and takes the first cached fix it finds,
	 * without requesting a new one. It returns null when no provider has a last known location,
	 * and the result always has accuracy None.
	 */
	public static GeoCoordinates CurrentLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providerList = locationManager.getProviders(true);
		Location location = null;
		for(int i = providerList.size() - 1; i >= 0; i--) {
			location = locationManager.getLastKnownLocation(providerList.get(i));
			if(location != null) break;
		}
		return (location != null)?new GeoCoordinates(location.getLongitude(), location.getLatitude()):null;
	}
	
	public Accuracy GetAccuracy() {
		return accuracy;
	}

	public void SetAccuracy(Accuracy accuracy) {
		this.accuracy = Coalescer.Coalesce(accuracy, Accuracy.None);
	}

	public double GetLatitude() {
		return latitude;
	}

	public void SetLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double GetLongitude() {
		return longitude;
	}

	public void SetLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	@Override
	public JSONObject WriteToJSON() throws JSONException {
		return WriteToJSON(false);
	}

	@Override
	public JSONObject WriteToJSON(boolean includeReferences) throws JSONException {
		JSONObject json = new JSONObject();
		// Writes the integer code, which is 0 when accuracy is null.
		json.put("Accuracy", Coalescer.Coalesce(accuracy, Accuracy.None).intValue());
		json.put("Latitude", latitude);
		json.put("Longitude", longitude);
		return json;
	}

	@Override
	public GeoCoordinates ReadFromJSON(JSONObject json) throws JSONException {
		return ReadFromJSON(json, false);
	}

	@Override
	public GeoCoordinates ReadFromJSON(JSONObject json, boolean includeReferences) throws JSONException {
		// A null or empty object leaves the instance unchanged. A missing "Accuracy" reads as 0
		// and therefore None.
		if(!JSONUtils.isNullOrEmpty(json)) {
			accuracy = Accuracy.fromInteger(JSONUtils.optInt(json, "Accuracy", 0));
			latitude = JSONUtils.getDouble(json, "Latitude");
			longitude = JSONUtils.getDouble(json, "Longitude");
		}
		return this;
	}
}

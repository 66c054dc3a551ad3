/*
 * Converts a barcode array container to and from JSON. Serialization drops entries whose Value is
 * blank and leaves out lists that end up empty. Any exception during serialization gives null
 * instead of a result. Deserialization accepts an existing model, a Gson tree map, an org.json
 * object, a Gson JsonObject or a JSON string, and gives null for any other input.
 */
package HelpLine.Forms.Utils;

import HelpLine.Forms.Models.Content.BarcodeArrayContainerContentModel;
import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;
import HelpLine.Forms.Serialization.GsonUtils;
import HelpLine.Forms.Serialization.SerializationUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Utils.StringUtils;

import org.json.JSONObject;

public class BarcodeArrayUtils {
	
	/**
	 * Serialize barcode model to json object
	 */
	public static JsonObject SerializeBarcode(BarcodeArrayContainerContentModel model) {
		
		if(model == null){
			return null;
		}
		
		try {
			
			// The output is built from a fresh container, so the caller's model keeps its blank
			// entries.
			BarcodeArrayContainerContentModel copy = new BarcodeArrayContainerContentModel();
			
			List<BarcodeArrayContentModel> barCodes = GetValidBarCodes(model.BarCodes);
			List<BarcodeArrayContentModel> extraBarCodes = GetValidBarCodes(model.ExtraBarCodes);
			
			// A list left empty after filtering is treated as absent and its key is not written;
			// for example, three entries that all have blank values produce no "BarCodes" key.
			copy.BarCodes = (barCodes != null && barCodes.size() > 0) ? barCodes : null;
			copy.ExtraBarCodes = (extraBarCodes != null && extraBarCodes.size() > 0) ? extraBarCodes : null;
			copy.Deviation = model.Deviation;
			copy.RequiredMatches = (model.RequiredMatches != null && model.RequiredMatches.size() > 0) ? model.RequiredMatches: null;
			
			JsonObject jsonObject = new JsonObject();
			
			if(copy.BarCodes != null)
				jsonObject.add("BarCodes", toJsonArray(copy.BarCodes));
			
			if(copy.ExtraBarCodes != null)
				jsonObject.add("ExtraBarCodes", toJsonArray(copy.ExtraBarCodes));
			
			if(copy.Deviation != null)
				jsonObject.add("Deviation", copy.Deviation.toJsonObject());
			
			// Unlike the keys above, this key is added even when the list is null or empty.
			jsonObject.add("RequiredMatches", SerializationUtils.toJsonArray(copy.RequiredMatches));
			
			return jsonObject;
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Deserialize into BarcodeArrayContainerContentModel 
	 */
	public static BarcodeArrayContainerContentModel Deserialize(Object obj) {

		if (obj == null) {
			return null;
		}
		
		if (obj instanceof BarcodeArrayContainerContentModel) {
			return (BarcodeArrayContainerContentModel) obj;
		} else if (obj instanceof LinkedTreeMap) {
		
			// The tree map is first written back to JSON with the plain builder. It is then read
			// with the same builder used for JsonObject and string input.
			return GsonUtils
					.BuildGsonWithExpose()
					.fromJson(
							GsonUtils.BuildGson().toJson(obj),
							BarcodeArrayContainerContentModel.class);
		
		} else if (obj instanceof JSONObject) {
		
			return new BarcodeArrayContainerContentModel().fromJsonObject((JSONObject) obj);
		
		} else if (obj instanceof JsonObject) {
		
			return GsonUtils.BuildGsonWithExpose().fromJson(obj.toString(),
					BarcodeArrayContainerContentModel.class);
		
		} else if (obj instanceof java.lang.String) {
		
			String serializedObj = (String)obj;
			return GsonUtils.BuildGsonWithExpose().fromJson(serializedObj, BarcodeArrayContainerContentModel.class);
		}
		
		// Any other input type, such as a number, gives null.
		return null;
	}

	/**
	 * Serialize barcode models to a json array
	 */
	private static JsonArray toJsonArray(List<BarcodeArrayContentModel> barCodes) {
		// Null or empty input gives null, not an empty array.
		if(barCodes == null || barCodes.size() == 0)
			return null;
		
		JsonArray jsonArray = new JsonArray();
		for (BarcodeArrayContentModel barCodeArrayContentModel : barCodes) {
			jsonArray.add(barCodeArrayContentModel.toJsonObject());
		}
		return jsonArray;
	}	
	
	/**
	 * Keeps, in order, the entries whose Value is not null or whitespace. Null input stays null,
	 * while an all-blank list gives an empty list, which the caller then treats as absent.
	 */
	private static List<BarcodeArrayContentModel> GetValidBarCodes(List<BarcodeArrayContentModel> barCodes){
		
		if(barCodes == null)
			return null;
		
		List<BarcodeArrayContentModel> validBarCodes = new ArrayList<BarcodeArrayContentModel>();
		
		for (BarcodeArrayContentModel barCodeContentModel : barCodes) {
		
			if(StringUtils.IsNullOrWhiteSpace(barCodeContentModel.Value))
				continue;
		
			validBarCodes.add(barCodeContentModel);
		}
		
		return validBarCodes;
	}
}

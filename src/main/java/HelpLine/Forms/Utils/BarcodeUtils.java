/*
 * Converts between single-barcode models and their JSON or loose forms. Deserialize accepts a
 * ready model, an array entry, an org.json object, a JSON string or any other object through Gson.
 * When a string does not parse, or Gson fails, it falls back to a fresh model holding the raw text
 * as its value.
 */
package HelpLine.Forms.Utils;

import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;
import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Serialization.GsonUtils;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

import org.json.JSONObject;

public class BarcodeUtils {
	
	/**
	 * Serialize barcode model to json object
	 */
	public static JSONObject SerializeBarcode(BarcodeContentModel model) {
		
		if(model == null)
			return null;
		
		return model.toJsonObject();
	}
	
	/**
	 * Deserialize into BarcodeContentModel 
	 */
	public static BarcodeContentModel Deserialize(Object obj){
		// With no tag code or symbology, a fallback model gets "Manually" as its symbology.
		return Deserialize(obj, null, null);
	}	
	
	/**
	 * Deserialize into BarcodeContentModel 
	 */
	public static BarcodeContentModel Deserialize(Object obj, String tagCode, String symbology) {

		if (obj == null) {
			return null;
		}
		
		if (obj instanceof BarcodeContentModel) {
			return (BarcodeContentModel) obj;
		}
		
		if (obj instanceof BarcodeArrayContentModel) {
			
			// Only Symbology and Value are carried over; the entry's Id, Match and CreatedOn are
			// dropped.
			BarcodeArrayContentModel barcodeArrayContentModel = (BarcodeArrayContentModel)obj;
			
			BarcodeContentModel barcodeContentModel = new BarcodeContentModel();
			
			barcodeContentModel.Symbology = barcodeArrayContentModel.Symbology;
			barcodeContentModel.Value = barcodeArrayContentModel.Value;
			
			return barcodeContentModel;
		}
		
		if (obj instanceof JSONObject) {
			return new BarcodeContentModel().fromJsonObject((JSONObject) obj);
		}
		
		if (obj instanceof java.lang.String) {
			
			String serializedObj = (String)obj;
			
			// When fromJson yields null, the string is kept as a literal barcode value; for
			// example, "12345" becomes a model whose Value is "12345".
			BarcodeContentModel containerContentModel = new BarcodeContentModel().fromJson(serializedObj);
			
			if(containerContentModel != null)
				return containerContentModel;
			
			return DefaultBarcodeContentModel(serializedObj, tagCode, symbology);
		}
		
		// The class is recognised by its name, compared ignoring case, rather than by instanceof.
		boolean isLinkedListTree = obj.getClass().getName().equalsIgnoreCase("com.google.gson.internal.LinkedTreeMap");
		
		try { 
			if(isLinkedListTree){
				// A tree map is first written back to JSON so Gson can read it into the typed
				// model; any other object is parsed from its toString text.
				return GsonUtils.BuildGson().fromJson(GsonUtils.BuildGson().toJson(obj), BarcodeContentModel.class);
			} else {
				return GsonUtils.BuildGson().fromJson(obj.toString(), BarcodeContentModel.class);
			}
		} catch(Exception ex){
			// A failure in either path turns the object's text into a plain barcode value.
			return DefaultBarcodeContentModel(obj.toString(), tagCode, symbology);
		}
	}
	
	/**
	 * Builds a model stamped with the current time. A blank symbology becomes "Manually", and
	 * tagCode is stored as given, possibly null.
	 */
	private static BarcodeContentModel DefaultBarcodeContentModel(String value, String tagCode, String symbology){
		
		BarcodeContentModel barcodeContentModel = new BarcodeContentModel();
		barcodeContentModel.Value = value;
		barcodeContentModel.Symbology = StringUtils.IsNullOrWhiteSpace(symbology) ? "Manually" : symbology;
		barcodeContentModel.TagCode = tagCode;
		barcodeContentModel.CreatedOn = DateTime.Now();
		
		return barcodeContentModel;
	}
}

/*
 * Keeps the barcodes that a form expects, each tied to a required match text, together with extra
 * scanned barcodes and a deviation record. InitializeFromArray builds empty slots from the match
 * lists. UpdateFromRequiredMatches rebuilds the slots when the required matches change, carrying
 * scanned values over by a case-insensitive match. fromJsonObject fills the same fields from
 * org.json input and reuses BarcodeArrayContentModel's parser for each entry.
 */
package HelpLine.Forms.Models.Content;

import HelpLine.Forms.Serialization.GsonUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeArrayContainerContentModel {

    @Expose
    public List<BarcodeArrayContentModel> BarCodes;
    @Expose
    public List<String> RequiredMatches;
    @Expose
    public List<BarcodeArrayContentModel> ExtraBarCodes;
    @Expose
    public BarcodeArrayDeviationModel Deviation;

    /**
     * Replaces both lists outright, so any scanned values and ExtraBarCodes already held are not
     * merged here; use UpdateFromRequiredMatches to keep them.
     */
    public void InitializeFromArray(List<String> rawRequiredMatches, List<String> rawExcludedMatches){
        RequiredMatches = CreateRequiredMatches(rawRequiredMatches, rawExcludedMatches);
        //Create barcode content models
        BarCodes = CreateDefaultBarCodes(RequiredMatches);
    }

    /**
     * Weaves in the current barcode arrays with the given matches; scanned barcodes without a required match are kept as extra barcodes.
     * @param requiredMatches matches to weave in
     * @param excludedMatches matches to leave out
     */
    public void UpdateFromRequiredMatches(List<String> requiredMatches, List<String> excludedMatches){
        // Example: current BarCodes A="123", B="456", D="", and new matches ["C","A"]. Sorted this
        // gives ["A","C"]. Slot A takes "123", slot C stays empty, and BarCodes becomes [A, C].
        // The leftovers are B and D. D is dropped as blank, and B is put in front of the previous
        // ExtraBarCodes.
        List<String> newRequiredMatches = CreateRequiredMatches(requiredMatches, excludedMatches);
        //Create default barcode array
        List<BarcodeArrayContentModel> newBarCodes = CreateDefaultBarCodes(newRequiredMatches);
        //Scan for coherence
        List<BarcodeArrayContentModel> extraBarCodes = new ArrayList<>(newBarCodes.size());
        // Works on a copy, so removing matched entries below leaves the old BarCodes list
        // untouched; a null list counts as empty.
        List<BarcodeArrayContentModel> barCodes = new ArrayList<>(BarCodes == null ? new ArrayList<>(0) : BarCodes);
        for (BarcodeArrayContentModel newBarCode : newBarCodes){
            // The lookup ignores case and takes the first hit. Each hit is removed right away, so
            // duplicate required matches each claim a different old entry.
            BarcodeArrayContentModel barCode = GetFirstByMatch(barCodes, newBarCode.Match);
            if (barCode != null){
                newBarCode.Value = barCode.Value;
                newBarCode.CreatedOn = barCode.CreatedOn;
                newBarCode.Id = barCode.Id;
                newBarCode.Symbology = barCode.Symbology;
                barCodes.remove(barCode);
            }
            // Every new slot is kept, matched or not. Despite its name, this list becomes the new
            // BarCodes, not the extra barcodes.
            extraBarCodes.add(newBarCode);
        }
        BarCodes = extraBarCodes;
        // Leftover entries that were never scanned are dropped
        for (int i = barCodes.size() - 1; i >= 0; i--){
            // Walks backwards so that removing by index does not skip the next element.
            if (StringUtils.IsNullOrWhiteSpace(barCodes.get(i).Value)) barCodes.remove(i);
        }
        //Keep unmatched barcodes together with the existing extra barcodes
        if (ExtraBarCodes != null){
            barCodes.addAll(ExtraBarCodes);
        }
        // Leftover scanned entries go first, followed by the earlier extras.
        ExtraBarCodes = barCodes;
        RequiredMatches = newRequiredMatches;
    }

    private BarcodeArrayContentModel GetFirstByMatch(List<BarcodeArrayContentModel> models, String match){
        if (models == null) return null;
        for (BarcodeArrayContentModel model : models){
            // Entries whose own Match is blank are never returned, even when the searched match is
            // blank too.
            if (!StringUtils.IsNullOrWhiteSpace(model.Match) && model.Match.equalsIgnoreCase(match)){
                return model;
            }
        }
        return null;
    }

    //#region CREATION
    private static List<String> CreateRequiredMatches(List<String> matches, List<String> excludeList){
        //Prepare list that can be used to exclude certain matches
        List<String> uppercaseExcludeList = new ArrayList<>();
        // Exclusions are trimmed and upper-cased, so they are compared without regard to case or
        // surrounding spaces.
        if (excludeList != null){
            for (String exclude : excludeList) {
                if (!StringUtils.IsNullOrWhiteSpace(exclude)){
                    uppercaseExcludeList.add(exclude.trim().toUpperCase());
                }
            }
        }
        List<String> newRequiredMatches = new ArrayList<String>();
        if (matches == null) return newRequiredMatches;
        for (String match : matches){
            // A kept match is trimmed but keeps its original case; blank entries are skipped and
            // duplicates are not removed.
            if (!StringUtils.IsNullOrWhiteSpace(match) && !uppercaseExcludeList.contains(match.trim().toUpperCase())){
                newRequiredMatches.add(match.trim());
            }
        }
        // Uses natural String order, which is case-sensitive: "C" sorts before "a".
        Collections.sort(newRequiredMatches);
        return newRequiredMatches;
    }

    /**
     * Each slot gets a fresh random Id from the model's constructor; only Match is set, and Value,
     * Symbology and CreatedOn stay null.
     */
    private static List<BarcodeArrayContentModel> CreateDefaultBarCodes(List<String> requiredMatches){
        List<BarcodeArrayContentModel> newBarCodes = new ArrayList<BarcodeArrayContentModel>();
        for (String requiredMatch : requiredMatches){
            BarcodeArrayContentModel newContent = new BarcodeArrayContentModel();
            newContent.Match = requiredMatch != null ? requiredMatch.trim() : null;
            newBarCodes.add(newContent);
        }
        return newBarCodes;
    }
    //#endregion

    public BarcodeArrayContainerContentModel fromJsonObject(JSONObject json){
        // Overwrites the fields of this instance and returns it. A key missing from the JSON
        // leaves that field's current value in place.
        if (json == null) return null;
        Gson gson = GsonUtils.BuildGson();
        try {
            if (json.has("BarCodes")) {
                BarCodes = new ArrayList<>();
                JSONArray barCodeArray = json.getJSONArray("BarCodes");
                for (int i = 0; i < barCodeArray.length(); i++){
                    JSONObject barCodeJson = barCodeArray.getJSONObject(i);
                    // An entry whose own parse fails comes back as null and is skipped, not added.
                    BarcodeArrayContentModel model = (new BarcodeArrayContentModel()).fromJsonObject(barCodeJson);
                    if (model != null){
                        BarCodes.add(model);
                    }
                }
            }
            if (json.has("ExtraBarCodes")) {
                ExtraBarCodes = new ArrayList<>();
                JSONArray barCodeArray = json.getJSONArray("ExtraBarCodes");
                for (int i = 0; i < barCodeArray.length(); i++){
                    JSONObject barCodeJson = barCodeArray.getJSONObject(i);
                    BarcodeArrayContentModel model = (new BarcodeArrayContentModel()).fromJsonObject(barCodeJson);
                    if (model != null){
                        ExtraBarCodes.add(model);
                    }
                }
            }
            if (json.has("RequiredMatches")) {
                JSONArray matches = json.getJSONArray("RequiredMatches");
                List<String> requiredMatches = new ArrayList<>();
                for (int i = 0; i < matches.length(); i++){
                    requiredMatches.add(matches.getString(i));
                }
                RequiredMatches = requiredMatches;
            }
            if (json.has("Deviation")) {
                JSONObject deviationObject = json.getJSONObject("Deviation");
                if (deviationObject != null) {
                    Deviation = gson.fromJson(deviationObject.toString(), BarcodeArrayDeviationModel.class);
                }
            }
            return this;
        }
        catch (JSONException jsonError){
            // Fields assigned before the failure stay changed, even though the caller receives
            // null.
            LogUtils.LogError("Error deserializing BarcodeArrayContainerContentModel: ", jsonError);
            return null;
        }
    }


}

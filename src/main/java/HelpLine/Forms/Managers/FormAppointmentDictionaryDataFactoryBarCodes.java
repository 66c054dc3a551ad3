/*
 * Exposes an appointment's scanned barcodes to forms in several shapes. The view models are first
 * converted into BarcodeContentModel objects. From those it stores a JSON array of every barcode,
 * a JSON object for the first barcode and for each numbered barcode, and four string lists
 * (values, code-and-name tags, tag names and tag codes). Each string list goes through the base
 * class, which adds a first value, a joined text and numbered entries.
 */
package HelpLine.Forms.Managers;

import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Serialization.GsonUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormBarcodeViewModel;

import org.json.JSONArray;

public class FormAppointmentDictionaryDataFactoryBarCodes extends FormAppointmentDictionaryDataFactoryBase
{

    public static void AddBarCodesToDictionary(final FormAppointmentDataViewModel appointmentData, final HashMap<String, Object> container)
    {
        // Missing or empty barcode data returns early, leaving every barcode key absent.
        if (appointmentData == null || appointmentData.Barcodes == null || appointmentData.Barcodes.size() == 0)
            return;

        // The converted list is built once and reused for every output below, so all shapes list
        // barcodes in the same order.
        List<BarcodeContentModel> barcodes = toContentModels(appointmentData.Barcodes);

        // Each element is the string returned by gson.toJson, so "barcodes" holds JSON text
        // strings rather than nested JSON objects.
        container.put("barcodes", toJsonArray(barcodes));
        if (barcodes.size() > 0)
            container.put("barcode", barcodes.get(0).toJsonObject());

        // Numbering starts at 1, so two barcodes give "barcode/1" and "barcode/2", matching the
        // numbering used by AddArrayToDictionary.
        for (int i = 0; i < barcodes.size(); i++)
            container.put("barcode/" + (i + 1), barcodes.get(i).toJsonObject());

        AddToDictionaryWithArray(container, "barcodevalues", "barcodevalue", getBarcodeValues(barcodes));
        // A barcode with tag code T1 and tag name Box gives the tag text "T1 | Box"; a null part
        // appears as "null".
        AddToDictionaryWithArray(container, "barcodetags", "barcodetag", getBarcodeTags(barcodes));
        AddToDictionaryWithArray(container, "barcodetagnames", "barcodetagname", getBarcodeTagNames(barcodes));
        AddToDictionaryWithArray(container, "barcodetagcodes", "barcodetagcode", getBarcodeTagCodes(barcodes));
    }

    private static List<BarcodeContentModel> toContentModels(final List<FormBarcodeViewModel> barcodes)
    {
        // Sized to the input up front, since the output has exactly one model per view model.
        List<BarcodeContentModel> result = new ArrayList<>(barcodes.size());
        for (FormBarcodeViewModel bc : barcodes)
        {
            BarcodeContentModel contentModel = new BarcodeContentModel();

            contentModel.Value = bc.BarcodeValue;
            contentModel.CreatedOn = bc.BarcodeDateTime;
            contentModel.Symbology = bc.BarcodeSymbology;
            contentModel.TagCode = bc.BarcodeTagCode;
            contentModel.TagName = bc.BarcodeTagName;

            result.add(contentModel);
        }

        return result;
    }

    private static List<String> getBarcodeValues(final List<BarcodeContentModel> barcodes)
    {
        final List<String> values = new ArrayList<>();
        for(BarcodeContentModel bmodel : barcodes)
            values.add(bmodel.Value);

        return values;
    }

    private static List<String> getBarcodeTags(final List<BarcodeContentModel> barcodes)
    {
        final List<String> values = new ArrayList<>();
        for(BarcodeContentModel bmodel : barcodes)
            values.add(bmodel.TagCode + " | " + bmodel.TagName);

        return values;
    }

    private static List<String> getBarcodeTagNames(final List<BarcodeContentModel> barcodes)
    {
        final List<String> values = new ArrayList<>();
        for(BarcodeContentModel bmodel : barcodes)
            values.add(bmodel.TagName);

        return values;
    }

    private static List<String> getBarcodeTagCodes(final List<BarcodeContentModel> barcodes)
    {
        final List<String> values = new ArrayList<>();
        for(BarcodeContentModel bmodel : barcodes)
            values.add(bmodel.TagCode);

        return values;
    }

    private static JSONArray toJsonArray(final List<BarcodeContentModel> barcodes)
    {
        JSONArray result = new JSONArray();
        // A single Gson instance from GsonUtils is built once and reused for every barcode in the
        // loop.
        Gson gson = GsonUtils.BuildGson();

        for (BarcodeContentModel bm : barcodes)
        {
            result.put(gson.toJson(bm));
        }

        return result;
    }
}

package HelpLine.Forms.Utils;

import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Serialization.GsonUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import mch.careware.android.Utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextUtils {

    /**
     * Anchored at both ends and digits only, so "12" matches while "-3", "+3" and "1.5" do not.
     */
    private static Pattern integerPattern = Pattern.compile("^[0-9]+$");

    /**
     * Check agains an integer pattern
     * @param value The string to check
     * @return Always true if null, empty or whitespace, results of the check otherwise.
     */
    public static boolean IsInteger(String value)
    {
        // Blank input counts as valid here, so this check cannot be used to reject an empty value.
        boolean result = StringUtils.IsNullOrWhiteSpace(value);

        if (!result )
        {
            result = integerPattern.matcher(value).matches();
        }

        return result;
    }

    /**
     * Check whether the value can be parsed as a number
     * @param value The string to check
     * @return Always true if null, empty or whitespace, results of the check otherwise.
     */
    public static boolean IsNumber(String value)
    {
        boolean result = StringUtils.IsNullOrWhiteSpace(value);

        if (!result )
        {
            result = TryParseDecimal(value);
        }

        return result;
    }

    /**
     * Unlike the integer pattern, Double.parseDouble also accepts signs, decimals and exponents
     * such as "-1.5" and "1e3", plus "NaN" and "Infinity", and it ignores surrounding whitespace.
     * Any exception means the text is not a number.
     */
    private static boolean TryParseDecimal(String value) {
        try {
            double temp = Double.parseDouble(value);
            return true;
        } catch (Exception e) {

        }

        return  false;
    }

    /**
     * returns the text value of the input where the input can be an object that consists several objects or arrays.
     * @param value The object to process
     * @return Null or the (best) stringified value.
     */
    public static String GetTextValue(Object value)
    {
        if (value == null) return null;

        if (value instanceof String) return (String) value;

        // A JSON object is read as a barcode model and its Value is returned. If Gson throws, the
        // raw JSON text is returned instead.
        if (value instanceof JSONObject)
        {
            JSONObject jsonObject = (JSONObject) value;
            Gson gson = GsonUtils.BuildGson();

            try {
                BarcodeContentModel model = gson.fromJson(value.toString(), BarcodeContentModel.class);

                if (model != null) {
                    return model.Value;
                }

                // Reached when Gson yields a null model; unlike the failure path, this returns
                // null, not the JSON text.
                return null;
            }
            catch(Exception ex)
            {
                return jsonObject.toString();
            }
        }

        if (value instanceof BarcodeContentModel)
        {
            return ((BarcodeContentModel) value).Value;
        }

        // Matched by class name because Gson builds this map type for untyped JSON objects. It is
        // written back to JSON and read as a barcode model.
        if (value.getClass().getName().equalsIgnoreCase("com.google.gson.internal.LinkedTreeMap"))
        {
            try {
                Gson gson = GsonUtils.BuildGson();

                BarcodeContentModel model = gson.fromJson(gson.toJson(value), BarcodeContentModel.class);

                if (model != null)
                {
                    return model.Value;
                }
            }
            catch (Exception ex)
            {

            }
        }
        // Also reached when a map cannot be read as a barcode model or gives a null model, which
        // returns the map's toString form.
        return value.toString();
    }

 /**
     * returns a string array from object input which can be anything.
     * @param value The object to process
     * @return An array with string representations.
     */
    public static String[] ValueToStringArray(Object value)
    {
        return ValueToStringArray(value, true);
    }

    /**
     * returns a string array from object input which can be anything.
     * @param value The object to process
     * @param addEmptyToList Not used.
     * @return An array with string representations.
     */
    public static String[] ValueToStringArray(Object value, boolean addEmptyToList)
    {
        String[] arr = new String[] {};

        if (value == null) return arr;

        if (value instanceof String) return new String[] { (String) value };

        // The caller's own array is returned, so changes to the result also change the input.
        if (value instanceof String[]) return  (String[]) value;

        if (value instanceof List)
        {
            List<String> result = new ArrayList<>();
            List<Object> objList = (List<Object>) value;

            for (Object item: objList)
            {
                // Items whose text value is null are kept as null entries, so the result can
                // contain nulls.
                result.add(GetTextValue(item)); //Add stringified items
            }

            return result.toArray(arr);
        }

        if (value instanceof JSONArray)
        {
            List<String> result = new ArrayList<>();
            JSONArray jsonArray = (JSONArray) value;

            // An element whose read throws is skipped, so the result can be shorter than the
            // array.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    result.add(GetTextValue(jsonArray.get(i)));
                } catch (JSONException e) {
                    // do nothing, continue
                }
            }
            return result.toArray(arr);
        }

        //A JSON object is returned as its string representation,
        // all other types give an empty array.
        if (value instanceof JSONObject)
        {
            return new String[] { ((JSONObject)value).toString() };
        }

        return new String[] { };
    }

    /**
     * returns the first value of the array or null if there are no items
     * @param value The object to process
     * @return The (best) stringified value.
     */
    public static String ValueToStringArrayFirstOrDefault(Object value)
    {
        return ValueToStringArrayFirstOrDefault(value, true);
    }

    /**
     * returns the first value of the array or null if there are no items
     * @param value The object to process
     * @return The (best) stringified value.
     */
    public static String ValueToStringArrayFirstOrDefault(Object value, boolean addEmptyToList)
    {
        String[] elements = ValueToStringArray(value, addEmptyToList);
        return FirstOrDefault(elements);
    }

    public static String FirstOrDefault(String[] elements)
    {
        // A null array and an empty array both give null, as does an array whose first entry is
        // null.
        if (elements == null || elements.length == 0) return  null;

        return elements[0];
    }
}

package HelpLine.Forms.Managers;

import HelpLine.Forms.Serialization.SerializationUtils;
import HelpLine.Forms.Utils.BindingUtils;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

/**
 * Holds the form's values and the appointment values it reads defaults from. Lookups ignore key
 * case, but UpdateFormData matches keys case-sensitively.
 */
public class FormDataManager {

    private HashMap<String, Object> dataValues;
    private HashMap<String, Object> appointmentValues;

    //#region INITIALIZATION
    public FormDataManager(){
        dataValues = new HashMap<>();
        appointmentValues = new HashMap<>();
    }

    /**
     * Keeps the given maps themselves, not copies, so later form updates also change the caller's
     * map.
     */
    public void InitializeInitialFormData(HashMap<String, Object> formData, HashMap<String, Object> appointmentData){
        dataValues = formData;
        appointmentValues = appointmentData;
    }
    //#endregion

    //#region PUBLIC METHODS

    /**
     * Updates or creates new value to the data of the form.
     * @param key
     * @param value
     */
    public void UpdateFormData(String key, Object value) {
        UpdateFormData(key, value, true);
    }

    /**
     * Updates or creates new value to the data of the form.
     * @param key
     * @param value
     * @param overwriteIfExists
     */
    public void UpdateFormData(String key, Object value, boolean overwriteIfExists) {

        //Check if value should already be overridden
        if (dataValues.containsKey(key)){

            // With overwriteIfExists false, an existing value is kept and the new one is dropped.
            if (overwriteIfExists) {
                //Prevent API target difference
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Map.replace exists only from API 24. Older devices get the same result from
                    // remove followed by put.
                    dataValues.replace(key, value);
                } else {
                    dataValues.remove(key);
                    dataValues.put(key, value);
                }
            }
        }
        else {
            //Value is not contained, so adding it should be no problem.
            dataValues.put(key, value);
        }
    }

    public void UpdateAppointmentData(HashMap<String, Object> values){
        // A null argument keeps the current appointment map.
        appointmentValues = values != null ? values : appointmentValues;
    }

    /**
     * If given default value belongs to data source, retrieve default value from this source.
     * @param defaultValue default value
     * @return retrieved or default value
     */
    public Object RetrieveDefaultValue(String defaultValue){
        // A string that is not an appointment scope is returned unchanged as the default.
        return BindingUtils.IsAppointmentDataScope(defaultValue) ? GetFromAppointmentSet(defaultValue) : defaultValue;
    }

    /***
     * Returns the data of the form.
     * @return data of the form
     */
    public HashMap<String, Object> GetData() {
        //Inject latest formSaveDate, if needed
        InjectFormSavedDate();
        // Returns the live internal map, so changes made by the caller also change this manager's
        // data.
        return this.dataValues;
    }

    private void InjectFormSavedDate(){
        // Overwrites "formsavedate" with the current time on every GetData call.
        UpdateFormData("formsavedate", SerializationUtils.FormatDateTime(DateTime.Now()));
    }

    /**
     * If given value is a scope, retrieve value from the data source, else return null.
     * @param value possible data source location
     * @return retrieved value or null
     */
    public Object RetrieveInitialDataScopeValue(String value){
        if (BindingUtils.IsScope(value)){
            // Passing true makes a missing key yield null instead of "", so callers can tell
            // absent from empty. A blank key still yields "".
            return GetFromDataSet(BindingUtils.GetScopeKey(value), true);
        }
        return null;
    }

    /**
     * If given value belongs to data source, retrieve value from this source, else return given value (as is).
     * @param value value or possible data source location
     * @return retrieved or given value
     */
    public Object RetrieveDataValue(String value){
        // The checks run in this order and the first that matches wins. Reordering them changes
        // which source a value is read from.
        if (BindingUtils.IsDataScope(value)) {
            return MapFromDataSet(value);
        }
        if (BindingUtils.IsScope(value)){
            return MapFromDataSet(BindingUtils.GetScopeKey(value), true);
        }
        if (BindingUtils.IsAppointmentDataScope(value)) {
            return GetFromAppointmentSet(value);
        }
        return value;
    }
    //#endregion

    //#region INTERNAL METHODS
    private Object MapFromDataSet(String location) {
        return MapFromDataSet(location, false);
    }

    private Object MapFromDataSet(String source, boolean isKey) {
        String key = !isKey ? BindingUtils.GetDataKey(source) : source;
        return GetFromDataSet(key);
    }

    private Object GetFromDataSet(String key){
        return GetFromDataSet(key, false);
    }

    private Object GetFromDataSet(String key, boolean nullIfNotPresent){
        // A blank key always yields "", even when nullIfNotPresent is true.
        if (StringUtils.IsNullOrWhiteSpace(key)) return "";
        String mappedKey = FindKeyFromData(key);
        if (mappedKey == null) return nullIfNotPresent ? null : "";
        return dataValues.containsKey(mappedKey) ? dataValues.get(mappedKey) : "";
    }

    public Object GetFromAppointmentSet(String key) {
        return GetFromAppointmentSet(appointmentValues, key);
    }

    public Object GetFromAppointmentSet(HashMap<String, Object> appData, String source) {
        String appKey = BindingUtils.GetAppointmentDataKey(source);
        if (StringUtils.IsNullOrWhiteSpace(appKey)) return "";
        String mappedKey = FindKeyFromAppointmentData(appKey);
        if (mappedKey == null) return "";
        return appData.containsKey(mappedKey) ? appData.get(mappedKey) : "";
    }

    /**
     * Returns the first key that matches ignoring case. If keys differ only by case, which one
     * wins depends on HashMap iteration order.
     */
    private String FindKeyFromData(String key){
        //Retrieve case sensitive key
        for(Map.Entry<String, Object> e : dataValues.entrySet()){
            if (key.equalsIgnoreCase(e.getKey())){
                return e.getKey();
            }
        }
        return null;
    }

    private String FindKeyFromAppointmentData(String key){
        //Retrieve case sensitive key
        for(Map.Entry<String, Object> e : appointmentValues.entrySet()){
            if (key.equalsIgnoreCase(e.getKey())){
                return e.getKey();
            }
        }
        return null;
    }
    //#endregion
}

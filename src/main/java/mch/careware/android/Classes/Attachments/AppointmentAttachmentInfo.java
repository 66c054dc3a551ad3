/*
 * Extends the base attachment record with an integer appointment key. The key is written under
 * AppointmentId after the base keys and read back after the base fields. The useCamelCase flag is
 * passed on, but no key here depends on it.
 */
package mch.careware.android.Classes.Attachments;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentAttachmentInfo extends AttachmentInfo {
    private int appointmentId;

    public int getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(int appointmentId) {
        this.appointmentId = appointmentId;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean useCamelCase) throws JSONException {
        JSONObject json = super.WriteToJSON(useCamelCase);
        json.put("AppointmentId", appointmentId);
        return json;
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json, boolean useCamelCase) throws JSONException {
        super.ReadFromJSON(json, useCamelCase);
        // Runs only after the base read has succeeded. A missing or non-numeric AppointmentId
        // throws JSONException, and the base fields stay filled from this JSON.
        appointmentId = json.getInt("AppointmentId");
        return this;
    }
}

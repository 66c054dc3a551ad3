/*
 * Carries one e-mail notification (contact name, language and receiver addresses) and converts it
 * to and from the server's JSON object. WriteToJSON and ReadFromJSON use the same three keys, and
 * the one-argument overloads pass false for the flag, which neither method reads.
 */
package mch.careware.android.Attachment.Models;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailNotificationInfo implements IJSONTransformer<EmailNotificationInfo> {
    private String contactName;

    private String language;

    private List<String> receivers;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean indexed) throws JSONException {
        JSONObject item = new JSONObject();

        item.put("ContactName", this.contactName);
        item.put("Language", this.language);

        JSONArray jr = new JSONArray();
        if (this.receivers != null) {
            for (String r : this.receivers)
                jr.put(r);
        }

        item.put("Receivers", jr);

        return item;
    }

    @Override
    public EmailNotificationInfo ReadFromJSON(JSONObject item) throws JSONException {
        return ReadFromJSON(item, false);
    }

    @Override
    public EmailNotificationInfo ReadFromJSON(JSONObject item, boolean indexed) throws JSONException {
        // A null or empty object leaves every field as it was and returns this.
        if (JSONUtils.isNullOrEmpty(item))
            return this;

        // ContactName is optional and falls back to optString's default, but a missing Language
        // key makes getString throw JSONException.
        setContactName(item.optString("ContactName"));
        setLanguage(item.getString("Language"));

        JSONArray jr = item.optJSONArray("Receivers");

        // The receivers list is replaced only when the array is present; otherwise the list
        // already held is kept.
        if (!JSONUtils.isNull(jr)) {
            this.receivers = new ArrayList<>();

            for (int i = 0; i < jr.length(); i++) {
                receivers.add(jr.getString(i));
            }
        }


        return this;
    }
}

/*
 * Wraps a list of e-mail notifications and converts it to and from JSON, handing each entry to
 * EmailNotificationInfo for its own object. The writer and the reader use different array keys,
 * "EmailNotificationInfo" and "Emails".
 */
package mch.careware.android.Attachment.Models;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsInfo implements IJSONTransformer<NotificationsInfo> {
    private List<EmailNotificationInfo> emails;

    public List<EmailNotificationInfo> getEmails() {
        return emails;
    }

    public void setEmails(List<EmailNotificationInfo> emails) {
        this.emails = emails;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean acceptsIJSONTransformers) throws JSONException {
        JSONObject item = new JSONObject();
        JSONArray ni = new JSONArray();

        // A null list writes an empty array; each entry is serialized through its own WriteToJSON.
        if (this.emails != null) {
            for (EmailNotificationInfo eni : this.emails)
                ni.put(eni.WriteToJSON());
        }

        item.put("EmailNotificationInfo", ni);

        return item;
    }

    @Override
    public NotificationsInfo ReadFromJSON(JSONObject item) throws JSONException {
        return ReadFromJSON(item, false);
    }

    @Override
    public NotificationsInfo ReadFromJSON(JSONObject item, boolean acceptsIJSONTransformers) throws JSONException {
        if (JSONUtils.isNullOrEmpty(item))
            return this;

        // The list is reset before reading, so a missing "Emails" array leaves an empty list
        // rather than null or the old entries.
        this.emails = new ArrayList<EmailNotificationInfo>();
        JSONArray ni = item.optJSONArray("Emails");

        if (ni != null) {
            for (int i = 0; i < ni.length(); i++) {
                // Each element must be a JSON object; any other value makes getJSONObject throw
                // JSONException.
                EmailNotificationInfo eni = new EmailNotificationInfo().ReadFromJSON(ni.getJSONObject(i));
                this.emails.add(eni);
            }
        }

        return this;
    }
}

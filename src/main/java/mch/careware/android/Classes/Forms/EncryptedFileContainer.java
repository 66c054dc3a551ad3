/*
 * Wraps an id and a text content and converts them to and from a JSON object with the keys Id and
 * Content. ReadFromJson fills the fields in place from a JSON string and returns the same instance
 * for chaining; ToJson writes both fields back. A JSONException is logged and swallowed, which
 * leaves whichever fields were already set.
 */
package mch.careware.android.Classes.Forms;

import java.util.UUID;

import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedFileContainer
{
    private UUID id;
    private String content;

    /**
     * True only once both id and content are non-null, for example after ReadFromJson found both
     * keys.
     */
    public boolean couldDecrypt()
    {
        return id != null && content != null;
    }

    public EncryptedFileContainer ReadFromJson(final String value)
    {
        // A null or empty input leaves every field untouched.
        if (StringUtils.IsNullOrEmpty(value))
            return this;
        try
        {
            final JSONObject jsonObject = new JSONObject(value);

            // Each key is optional; a missing key keeps the field's previous value rather than
            // clearing it.
            if (jsonObject.has("Id"))
                id = UUID.fromString(jsonObject.getString("Id"));

            if (jsonObject.has("Content"))
                content = JSONUtils.optString(jsonObject, "Content");
        }
        catch (final JSONException ex)
        {
            LogUtils.LogError("[EncryptedFileContainer] JSONException trying to read from JSON (ReadFromJson): ", ex);
        }
        return this;
    }

    public String ToJson()
    {
        final JSONObject result = new JSONObject();
        try
        {
            result.put("Id", id.toString());
            result.put("Content", content);
        }
        catch (final JSONException ex)
        {
            LogUtils.LogError("[EncryptedFileContainer] JSONException trying to write to JSON (ToJson): ", ex);
        }
        return result.toString();
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

/*
 * Holds one phone number with its id, default flag and kind; ReadFromJSON fills these from a JSON
 * object and returns this.
 */
package HelpLine.Application.ReadModel.Shared;

import java.util.UUID;

import org.json.JSONObject;

public class PhoneNumber {

    private UUID id;
    private String number;
    private boolean IsDefault;
    private PhoneNumberType type;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isIsDefault() {
        return IsDefault;
    }

    public void setIsDefault(boolean isDefault) {
        IsDefault = isDefault;
    }

    public PhoneNumberType getType() {
        return type;
    }

    public void setType(PhoneNumberType type) {
        this.type = type;
    }

    public PhoneNumber ReadFromJSON(JSONObject json) {

        // A missing or malformed Id makes UUID.fromString throw IllegalArgumentException, so
        // callers must supply one.
        this.setId(UUID.fromString(json.optString("Id")));

        this.setNumber(json.optString("Number"));
        this.setIsDefault(json.optBoolean("IsDefault", false));

        // A missing IsDefault becomes false, and a missing PhoneNumberType becomes 0, which maps
        // to Home; a code outside 0 to 3 maps to Other.
        this.setType(PhoneNumberType.fromInteger(json.optInt("PhoneNumberType", 0)));

        return this;
    }
}

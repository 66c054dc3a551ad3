/*
 * Adds a numeric person ID and a person type to Address, and carries them through copying, CSV
 * export and JSON export. Both exports build the Address output first and then append the two
 * person values, so the person data always comes after the address data.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonAddress extends Address implements ICSVStringer {
    private static final long serialVersionUID = -2052523068867780757L;

    private int personID;                   //PersonID, PersonAddress, int32
    private String personType;              //PersonType, PersonAddress, String

    public PersonAddress() {
        super();
    }

    /**
     * Address copies its own part from pa first; the null check covers only the two person fields,
     * which then stay at 0 and null.
     */
    public PersonAddress(PersonAddress pa) {
        super(pa);
        if (pa != null) {
            this.personID = pa.personID;
            this.personType = pa.personType;
        }
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getPersonType() {
        return personType;
    }

    public void setPersonType(String personType) {
        this.personType = personType;
    }

    @Override
    public String ToCSVString() {
        CSVStringBuilder r = new CSVStringBuilder();
        // The Address row is added as raw text, so the two person columns extend that same row.
        r.AppendRawValue(super.ToCSVString(), false);
        r.AppendColumn(getPersonID());
        r.AppendColumn(getPersonType());
        return r.toString();
    }

    @Override
    public JSONObject WriteToJSON(boolean reverseDirection) throws JSONException {
        JSONObject result = super.WriteToJSON(reverseDirection);
        result.put("PersonID",this.personID);
        result.put("PersonType",this.personType);
        return result;
    }
}

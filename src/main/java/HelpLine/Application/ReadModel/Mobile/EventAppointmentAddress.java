/*
 * Holds an event appointment's address as five strings: street, house number, house number
 * postfix, postal code and city. ReadFromJSON fills them from a JSON object, and the getters and
 * setters give plain access to each one.
 */
package HelpLine.Application.ReadModel.Mobile;

import org.json.JSONObject;

public class EventAppointmentAddress {

    private String street;
    private String houseNumber;
    private String houseNumberPostfix;
    private String postalCode;
    private String city;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getHouseNumberPostfix() {
        return houseNumberPostfix;
    }

    public void setHouseNumberPostfix(String houseNumberPostfix) {
        this.houseNumberPostfix = houseNumberPostfix;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Fills this instance in place and returns it. Missing keys take optString's default ("")
     * instead of null.
     */
    public EventAppointmentAddress ReadFromJSON(JSONObject json) {

        // The keys are matched case-sensitively, so a key spelled "street" is not found and street
        // becomes "".
        this.setStreet(json.optString("Street"));
        this.setHouseNumber(json.optString("HouseNumber"));
        this.setHouseNumberPostfix(json.optString("HouseNumberPostfix"));
        this.setPostalCode(json.optString("PostalCode"));
        this.setCity(json.optString("City"));

        return this;
    }
}

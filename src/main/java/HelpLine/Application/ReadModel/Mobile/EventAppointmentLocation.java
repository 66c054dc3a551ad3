/*
 * Holds the name of an event appointment's location, which ReadFromJSON fills from the "Name" key
 * of a JSON object.
 */
package HelpLine.Application.ReadModel.Mobile;

import org.json.JSONObject;

public class EventAppointmentLocation {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A missing Name takes optString's default ("").
     */
    public EventAppointmentLocation ReadFromJSON(JSONObject json) {

        this.setName(json.optString("Name"));

        return this;
    }
}

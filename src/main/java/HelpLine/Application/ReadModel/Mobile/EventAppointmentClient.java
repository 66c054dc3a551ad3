package HelpLine.Application.ReadModel.Mobile;

import org.json.JSONObject;

public class EventAppointmentClient {

    private String title;
    private String lastName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Missing Title or LastName take optString's default ("") instead of null, so clients can
     * always be ordered by last name.
     */
    public EventAppointmentClient ReadFromJSON(JSONObject json) {

        this.setTitle(json.optString("Title"));
        this.setLastName(json.optString("LastName"));

        return this;
    }
}

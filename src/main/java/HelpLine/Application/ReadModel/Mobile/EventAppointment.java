/*
 * Holds one appointment read from JSON: its id, remark, address, location and the employees and
 * clients attached to it. ReadFromJSON fills the fields in place from a JSON object. It hands each
 * nested address, location, employee and client object to that type's own ReadFromJSON. It returns
 * this, so a new instance can be created and filled in one expression.
 */
package HelpLine.Application.ReadModel.Mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventAppointment {
    private UUID id;
    private String remark;
    private EventAppointmentAddress address;
    private EventAppointmentLocation location;
    private List<EventAppointmentEmployee> employees;
    private List<EventAppointmentClient> clients;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public EventAppointmentAddress getAddress() {
        return address;
    }

    public void setAddress(EventAppointmentAddress address) {
        this.address = address;
    }

    public EventAppointmentLocation getLocation() {
        return location;
    }

    public void setLocation(EventAppointmentLocation location) {
        this.location = location;
    }

    public List<EventAppointmentEmployee> getEmployees() {
        return employees;
    }

    public void setEmployees(List<EventAppointmentEmployee> employees) {
        this.employees = employees;
    }

    public List<EventAppointmentClient> getClients() {
        return clients;
    }

    public void setClients(List<EventAppointmentClient> clients) {
        this.clients = clients;
    }

    /**
     * A key that is absent leaves its field with whatever value it already held, except the id,
     * which every call overwrites.
     */
    public EventAppointment ReadFromJSON(JSONObject json) {

        // isNull is true for an absent key and for an explicit JSON null, so in both cases the
        // remark keeps its earlier value rather than taking a text from optString.
        if (!json.isNull("Remark")) {
            this.setRemark(json.optString("Remark"));
        }

        // A missing Id makes optString return an empty string, on which UUID.fromString throws
        // IllegalArgumentException, so the JSON must carry a valid Id.
        this.setId(UUID.fromString(json.optString("Id")));

        JSONObject jsonAddress = json.optJSONObject("Address");
        if (jsonAddress != null) {
            this.setAddress(new EventAppointmentAddress().ReadFromJSON(jsonAddress));
        }

        JSONObject jsonLocation = json.optJSONObject("Location");
        if (jsonLocation != null) {
            this.setLocation(new EventAppointmentLocation().ReadFromJSON(jsonLocation));
        }

        // A fresh list replaces the old one only when the array is present, and elements keep
        // their array order; without the array the earlier list, possibly null, stays.
        JSONArray jemployees = json.optJSONArray("Employees");
        if (jemployees != null) {
            this.employees = new ArrayList<>();
            for (int i = 0; i < jemployees.length(); i++) {
                EventAppointmentEmployee eventAppointmentEmployee = new EventAppointmentEmployee().ReadFromJSON(jemployees.optJSONObject(i));
                this.employees.add(eventAppointmentEmployee);
            }
        }

        JSONArray jclients = json.optJSONArray("Clients");
        if (jclients != null) {
            this.clients = new ArrayList<>();
            for (int i = 0; i < jclients.length(); i++) {
                EventAppointmentClient eventAppointmentClient = new EventAppointmentClient().ReadFromJSON(jclients.optJSONObject(i));
                this.clients.add(eventAppointmentClient);
            }
        }

        return this;
    }
}

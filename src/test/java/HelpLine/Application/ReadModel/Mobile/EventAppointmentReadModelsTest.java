/*
 * Reads JSON objects into the event appointment address, client and location models through
 * ReadFromJSON and checks what each getter returns. Keys that are absent must come back as empty
 * strings, not null.
 */
package HelpLine.Application.ReadModel.Mobile;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class EventAppointmentReadModelsTest {

    @Test
    public void addressReadsItsFiveKeys() throws Exception {
        // ReadFromJSON returns the model itself, so it chains onto the constructor.
        EventAppointmentAddress address = new EventAppointmentAddress().ReadFromJSON(new JSONObject(
                "{\"Street\":\"Main\",\"HouseNumber\":\"12\",\"HouseNumberPostfix\":\"b\",\"PostalCode\":\"1234 AB\",\"City\":\"Town\"}"));

        assertEquals("Main", address.getStreet());
        assertEquals("12", address.getHouseNumber());
        assertEquals("b", address.getHouseNumberPostfix());
        assertEquals("1234 AB", address.getPostalCode());
        assertEquals("Town", address.getCity());
    }

    @Test
    public void addressMissingKeysGiveEmptyText() throws Exception {
        // Only Street is present, so the other four keys are absent.
        EventAppointmentAddress address = new EventAppointmentAddress().ReadFromJSON(new JSONObject("{\"Street\":\"Main\"}"));

        assertEquals("", address.getHouseNumberPostfix());
        assertEquals("", address.getCity());
    }

    @Test
    public void clientReadsTitleAndLastName() throws Exception {
        // Id is present but not asserted; only the two name fields are checked.
        EventAppointmentClient client = new EventAppointmentClient().ReadFromJSON(new JSONObject(
                "{\"Id\":\"00000000-0000-0000-0000-000000000001\",\"Title\":\"J. Jansen\",\"LastName\":\"Jansen\"}"));

        assertEquals("J. Jansen", client.getTitle());
        assertEquals("Jansen", client.getLastName());
    }

    @Test
    public void clientMissingNamesGiveEmptyText() throws Exception {
        // An empty object: both names fall back to an empty string.
        EventAppointmentClient client = new EventAppointmentClient().ReadFromJSON(new JSONObject("{}"));

        assertEquals("", client.getTitle());
        assertEquals("", client.getLastName());
    }

    @Test
    public void locationReadsName() throws Exception {
        assertEquals("Hall", new EventAppointmentLocation().ReadFromJSON(new JSONObject("{\"Name\":\"Hall\"}")).getName());
        // An absent Name gives an empty string, as in the other two models.
        assertEquals("", new EventAppointmentLocation().ReadFromJSON(new JSONObject("{}")).getName());
    }
}

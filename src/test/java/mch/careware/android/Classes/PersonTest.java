/*
 * Checks how Person instances order by title, including a null title or a null other person, and
 * the semicolon-separated row that ToCSVString builds, both fully filled and with nothing set.
 */
package mch.careware.android.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class PersonTest {

    /**
     * Each call gives a fresh anonymous subclass instance with only the title set, so any
     * comparison depends on the title alone.
     */
    private static Person titled(String title) {
        Person person = new Person() {};
        person.setTitle(title);
        return person;
    }

    @Test
    public void ordersByTitle() {
        assertTrue(titled("Bakker").compareTo(titled("Jansen")) < 0);
        assertTrue(titled("Jansen").compareTo(titled("Bakker")) > 0);
        assertEquals(0, titled("Jansen").compareTo(titled("Jansen")));
    }

    @Test
    public void nullOtherSortsFirst() {
        // A person compared with null returns exactly 1, so null ranks before any person.
        assertEquals(1, titled("Jansen").compareTo(null));
    }

    @Test
    public void nullTitleSortsBeforeAnyTitle() {
        // A null title ranks below any title in both argument orders and equals another null
        // title.
        assertTrue(titled(null).compareTo(titled("Bakker")) < 0);
        assertTrue(titled("Bakker").compareTo(titled(null)) > 0);
        assertEquals(0, titled(null).compareTo(titled(null)));
    }

    @Test
    public void csvListsThePersonColumnsInOrder() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Person person = new Person() {};
        person.setID(7);
        person.setNumber("P1");
        person.setLanguageID(1);
        person.setNationalityID(2);
        person.setReligionID(3);
        person.setMaritalStatusID(4);
        person.setBSN("123");
        person.setGender("M");
        person.setTitle("Jansen");
        person.setInitials("J.");
        person.setFirstName("Jan");
        person.setTag("t");
        // The parsed dates fall at local midnight, which the row writes as T00:00:00.000.
        person.setDateOfBirth(day.parse("1980-02-01"));
        person.setPhoneNumber("010");
        person.setPhoneNumberMobile("06");
        person.setPhoneNumberWork("020");
        person.setEmail("j@example.org");
        person.setValidFrom(day.parse("2020-01-01"));
        person.setValidTo(day.parse("2021-12-31"));

        // The marital status is not among the person columns.
        assertEquals("7;P1;1;2;3;123;M;Jansen;J.;Jan;t;1980-02-01T00:00:00.000;010;06;020;j@example.org;"
                + "2020-01-01T00:00:00.000;2021-12-31T00:00:00.000", person.ToCSVString());
    }

    @Test
    public void csvKeepsAnEmptyColumnForEachUnsetValue() {
        // Unset numeric IDs appear as 0 and unset text and date values as empty fields, so each
        // column still keeps its place between the separators.
        assertEquals("0;;0;0;0;;;;;;;;;;;;;", new Person() {}.ToCSVString());
    }
}

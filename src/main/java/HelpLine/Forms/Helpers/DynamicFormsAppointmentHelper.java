/*
 * Declares an empty class with no fields or methods.
 */
package HelpLine.Forms.Helpers;

public class DynamicFormsAppointmentHelper {
}

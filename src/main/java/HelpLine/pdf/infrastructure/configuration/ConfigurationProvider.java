/*
 * Fixed configuration values: 24-hour time view on, a month/day/two-digit-year date pattern, and a
 * form folder path.
 */
package HelpLine.pdf.infrastructure.configuration;

public class ConfigurationProvider {

    public static boolean getIs24HourView() {
        return true;
    }

    public static String getDateFormat() {
        return "MM/dd/yy";
    }

    public static String getFormContainerFolder() {
        return "/Documents/";
    }
}

/*
 * Opens a map app through an Android geo URI. When coordinates exist and the configured option is
 * Coordinates, the URI carries latitude and longitude plus a street-and-city label. Otherwise it
 * searches for the street and city text. Any failure shows a long toast and is not rethrown.
 */
package HelpLine.Application.Utils;

import HelpLine.Application.ReadModel.Settings.NavigationModelOption;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.widget.Toast;

import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.R;

public class NavigationUtils {
    /**
     * Converts the point to GeoCoordinates, with x as latitude and y as longitude, and delegates
     * to the other overload; a null point stays null, which forces the address search.
     */
    public static void NavigateTo(Activity context, PointF coordinates, String street, String city) {
        GeoCoordinates geoCoordinates = null;
        if (coordinates != null) {
            geoCoordinates = new GeoCoordinates();
            geoCoordinates.SetLatitude(coordinates.x);
            geoCoordinates.SetLongitude(coordinates.y);
        }

        NavigationUtils.NavigateTo(context, geoCoordinates, street, city);
    }

    public static void NavigateTo(Activity context, GeoCoordinates coordinates, String street, String city) {
        // Catches any exception here, both ActivityNotFoundException when no app handles geo URIs
        // and errors from reading the setting.
        try {
            final NavigationModelOption configOption = SettingUtils.getNavigationConfigOption();

            if(coordinates != null && configOption == NavigationModelOption.Coordinates ) {
                // Each coordinate is used twice, to center the map and to place a labelled pin.
                // E.g. latitude 52.1, longitude 5.1, street "Main St" and city "Town" give
                // geo:52.1,5.1?q=52.1,5.1(Main%20St%20Town).
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:%1$s,%2$s?q=%1$s,%2$s(%3$s)", coordinates.GetLatitude(), coordinates.GetLongitude(), Uri.encode(street + " " + city))));
                context.startActivity(intent);
            }
            else {
                // The query text alone selects the place, with 0,0 given as the center.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%1$s", Uri.encode(street + " " + city))));
                context.startActivity(intent);
            }

        }
        catch(Exception ex){
            // Show an error when the location could not be opened
            Toast toast = Toast.makeText(context, context.getString(R.string.googlemaps_error), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Same choice and URIs as NavigateTo, but formats the PointF x and y directly instead of
     * converting them to GeoCoordinates first.
     */
    public static void NavigateTo2(Activity context, PointF coordinates, String street, String city) {
        try {
            final NavigationModelOption configOption = SettingUtils.getNavigationConfigOption();

            if(coordinates != null && configOption == NavigationModelOption.Coordinates ) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:%1$s,%2$s?q=%1$s,%2$s(%3$s)", coordinates.x, coordinates.y, Uri.encode(street + " " + city))));
                context.startActivity(intent);
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%1$s", Uri.encode(street + " " + city))));
                context.startActivity(intent);
            }

        }
        catch(Exception ex){
            // Show an error when the location could not be opened
            Toast toast = Toast.makeText(context, context.getString(R.string.googlemaps_error), Toast.LENGTH_LONG);
            toast.show();
        }

    }

}

/*
 * Converts between Date and the /Date(milliseconds±offset)/ text form. Reading fetches a key from
 * a JSONObject through JSONUtils, strips the wrapper and any offset, and builds the Date directly
 * from the milliseconds. Writing prints getTime() and, unless forceUTC is set, the local offset
 * from timezoneFormat.
 */
package mch.careware.android.Utils.Date;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDate
{
    public static final DateFormat timezoneFormat = new SimpleDateFormat( "Z" );

    public static Date parseJSONDate( JSONObject obj, String key )
    {
        return parseJSONDate( obj, key, false );
    }

    /**
     * A null object or blank key leaves date null; a JSONException from the lookup is rethrown as
     * NullPointerException, and when required is set a null result throws one as well.
     */
    public static Date parseJSONDate( JSONObject obj, String key, boolean required )
    {
        Date date = null;

        if ( obj != null && !StringUtils.IsNullOrWhiteSpace( key ) )
        {
            try
            {
                String s = JSONUtils.getString(obj, key);
                date = parseJSONDate(s);
            }
            catch ( JSONException e )
            {
                throw new NullPointerException("The read date was not valid ");
            }
        }

        if ( required && date == null )
        {
            throw new NullPointerException("The read date was null");
        }

        return date;
    }

    public static Date parseJSONDate( String value )
    {
        if ( !StringUtils.IsNullOrWhiteSpace( value ) )
        {
            // For /Date(1000+0100)/ the text between the first '(' and the last ')' is 1000+0100,
            // and the last '+' at index 4 cuts it to 1000; without a ')' lastIndexOf returns -1
            // and substring throws.
            String s = value.substring( value.indexOf( '(' ) + 1 );
            s = s.substring( 0, s.lastIndexOf( ')' ) );

            int index = s.lastIndexOf( '+' );

            if ( index < 0 )
            {
                // A single leading '-' is the sign of the value, not a timezone
                index = s.lastIndexOf( '-' );
                // For -1000 the only '-' is at index 0, so nothing is cut; for -1000-0500 the cut
                // at index 5 leaves -1000.
                if ( index <= 0 )
                    index = -1;
            }

            if ( index > 0 )
                s = s.substring( 0, index );

            long l = Long.parseLong( s );

            // The millisecond value is already UTC; the timezone suffix is informational only
            return new Date( l );
        }

        return null;
    }

    public static String parseJSONDate( Date dateTime )
    {
        return parseJSONDate( dateTime, false );
    }

    public static String parseJSONDate( Date dateTime, boolean forceUTC )
    {
        String s = null;

        if ( dateTime != null )
        {
            // Z prints the local offset at that instant, so the result looks like
            // /Date(1000+0100)/; with forceUTC the suffix is left off, giving /Date(1000)/.
            String timezone = (forceUTC ? "" : timezoneFormat.format(dateTime));
            s = String.format( "/Date(%s%s)/", Long.toString(dateTime.getTime()), timezone );
        }

        return s;
    }
}

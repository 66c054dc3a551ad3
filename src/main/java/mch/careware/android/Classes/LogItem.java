/*
 * Plain holder for one log entry: timestamp, severity and message text.
 */
package mch.careware.android.Classes;

import java.util.Date;

public class LogItem {
    public Date TimeStamp;
    public String Severity;
    public String Message;
}

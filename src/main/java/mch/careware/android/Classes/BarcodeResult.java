/*
 * Scan result holding the decoded text, its type name and whether it is GS1. These three are fixed
 * by the constructor and have no setters. Only the timestamp can be set later, and it stays null
 * until its setter is called.
 */
package mch.careware.android.Classes;

import java.util.Date;

public class BarcodeResult
{
    private boolean isGS1;
    private String type;
    private String result;
    private Date timeStamp;

    public boolean isGS1() {
        return isGS1;
    }

    public String getResult() {
        return result;
    }

    public String getType() {
        return type;
    }

    public BarcodeResult(String result, String type, boolean isGS1) {
        this.result = result;
        this.type = type;
        this.isGS1 = isGS1;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }
}

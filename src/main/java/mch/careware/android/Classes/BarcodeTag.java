/*
 * Barcode tag configuration that ReadFromJson fills from a JSON object, setting every field and
 * returning the same instance for chaining. Tags sort by name, ignoring case, through compareTo.
 * The boxed fields stay null until they are set or read from JSON.
 */
package mch.careware.android.Classes;

import org.json.JSONObject;

public class BarcodeTag implements Comparable<BarcodeTag>
{
    private int barcodeTagId;
    private String barcodeTagCode;
    private String barcodeTagName;
    private BarcodeType barcodeType;
    private Integer interval;
    private Boolean isMultiple;
    private Boolean useSound;
    private Boolean useVibrate;
    private Boolean isValid;

    public int getBarcodeTagId() {
        return barcodeTagId;
    }

    public void setBarcodeTagId(int barcodeTagId) {
        this.barcodeTagId = barcodeTagId;
    }

    public String getBarcodeTagCode() {
        return barcodeTagCode;
    }

    public void setBarcodeTagCode(String barcodeTagCode) {
        this.barcodeTagCode = barcodeTagCode;
    }

    public String getBarcodeTagName() {
        return barcodeTagName;
    }

    public void setBarcodeTagName(String barcodeTagName) {
        this.barcodeTagName = barcodeTagName;
    }

    public BarcodeType getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(BarcodeType barcodeType) {
        this.barcodeType = barcodeType;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Boolean getIsMultiple() {
        return isMultiple;
    }

    public void setIsMultiple(Boolean isMultiple) {
        this.isMultiple = isMultiple;
    }

    public Boolean getUseSound() {
        return useSound;
    }

    public void setUseSound(Boolean useSound) {
        this.useSound = useSound;
    }

    public Boolean getUseVibrate() {
        return useVibrate;
    }

    public void setUseVibrate(Boolean useVibrate) {
        this.useVibrate = useVibrate;
    }

    public Boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * Uses the org.json opt getters, so missing keys give defaults instead of exceptions: 0 for Id
     * and BarcodeType, an empty string for Code and Name, and false for the four booleans.
     */
    public BarcodeTag ReadFromJson(JSONObject jsonObject) {
        this.setBarcodeTagId(jsonObject.optInt("Id"));
        this.setBarcodeTagCode(jsonObject.optString("Code"));
        this.setBarcodeTagName(jsonObject.optString("Name"));
        this.setBarcodeType(BarcodeType.fromInteger(jsonObject.optInt("BarcodeType")));
        // Interval falls back to 2000 when the key is absent or its value cannot be read as an
        // int.
        this.setInterval(jsonObject.optInt("Interval", 2000));
        this.setIsMultiple(jsonObject.optBoolean("IsMultiple"));
        this.setIsValid(jsonObject.optBoolean("IsValid"));
        this.setUseSound(jsonObject.optBoolean("UseSound"));
        this.setUseVibrate(jsonObject.optBoolean("UseVibrate"));

        return this;
    }

    @Override
    public int compareTo(BarcodeTag barcodeTag) {
        // Both names are upper-cased before comparing, so "abc" and "ABC" give 0; a null name on
        // either side throws NullPointerException.
        return this.getBarcodeTagName().toUpperCase().compareTo(barcodeTag.getBarcodeTagName().toUpperCase());
    }
}

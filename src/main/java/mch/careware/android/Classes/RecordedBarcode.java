/*
 * Represents one scanned barcode tied to a recorded item and an employee contract, with its value,
 * tag, symbology, creation time and BarcodeType. ReadFromJSON and WriteToJSON move it to and from
 * JSON. getView turns it into a list row showing the value, a timestamp and an icon chosen by the
 * type. compareTo orders barcodes by creation time. The two internal ids and the type are not part
 * of either JSON method.
 */
package mch.careware.android.Classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class for the barcode
 */
public class RecordedBarcode implements Serializable,IJSONTransformer<RecordedBarcode>, Comparable<RecordedBarcode> {
    private static final long serialVersionUID = -92363806569948376L;

    private UUID barcode_id;
    private long internal_barcode_id;
    private String barcode_value;
    private int barcodeTagId;
    private String barcode_symbology;
    /**
     * An Integer, so unlike the other ids it may be null.
     */
    private Integer recorded_id;
    private long recorded_internalitem_id;
    private int employeecontract_id;
    private Date barcode_created_on;
    private BarcodeType barcodeType;

    public RecordedBarcode() {
    }

    public UUID getbarcodeID(){
        return this.barcode_id;
    }
    public void setbarcodeID(UUID value){
        this.barcode_id = value;
    }

    public long getInternal_barcode_id() {
        return internal_barcode_id;
    }

    public void setInternal_barcode_id(long internal_barcode_id) {
        this.internal_barcode_id = internal_barcode_id;
    }

    public Integer getrecordedID(){
        return this.recorded_id;
    }
    public void setrecordedID(Integer value){
        this.recorded_id = value;
    }

    public int getemployeecontractID(){
        return this.employeecontract_id;
    }
    public void setemployeecontractID(int value){
        this.employeecontract_id = value;
    }

    public long getrecordedinternalitemID(){
        return this.recorded_internalitem_id;
    }
    public void setrecordedinternalitemID(long value){
        this.recorded_internalitem_id = value;
    }

    public String getbarcodevalue(){
        // Returns the value with surrounding whitespace trimmed, or null when unset; getView and
        // WriteToJSON use the untrimmed field.
        return (this.barcode_value != null) ? this.barcode_value.trim() : null;
    }
    public void setbarcode_value(String value){
        this.barcode_value = value;
    }

    public String getbarcodesymbology(){
        return this.barcode_symbology;
    }
    public void setbarcodesymbology(String value){
        this.barcode_symbology = value;
    }

    public Date getbarcodecreatedon(){
        return this.barcode_created_on;
    }
    public void setbarcodecreatedon(Date value){
        this.barcode_created_on = value;
    }


    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean reverseDirection) throws JSONException {
        JSONObject result = new JSONObject();
        // org.json drops a key whose value is null, so an unset recorded_id leaves RecordedId out
        // of the result.
        result.put("BarcodeId",this.barcode_id);
        result.put("Code",this.barcode_value);
        result.put("TagId",this.barcodeTagId);
        result.put("Symbology",this.barcode_symbology);
        result.put("RecordedId",this.recorded_id);
        result.put("EmployeeContractId",this.employeecontract_id);
        result.put("CreatedOn", DateTime.FormatDateTime(this.barcode_created_on));
        return result;
    }

    @Override
    public RecordedBarcode ReadFromJSON(JSONObject o) throws JSONException  {
        return ReadFromJSON(o, false);
    }

    @Override
    public RecordedBarcode ReadFromJSON(JSONObject o, boolean reverseDirection) throws JSONException {
        // Fills this instance and returns it; nothing changes when JSONUtils.isNullOrEmpty holds
        // for o. Every key except Value is required and throws JSONException when absent. A
        // malformed BarcodeId makes UUID.fromString throw IllegalArgumentException, which is not
        // wrapped.
        if (!JSONUtils.isNullOrEmpty(o)) {
            this.barcode_id  = UUID.fromString(o.getString("BarcodeId"));
            this.barcode_value  = JSONUtils.optString(o,"Value");
            this.barcodeTagId = o.getInt("TagId");
            this.barcode_symbology = o.getString("Symbology");
            this.recorded_id  = o.getInt("RecordedId");
            this.employeecontract_id  = o.getInt("EmployeeContractId");
            try {
                // A ParseException from the date is rethrown as a JSONException with the same
                // message.
                this.barcode_created_on = DateTime.ParseDateTime(o.getString("CreatedOn"));
            } catch (ParseException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return this;
    }

    @SuppressLint("InflateParams")
    public View getView(Context context, int position) {

        // Inflates barcodecell without a parent, so the layout's root parameters are not applied;
        // a new row is built on every call.
        View rowView = LayoutInflater.from(context).inflate(R.layout.barcodecell, null);

        TextView tvBarcode = (TextView) rowView.findViewById(R.id.barcodeValue);
        TextView tvBarcodeTimeStamp = (TextView) rowView.findViewById(R.id.barcodeTimeStamp);
        ImageView ivBarcodeIcon = (ImageView) rowView.findViewById(R.id.barcodeIcon);
        tvBarcode.setText(barcode_value);
        // The timestamp text is the date part from FormatPrintValid and the time part from
        // FormatTimeInCulture, separated by a space.
        tvBarcodeTimeStamp.setText(DateTime.FormatPrintValid(barcode_created_on) + " " + DateTime.FormatTimeInCulture(barcode_created_on));

        if(ivBarcodeIcon != null) {
            // barcodeType must be set before this runs, because switching on a null enum throws
            // NullPointerException. Any type other than the four listed gets the unknown icon.
            switch (this.getBarcodeType()){
                case ServicedObject:
               ivBarcodeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.barcode_identification));
                    break;
                case In:
                    ivBarcodeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.barcode_in));
                    break;
                case Out:
                    ivBarcodeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.barcode_out));
                    break;
                case Poct:
                    ivBarcodeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.barcode_poct));
                    break;
                default:
                    ivBarcodeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.unknown));
                    break;
            }
        }

        // Odd positions get a white background (e.g. position 3, since 3 % 2 is 1), while even
        // positions keep the layout's own background, giving alternating rows.
        if (position % 2 == 1) {
            View background = rowView.findViewById(R.id.itemBackground);
            background.setBackgroundColor(ColorHelper.getColor(context, R.color.white));
        }

        return rowView;
    }

    public int getBarcodeTagId() {
        return barcodeTagId;
    }

    public void setBarcodeTagId(int barcodeTagId) {
        this.barcodeTagId = barcodeTagId;
    }

    @Override
    public int compareTo(RecordedBarcode another) {
        // Orders by creation time, earliest first; both created dates must be set, since comparing
        // with a null date throws NullPointerException.
        return this.getbarcodecreatedon().compareTo(another.getbarcodecreatedon());
    }

    public BarcodeType getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(BarcodeType barcodeType) {
        this.barcodeType = barcodeType;
    }
}

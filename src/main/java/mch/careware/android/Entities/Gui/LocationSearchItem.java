/*
 * Holds one location search result and shows it as a row in a list. ReadFromJSON fills the fields
 * from a server JSON object, and ReadFromJSONArray builds one new item for each element of an
 * array. CreateView inflates the row layout. It fills three text lines from the row, code and type
 * fields, and shows either a distance or a radio button, depending on flags set beforehand. A
 * click on the row is passed to the IDefaultListViewItemClick listener together with the stored
 * position. Sorting and the list ID both use locationID, and writing the item back to JSON throws.
 */
package mch.careware.android.Entities.Gui;

import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.R;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSearchItem implements Comparable<LocationSearchItem>, IJSONTransformer<LocationSearchItem>, IListViewItem, View.OnClickListener {

	private String				row1;
	private String				row2;
	private String				row3;
	/**
	 * Set from the JSON "DistanceUsed" flag; CreateView shows the distance only when this is true
	 * and the radio button is disabled.
	 */
	private boolean				distanceUsed;
	private Float				distanceKM;
    private String types;
	private static final String	DISTANCEKMPOSTFIX	= " km";
	private static final String	ADDRESSSEPARATOR	= ", ";
	private static final String	CLIENTINFOSEPARATOR	= " | ";
	private int					locationID;
	private int					rowID;
	private String				locationCode;
    private String phonenumber;
	private PointF				coordinates;
	private boolean				isRadioButtonEnabled;
	private boolean				isRadioButtonSelected;
	/**
	 * Index given by the adapter through setPosition and passed back to the listener in onClick.
	 */
	private int					position;
	private IDefaultListViewItemClick	listener;

	@Override
	public int compareTo(LocationSearchItem another) {
		// Orders items by numeric locationID ascending, so an item with ID 3 sorts before one with
		// ID 7 (the result is negative).
		return Integer.valueOf(this.locationID).compareTo(Integer.valueOf(another.locationID));
	}

	/**
	 * Colour applied to the whole inflated row in CreateView; it is not read from JSON.
	 */
	private int	backgroundColor;

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setLocationID(int value) {
		this.locationID = value;
	}

	public int getLocationID() {
		return this.locationID;
	}

	public synchronized String getRow1() {
		return row1;
	}

	public synchronized void setRow1(String row1) {
		this.row1 = row1;
	}

	public synchronized String getRow2() {
		return row2;
	}

	public synchronized void setRow2(String row2) {
		this.row2 = row2;
	}

	public synchronized String getRow3() {
		return row3;
	}

	public synchronized void setRow3(String row3) {
		this.row3 = row3;
	}

	public synchronized Float getDistanceKM() {
		return this.distanceKM;
	}

	public synchronized void setDistanceKM(Float distanceKM) {
		this.distanceKM = distanceKM;
	}

	public synchronized int getRowID() {
		return rowID;
	}

	public synchronized void setRowID(int rowID) {
		this.rowID = rowID;
	}

	public synchronized boolean isDistanceUsed() {
		return distanceUsed;
	}

	private char charCategory;

	public char getCharCategory() {
		return charCategory;
	}

	public void setCharCategory(char ccharCategory) {
		this.charCategory = ccharCategory;
	}

	public synchronized void setDistanceUsed(boolean isDistanceUsed)
	{
		this.distanceUsed = isDistanceUsed;
	}

	public void setLocationCode(String LocationCode) {
		locationCode = LocationCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public PointF getCoordinates()
	{
		return coordinates;
	}

	public void setRadioButtonSelected(boolean isRadioButtonSelected)
	{
		this.isRadioButtonSelected = isRadioButtonSelected;
	}

	public void setRadioButtonEnabled(boolean isRadioButtonEnabled)
	{
		this.isRadioButtonEnabled = isRadioButtonEnabled;
	}

	@Override
	public boolean IsSame(View view) {
		// Never reports a match with a view or another item, whatever its location.
		return false;
	}

	@Override
	public boolean IsSame(IListViewItem item) {
		return false;
	}

	@Override
	public void setPosition(int i) {
		this.position = i;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void setDefaultListViewClick(IDefaultListViewItemClick listener) {
		this.listener = listener;
	}

	/**
	 * Items only flow from JSON into the app, so both write methods throw.
	 */
	@Override
	public JSONObject WriteToJSON() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public JSONObject WriteToJSON(boolean allProperties) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public LocationSearchItem ReadFromJSON(JSONObject jsonObject) throws JSONException {
		// The flag is ignored by the overload, which reads the same keys either way.
		return ReadFromJSON(jsonObject, false);
	}
	
	@Override
	public LocationSearchItem ReadFromJSON(JSONObject jsonObject, boolean OnlyDefaultProperties) throws JSONException {
        // When the object is judged null or empty, no field changes and the same instance is
        // returned with its earlier values.
        if(!JSONUtils.isNullOrEmpty(jsonObject))
		{
            // getInt, getString and getBoolean throw JSONException when their key is absent, so a
            // missing LocationID, LocationCode, Row1 to Row3, Types or DistanceUsed aborts the
            // read. The remaining keys go through JSONUtils helpers.
            locationID = jsonObject.getInt("LocationID");
            locationCode = jsonObject.getString("LocationCode");
            row1 = jsonObject.getString("Row1");
            row2 = jsonObject.getString("Row2");
            row3 = jsonObject.getString("Row3");
            distanceKM = JSONUtils.optFloat(jsonObject, "DistanceKM");
            types = jsonObject.getString("Types");
			distanceUsed = jsonObject.getBoolean("DistanceUsed");
			charCategory = JSONUtils.getCharacter(jsonObject, "CharCategory");
			phonenumber = JSONUtils.optString(jsonObject, "PhoneNumber");
			coordinates = JSONUtils.optPointF(jsonObject, "Coordinates");
		}
		return this;
	}
	
	public static LocationSearchItem[] ReadFromJSONArray(JSONArray jsonObjects) throws Exception
	{
        // A null array yields null rather than an empty array, so callers must check for it.
        if (JSONUtils.isNull(jsonObjects))
		{
			return null;
		}
        LocationSearchItem[] result = new LocationSearchItem[jsonObjects.length()];

        // Each element gets a fresh item; an exception on any element aborts the whole call and no
        // partial array is returned.
        for(int i =0; i<jsonObjects.length(); i++)
		{
			result[i] = new LocationSearchItem();
            result[i].ReadFromJSON(jsonObjects.getJSONObject(i));
		}

		return result;
	}

	public View CreateView(LayoutInflater aLayoutInflater, ViewGroup viewGroup) {

		View returnView;

		// The layout is inflated without a parent, so the viewGroup argument is not used.
		returnView  = aLayoutInflater.inflate(R.layout.locationsearchlistitem, null);

		returnView.setBackgroundColor(backgroundColor);
		TextView textTop = (TextView)returnView.findViewById(R.id.SearchItemRow1);
		textTop.setText(getRow1().trim());

		TextView textMiddle = (TextView)returnView.findViewById(R.id.SearchItemRow2);
		// The middle line joins code and types, for example "A12" and "Home" become "A12 | Home".
		textMiddle.setText(getLocationCode() + CLIENTINFOSEPARATOR + this.types);

		TextView textBottom = (TextView)returnView.findViewById(R.id.SearchItemRow3);
		// The bottom line puts Row3 first, then Row2, for example "Main St 5, 1000".
		textBottom.setText(getRow3().trim() + ADDRESSSEPARATOR + getRow2().trim());

		// Distance and radio button exclude each other; with the radio button enabled, no distance
		// is shown even if distanceUsed is true.
		if (!isRadioButtonEnabled && isDistanceUsed())
		{
			View vparent = returnView.findViewById(R.id.ClientSearchItemDistanceUsed);
			vparent.setVisibility(View.VISIBLE);
			TextView textDistance = (TextView)returnView.findViewById(R.id.ClientSearchItemDistanceKM);
			// The Float is turned into text and suffixed, so 2.5 becomes "2.5 km".
			textDistance.setText(getDistanceKM() + DISTANCEKMPOSTFIX);
			textDistance.setVisibility(View.VISIBLE);
		}
		if (isRadioButtonEnabled) {
			RadioButton radioButton = (RadioButton)returnView.findViewById(R.id.ClientSearchItemRadioButton);
			radioButton.setVisibility(View.VISIBLE);
			radioButton.setChecked(this.isRadioButtonSelected);
		}
		// The row becomes clickable only when a listener was set, which keeps onClick from running
		// with a null listener.
		if (listener != null) {
			returnView.setOnClickListener(this);
		}

		return returnView;

	}

	@Override
	public long GetListID() {
		// The list ID is the location ID widened to long.
		return locationID;
	}

	@Override
	public void onClick(View v) {
		listener.OnDefaultListViewItemClick(v, position);
	}

    public void setPhonenumber(String phonenumber)
    {
        this.phonenumber = phonenumber;
    }

    public String getPhonenumber()
    {
        return phonenumber;
    }

    public String getTypes() {
        return types;
    }
    public void setTypes(String types) {
        this.types = types;
    }

}

/*
 * Fills a client search result from a JSON object and draws it as one list row. ReadFromJSONArray
 * builds one item per array element, and each item's ReadFromJSON copies the fields and turns the
 * gender code into localized text through the Context given at construction. CreateView then
 * inflates the row layout, fills the quick info, name and address lines, and shows either the
 * distance or a radio button, depending on flags set beforehand. Sorting uses rowID, the list ID
 * is personID, and clicks are passed to the listener together with the row's position.
 */
package mch.careware.android.Entities.Gui;

import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;

import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSearchItem
  implements Comparable<ClientSearchItem>, IJSONTransformer<ClientSearchItem>, IListViewItem, View.OnClickListener
{
  private Context context;
  private static final char CLIENTINFOSEPARATOR = '|';
  private static final String DISTANCEKMPOSTFIX = " km";
  private static final String ADDRESSSEPARATOR = ", ";

  private int personID;
  private String bsn;
  private String row1;
  private String row2;
  private String row3;
  private Date dateOfBirth;
  /**
   * Display text for the date of birth, kept next to the parsed Date because the quick info line
   * shows this text and not the Date.
   */
  private String dateOfBirthValue;
  private String clientNumber;
  private String gender;
  private Float distanceKM;
  private char charCategory;
  private int rowID;
  private boolean distanceUsed;
  private int position;
  /**
   * Set through setDefaultListViewClick; CreateView registers this item as the click handler only
   * when it is non-null.
   */
  private IDefaultListViewItemClick listener;
  private int backgroundColor;
  /**
   * When enabled, CreateView shows the radio button and skips showing the distance, even if
   * distanceUsed is true.
   */
  private boolean isRadioButtonEnabled;
  private boolean isRadioButtonSelected;
  
  private String phonenumber;
  private String phonenumber_work;
  private String phonenumber_mobile;
  private PointF coordinates;

  public ClientSearchItem(Context ctx)
  {
    context = ctx;
  }
  
  public int getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public synchronized int getPersonID() {
    return personID;
  }

  public synchronized void setPersonID(int personID) {
    this.personID = personID;
  }

  public synchronized String getBSN() {
    return bsn;
  }

  public synchronized void setBSN(String bsn) {
    this.bsn = bsn;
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

  public synchronized Date getDateOfBirth() {
    return dateOfBirth;
  }

  public synchronized void setDateOfBirth(Date dateOfBirth) {
    this.dateOfBirth = dateOfBirth;
  }

  public synchronized String getClientNumber() {
    return clientNumber;
  }

  public synchronized void setClientNumber(String clientNumber) {
    this.clientNumber = clientNumber;
  }

  public synchronized String getGender() {
    return gender;
  }

  public synchronized void setGender(String gender) {
    this.gender = gender;
  }

  public synchronized Float getDistanceKM() {
    return distanceKM;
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
  
  public char getCharCategory() {
    return charCategory;
  }

  public void setCharCategory(char charCategory) {
    this.charCategory = charCategory;
  }

  public synchronized void setDistanceUsed(boolean distanceUsed) {
    this.distanceUsed = distanceUsed;
  }
  
  public String getPhoneNumber()
  {
    return phonenumber;
  }
  
  public String getPhoneNumberWork()
  {
    return phonenumber_work;
  }
  
  public String getPhoneNumberMobile()
  {
    return phonenumber_mobile;
  }
  
  public PointF getCoordinates()
  {
    return coordinates;
  }

  @Override
  public int compareTo(ClientSearchItem other) {
    // Sorts ascending by rowID; Integer.compareTo avoids the overflow a subtraction could hit. For
    // example, rowIDs 2 and 5 give a negative result.
    return Integer.valueOf(this.rowID).compareTo(Integer.valueOf(other.rowID));
  }

  public void setRadioButtonSelected(boolean isSelected) {
    this.isRadioButtonSelected = isSelected;
  }

  public void setRadioButtonEnabled(boolean isEnabled) {
    this.isRadioButtonEnabled = isEnabled;
  }

  @Override
  public void setPosition(int position) {
    this.position = position;
  }

  @Override
  public int getPosition() {
    return this.position;
  }

  @Override
  public void setDefaultListViewClick(IDefaultListViewItemClick listener) {
    this.listener = listener;
  }

  @Override
  public JSONObject WriteToJSON() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public JSONObject WriteToJSON(boolean forceWriteNulls)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public ClientSearchItem ReadFromJSON(JSONObject aJSONSource)
      throws JSONException {
    return ReadFromJSON(aJSONSource, false);
  }

  @Override
  public ClientSearchItem ReadFromJSON(JSONObject aJSONSource,
      boolean ignoreExtraKeys) throws JSONException {
    // Nothing is read when JSONUtils.isNullOrEmpty reports the source, and the item is returned
    // unchanged.
    if (!JSONUtils.isNullOrEmpty(aJSONSource)) {
      try {
        // PersonID, BSN, Row1 to Row3, ClientNumber, Gender, RowID and DistanceUsed are read with
        // the throwing getters. A missing key therefore ends the read with a JSONException and
        // leaves only the fields set so far.
        this.personID = aJSONSource.getInt("PersonID");
        this.bsn = aJSONSource.getString("BSN");
        this.row1 = aJSONSource.getString("Row1");
        this.row2 = aJSONSource.getString("Row2");
        this.row3 = aJSONSource.getString("Row3");
        // The date fields are set only when DateOfBirth is present and not JSON null; otherwise
        // they keep their earlier values, which are null on a fresh item.
        if (aJSONSource.has("DateOfBirth") && !aJSONSource.isNull("DateOfBirth"))
        {
          String date = JSONUtils.getString(aJSONSource, "DateOfBirth");
          this.dateOfBirthValue = DateTime.getDateOfBirthText(date);
          this.dateOfBirth = DateTime.ParseDateTime(date);
        }
        this.clientNumber = aJSONSource.getString("ClientNumber");
        // Matching is case-insensitive: "F" or "f" becomes the short female string and "M" or "m"
        // the short male one from resources. Any other code becomes "-".
        gender = aJSONSource.getString("Gender");
        if (gender.toLowerCase().equals("f"))
          gender = context.getString(R.string.gender_short_female);
        else if (gender.toLowerCase().equals("m"))
          gender = context.getString(R.string.gender_short_male);
        else
          gender = "-";
        // Distance, phone numbers and coordinates are optional and are read with the JSONUtils opt
        // helpers.
        this.distanceKM = JSONUtils.optFloat(aJSONSource, "DistanceKM");
        this.rowID = aJSONSource.getInt("RowID");
        this.distanceUsed = aJSONSource.getBoolean("DistanceUsed");
        this.charCategory = JSONUtils.getCharacter(aJSONSource, "CharCategory");
        
        this.phonenumber = JSONUtils.optString(aJSONSource, "PhoneNumber");
        this.phonenumber_work = JSONUtils.optString(aJSONSource, "PhoneNumberWork");
        this.phonenumber_mobile = JSONUtils.optString(aJSONSource, "PhoneNumberMobile");
        this.coordinates = JSONUtils.optPointF(aJSONSource, "Coordinates");
        
      } catch (ParseException e) {
        throw new JSONException(e.getMessage());
      }
    }
    return this;
  }
  
  public static ClientSearchItem[] ReadFromJSONArray(JSONArray data, Context context) throws Exception {
    // Returns null, not an empty array, when JSONUtils.isNullOrEmpty reports the input, so callers
    // must check for null.
    if (JSONUtils.isNullOrEmpty(data))
      return null;

    ClientSearchItem[] result = new ClientSearchItem[data.length()];
    for (int i = 0; i < data.length(); i++) {
      // Each element gets a new item sharing the same Context and is read without ignoring extra
      // keys; a bad element aborts the whole array with the exception.
      result[i] = new ClientSearchItem(context);
      result[i].ReadFromJSON(data.getJSONObject(i));
    }
    return result;
  }

  @Override
  public View CreateView(LayoutInflater layoutInflater, ViewGroup parent) {
    // Inflates a new view on every call, without attaching it to parent.
    View convertView = layoutInflater.inflate(R.layout.clientsearchlistitem, null);
    convertView.setBackgroundColor(this.backgroundColor);
    TextView textView = (TextView) convertView.findViewById(R.id.ClientSearchItemQuickInfo);
    textView.setText(FormatQuickViewText());

    TextView textName = (TextView) convertView.findViewById(R.id.ClientSearchItemName);
    textName.setText(this.row1.trim());

    TextView textAddress1 = (TextView) convertView.findViewById(R.id.ClientSearchItemAddress1);
    // The address line is row3, a comma and space, then row2, each trimmed; row1 is the name line.
    textAddress1.setText(this.row3.trim() + ClientSearchItem.ADDRESSSEPARATOR+ this.row2.trim());
    
    // Distance is shown only when radio buttons are off and the search used distance, as the
    // distance value followed by " km".
    if (!this.isRadioButtonEnabled && this.distanceUsed) {
      convertView.findViewById(R.id.ClientSearchItemDistanceUsed).setVisibility(View.VISIBLE);
      TextView distanceView = (TextView) convertView.findViewById(R.id.ClientSearchItemDistanceKM);
      distanceView.setText(this.distanceKM + ClientSearchItem.DISTANCEKMPOSTFIX);
      distanceView.setVisibility(View.VISIBLE);
    }

    if (this.isRadioButtonEnabled) {
      RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.ClientSearchItemRadioButton);
      radioButton.setVisibility(View.VISIBLE);
      radioButton.setChecked(this.isRadioButtonSelected);
    }

    if (this.listener != null) {
      convertView.setOnClickListener(this);
    }

    return convertView;
  }

  /**
   * Builds the quick info line as date text, '|', client number, then '|', a space and gender. For
   * date text A, number 123 and gender G the result is "A|123| G"; without date text it is "123|
   * G".
   */
  private String FormatQuickViewText() {
    StringBuilder result = new StringBuilder();
    if (!StringUtils.IsNullOrWhiteSpace(this.dateOfBirthValue)) {
      result.append(this.dateOfBirthValue);
      result.append(ClientSearchItem.CLIENTINFOSEPARATOR);
    }
    result.append(this.clientNumber);
    if (!StringUtils.IsNullOrWhiteSpace(this.gender)) {
      result.append(ClientSearchItem.CLIENTINFOSEPARATOR);
      result.append(" ");
      result.append(this.gender);
    }

    return result.toString();
  }

  @Override
  public long GetListID() {
    // The list ID is the person ID, so two results for the same person share an ID.
    return this.personID;
  }

  @Override
  public boolean IsSame(IListViewItem compareItem) {
    // Reports no match for any item or view.
    return false;
  }

  @Override
  public boolean IsSame(View convertView) {
    return false;
  }

  @Override
  public void onClick(View v) {
    // Passes the position last given through setPosition, so setPosition must be called before a
    // click.
    listener.OnDefaultListViewItemClick(v, this.position);
  }

  public synchronized String getDateOfBirthValue() {
    return dateOfBirthValue;
  }

  public synchronized void setDateOfBirthValue(String dateOfBirthValue) {
    this.dateOfBirthValue = dateOfBirthValue;
  }

}

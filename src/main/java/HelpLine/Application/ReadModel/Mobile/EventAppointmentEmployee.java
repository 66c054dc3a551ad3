/*
 * Models one employee attached to an appointment and turns it into UI pieces. ReadFromJSON fills
 * the id, title, last name and phone numbers from a JSON object and passes each phone entry to
 * PhoneNumber.ReadFromJSON. getView inflates a list row that shows the title and one labelled line
 * per phone kind. GetPhoneOptions builds a titled phoneItem for each number. Both UI methods work
 * from the phoneNumbers list that ReadFromJSON sets.
 */
package HelpLine.Application.ReadModel.Mobile;

import HelpLine.Application.ReadModel.Shared.PhoneNumber;
import HelpLine.Application.ReadModel.Shared.PhoneNumberType;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Control.phoneItem;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventAppointmentEmployee {

    private UUID id;
    private String title;
    private String lastName;
    private List<PhoneNumber> phoneNumbers;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    /**
     * Inflates a new row from eventemployeeitem on every call instead of reusing a view, and uses
     * pos only to choose the background of odd rows.
     */
    public View getView(Context context, int pos) {
        // Each slot keeps the last number of its kind, so with two Mobile entries only the later
        // one is shown, and entries of kind Other get no label.
        String homePhone = null, mobilePhone = null, faxPhone = null, workPhone = null;
        final View v = View.inflate(context, R.layout.eventemployeeitem, null);
        TextView name = (TextView) v.findViewById(R.id.eventEmployeeName);
        ImageButton dialButton = (ImageButton) v.findViewById(R.id.eventDialEmployee);

        TextView homePhoneLabel = (TextView) v.findViewById(R.id.eventEmployeePhone);
        TextView mobilePhoneLabel = (TextView) v.findViewById(R.id.eventEmployeePhoneMobile);
        TextView workPhoneLabel = (TextView) v.findViewById(R.id.eventEmployeePhoneWork);
        TextView faxPhoneLabel = (TextView) v.findViewById(R.id.eventEmployeePhoneFax);

        // make every second item a different color
        if (pos % 2 == 1) {
            v.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(context, R.color.supportive_light_blue));
        }

        // The row shows the title, not the last name.
        name.setText(this.getTitle());

        // With no numbers, the dial button and all four labels are hidden. With at least one
        // number, the dial button keeps the visibility the layout gives it.
        if (phoneNumbers != null && phoneNumbers.size() != 0) {
            for (PhoneNumber phoneNumber : phoneNumbers) {
                if (phoneNumber.getType() == PhoneNumberType.Home) {
                    homePhone = phoneNumber.getNumber();
                } else if (phoneNumber.getType() == PhoneNumberType.Mobile) {
                    mobilePhone = phoneNumber.getNumber();
                } else if (phoneNumber.getType() == PhoneNumberType.Fax) {
                    faxPhone = phoneNumber.getNumber();
                } else if (phoneNumber.getType() == PhoneNumberType.Work) {
                    workPhone = phoneNumber.getNumber();
                }
            }

            // Each label is the short kind string, a space and the number, e.g. a home number
            // "0612" becomes the short telephone string followed by " 0612".
            if (!StringUtils.IsNullOrWhiteSpace(homePhone)) {
                homePhoneLabel.setText(context.getString(R.string.phonenumber_short_telephone) + " " + homePhone);
            }

            if (!StringUtils.IsNullOrWhiteSpace(mobilePhone)) {
                mobilePhoneLabel.setText(context.getString(R.string.phonenumber_short_mobile) + " " + mobilePhone);
            }

            if (!StringUtils.IsNullOrWhiteSpace(faxPhone)) {
                faxPhoneLabel.setText(context.getString(R.string.phonenumber_short_fax) + " " + faxPhone);
            }


            if (!StringUtils.IsNullOrWhiteSpace(workPhone)) {
                workPhoneLabel.setText(context.getString(R.string.phonenumber_short_work) + " " + workPhone);
            }

            // A label is shown only when its number is not null or whitespace, so a list holding
            // only Other numbers shows no labels but still leaves the dial button visible.
            homePhoneLabel.setVisibility(StringUtils.IsNullOrWhiteSpace(homePhone) ? View.GONE : View.VISIBLE);
            mobilePhoneLabel.setVisibility(StringUtils.IsNullOrWhiteSpace(mobilePhone) ? View.GONE : View.VISIBLE);
            faxPhoneLabel.setVisibility(StringUtils.IsNullOrWhiteSpace(faxPhone) ? View.GONE : View.VISIBLE);
            workPhoneLabel.setVisibility(StringUtils.IsNullOrWhiteSpace(workPhone) ? View.GONE : View.VISIBLE);
        } else {
            dialButton.setVisibility(View.GONE);
            homePhoneLabel.setVisibility(View.GONE);
            mobilePhoneLabel.setVisibility(View.GONE);
            workPhoneLabel.setVisibility(View.GONE);
            faxPhoneLabel.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Unlike getView, this includes every number in list order, several of the same kind included;
     * it returns an empty list when phoneNumbers is null.
     */
    public List<phoneItem> GetPhoneOptions(Context context) {
        List<phoneItem> phoneItems = new ArrayList<>();
        if (phoneNumbers != null) {
            for (PhoneNumber phoneNumber : phoneNumbers) {

                phoneItem pi = new phoneItem();
                pi.setNumber(phoneNumber.getNumber());

                // Home, Mobile and Work get the full label strings and Fax gets the short fax
                // string, while an Other number keeps whatever title phoneItem starts with.
                if (phoneNumber.getType() == PhoneNumberType.Home) {
                    pi.setTitle(context.getString(R.string.phonenumber));
                } else if (phoneNumber.getType() == PhoneNumberType.Mobile) {
                    pi.setTitle(context.getString(R.string.phonenumber_mobile));
                } else if (phoneNumber.getType() == PhoneNumberType.Work) {
                    pi.setTitle(context.getString(R.string.phonenumber_work));
                } else if (phoneNumber.getType() == PhoneNumberType.Fax) {
                    pi.setTitle(context.getString(R.string.phonenumber_short_fax));
                }

                phoneItems.add(pi);
            }
        }
        return phoneItems;
    }

    /**
     * The Id must be a valid UUID string, because a missing key gives an empty string and
     * UUID.fromString throws; a missing Title or LastName becomes an empty string.
     */
    public EventAppointmentEmployee ReadFromJSON(JSONObject json) {

        this.setId(UUID.fromString(json.optString("Id")));
        this.setTitle(json.optString("Title"));
        this.setLastName(json.optString("LastName"));

        // Always a new list, empty when PhoneNumbers is absent, so after this call the phone list
        // is never null.
        this.phoneNumbers = new ArrayList<>();
        JSONArray jphoneNumbers = json.optJSONArray("PhoneNumbers");
        if (jphoneNumbers != null) {
            for (int i = 0; i < jphoneNumbers.length(); i++) {
                PhoneNumber phoneNumber = new PhoneNumber().ReadFromJSON(jphoneNumbers.optJSONObject(i));
                this.phoneNumbers.add(phoneNumber);
            }
        }

        return this;
    }
}

/*
 * One contact of a location, made of a function, a name, a landline and a mobile number, rendered
 * as a row in a phone list. getView inflates the phoneitem layout, fills a title and a subtitle,
 * and wires the dial button. With exactly one number, the button opens the dialer on it directly.
 * With both numbers, it opens a PhoneNumberUtils popup to choose one. With neither number, the
 * button is hidden. The Context given at construction supplies the label strings and starts the
 * activities.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Control.phoneItem;
import mch.careware.android.R;
import mch.careware.android.Utils.PhoneNumberUtils;

public class LocationContactItem {
	
	private String function;
	private String name;
	private String phoneNumber;
	private String phoneNumberMobile;
	
	private Context context;
	
	public LocationContactItem(Context context){
	
		this.context = context;
		
	}
	
	public String getFunction() {
		return function;
	}
	public void setFunction(String function) {
		this.function = function;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getPhoneNumberMobile() {
		return phoneNumberMobile;
	}
	public void setPhoneNumberMobile(String phoneNumberMobile) {
		this.phoneNumberMobile = phoneNumberMobile;
	}
	
	public View getView(LayoutInflater inflater){
		
		View itemView = inflater.inflate(R.layout.phoneitem, null);
		
		
		TextView txtTitle  = (TextView) itemView.findViewById(R.id.phoneItemTitle);
		// A function "Nurse" with name "Ann" gives "Nurse | Ann". A null name leaves only the
		// function.
		String title = this.function + ((this.name != null)? " | " + this.name : "");
		txtTitle.setText(title);
		
		
		String subTitle = "";
		if(phoneNumber != null) {
			// The newline is added only when a mobile number follows, so both numbers end up on
			// separate lines.
			subTitle += context.getString(R.string.phonenumber_short_telephone) + " " + phoneNumber + ((phoneNumberMobile != null) ? "\n" : "");
		}
		
		if(phoneNumberMobile != null) {
			subTitle += context.getString(R.string.phonenumber_short_mobile) + " " + phoneNumberMobile;
		}
		
		TextView txtSubTitle  = (TextView) itemView.findViewById(R.id.phoneItemSubTitle);
		txtSubTitle.setText(subTitle);
		
		
		return setPhoneOptions(itemView);
	}

	private View setPhoneOptions(View itemView) {
		
		ImageButton btn = (ImageButton)itemView.findViewById(R.id.dialContactButton);
		// The numbers are read from the fields at click time, so setter calls made after getView
		// change what gets dialled.
		if(this.phoneNumber != null || this.phoneNumberMobile != null) {
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						if(phoneNumberMobile == null){
							context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phoneNumber)));
						}else if(phoneNumber == null) {
							context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phoneNumberMobile)));
						}else {
							optionsDialPhone();
						}
					}
					catch (Exception ex){
						// A failure to start the dialer is logged and swallowed, so the click
						// never propagates an exception.
						Log.e("LocationContactItem", "Could not start dial activity", ex);
					}
				}
	           
	        });
		}else {
			// INVISIBLE keeps the button's layout space, so rows with and without numbers stay
			// aligned.
			btn.setVisibility(View.INVISIBLE);
		}
		return itemView;
	}

	/**
	 * Only reached when both numbers are set. It builds a two-entry list with the landline first
	 * and the mobile second for the popup.
	 */
	private void optionsDialPhone() {
		
		PhoneNumberUtils phoneUtils = new PhoneNumberUtils();
		List<phoneItem> phones = new ArrayList<phoneItem>();
		
		phoneItem p = new phoneItem();
		p.setNumber(phoneNumber);
		p.setTitle(context.getString(R.string.phonenumber));
		phones.add(p);
		
		p = new phoneItem();
		p.setNumber(phoneNumberMobile);
		p.setTitle(context.getString(R.string.phonenumber_mobile));
		phones.add(p);
		
		
		phoneUtils.showPopup(phones, context);
	}

	
	
}

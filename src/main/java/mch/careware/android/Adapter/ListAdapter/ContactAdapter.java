/*
 * Lists ContactItem rows and turns server JSON into ContactItem objects. Row data passes through
 * two lists: setList copies into contactItems, and notifyDataSetChanged copies that into
 * finalContactItems, which backs every read, so a new list shows only after the notify call.
 * getContactItem is static and uses no adapter state; it reads required fields with throwing
 * getters and optional ones only after a presence check.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.ContactContract;
import mch.careware.android.Classes.ContactItem;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends BaseAdapter {
	/**
	 * The adapter's own list, filled by copying in setList, so later changes to the caller's list
	 * object don't reach it.
	 */
	private List<ContactItem> contactItems = new ArrayList<ContactItem>(0);
	/**
	 * Snapshot the adapter reports from; it is rebuilt only by notifyDataSetChanged.
	 */
	private List<ContactItem> finalContactItems = new ArrayList<ContactItem>(0);

    public ContactAdapter() {
    	
    }
    
    public ContactAdapter(List<ContactItem> contacts) {
    	// The contacts are copied in, but the count stays 0 until notifyDataSetChanged.
    	setList(contacts);
    }

	@Override
	public int getCount() {
		return finalContactItems.size();
	} // getCount

	@Override
	public Object getItem(int pos) {
		return finalContactItems.get(pos);
	} // getItem

	@Override
	public long getItemId(int pos) {
		return pos;
	} // getItemId

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (finalContactItems != null && finalContactItems.size() > pos && pos > -1) {
			return finalContactItems.get(pos).getView(pos);
		} else {
			return null;
		} // if
	} // getView

	@Override
	public void notifyDataSetChanged(){
		finalContactItems.clear();
		finalContactItems.addAll(contactItems);
		super.notifyDataSetChanged();
	} // notifyDataSetChanged

	public void setList(List<ContactItem> contacts) {
		contactItems.clear();
		// A null input leaves the list empty instead of failing.
		if(contacts != null) { contactItems.addAll(contacts); }
	} // setList

	/**
	 * Returns null when a required field is missing or unparsable, or on any other exception, so
	 * callers must check for null. For example, an object without "Title" makes getString throw
	 * JSONException, the trace is printed and null comes back.
	 */
	public static ContactItem getContactItem(JSONObject contactJson, Context context) {
		ContactItem contactItem = null;

		try {
			contactItem = new ContactItem(context);

			// ContactID, GroupLetter and Title are required: getInt and getString throw when they
			// are absent.
			contactItem.setID(contactJson.getInt("ContactID"));
			contactItem.setLetter(contactJson.getString("GroupLetter"));
			contactItem.setTitle(contactJson.getString("Title"));
			
			// Each optional field is read only when JSONUtils.optString gives a non-null result
			// for its key; otherwise its setter is skipped.
			if(JSONUtils.optString(contactJson,"PhoneNumber") != null) {
				contactItem.setPhoneNumber(contactJson.getString("PhoneNumber"));				
			} // if
			
			if(JSONUtils.optString(contactJson,"PhoneNumberMobile") != null) {
				contactItem.setPhoneNumberMobile(contactJson.getString("PhoneNumberMobile"));				
			} // if
			
			if(JSONUtils.optString(contactJson,"PhoneNumberWork") != null) {
				contactItem.setPhoneNumberWork(contactJson.getString("PhoneNumberWork"));				
			} // if
			
			if(JSONUtils.optString(contactJson,"PhoneNumberPDA") != null) {
				contactItem.setPhoneNumberPDA(contactJson.getString("PhoneNumberPDA"));				
			} // if
			
			if(JSONUtils.optString(contactJson,"PhoneNumberAdditional") != null) {
				contactItem.setPhoneNumberAdditional(contactJson.getString("PhoneNumberAdditional"));				
			} // if

			if(JSONUtils.optString(contactJson,"Email") != null) {
				contactItem.setEmail(contactJson.getString("Email"));
			} // if

			if(JSONUtils.optString(contactJson,"Email2") != null) {
				contactItem.setEmail2(contactJson.getString("Email2"));
			} // if

			// optJSONArray gives null for a missing or non-array key, and the contact is then
			// returned with no contracts added.
			JSONArray contractsJson = contactJson.optJSONArray("Contracts");

			if (contractsJson != null) {

				for (int i = 0; i < contractsJson.length(); i++) {
					JSONObject contractJson = contractsJson.getJSONObject(i);
					ContactContract contract = new ContactContract();
					// Each contract needs both ContactContractID and ContactContractNumber; one
					// bad entry throws, and the whole contact comes back null.
					contract.setContractID(contractJson.getInt("ContactContractID"));
					contract.setContractNumber(contractJson.getString("ContactContractNumber"));
					contactItem.getContracts().add(contract);
				}

			}

			return contactItem;
		} catch(JSONException e) { 
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} // try

		return null;
	} // getContactItem

}

/*
 * Holds one employee entry parsed from JSON by getToaEmployeeItem: contract ID, title, number, up
 * to four phone numbers, a comma-separated competence string and a validity range. The phone
 * setters turn blank input into null, so hasPhoneOptions and getPhoneOptions only need null checks
 * before building labelled phoneItem entries. Competence matching keeps state: setIsCompetent
 * compares a required list against competences and stores the outcome, which getIsCompetent then
 * reports. competences should therefore be filled before setIsCompetent is called.
 */
package mch.careware.android.Classes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Control.phoneItem;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ToaEmployee {

	private int contractID;
	private String title;
	private String number;
	private String phoneNumber;
	private String phoneNumberMobile;
	private String phoneNumberWork;
	private String phoneNumberPDA;
	/**
	 * Comma-separated list that setIsCompetent matches entry by entry. That method may also
	 * replace a null value here with an empty string.
	 */
	private String competences;
	/**
	 * getToaEmployeeItem never leaves either bound null: a missing ValidFrom becomes
	 * DateTime.MinDate() and a missing ValidTo becomes DateTime.MaxDate(), so an absent bound
	 * reads as open-ended.
	 */
	private Date validFrom;
	private Date validTo;
	/**
	 * Starts as true, so an employee never passed through setIsCompetent counts as competent.
	 */
	private Boolean isCompetent = true;

	public int getContractID() {
		return contractID;
	}

	public void setContractID(int contractID) {
		this.contractID = contractID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	/**
	 * Null, empty or whitespace-only input is stored as null, and anything else is trimmed, e.g. "
	 * 0612 " becomes "0612". The other three phone setters follow the same rule.
	 */
	public void setPhoneNumber(String value) {
		this.phoneNumber = !StringUtils.IsNullOrWhiteSpace(value) ? value.trim()
				: null;
	}

	public String getPhoneNumberWork() {
		return this.phoneNumberWork;
	}

	public void setPhoneNumberWork(String value) {
		this.phoneNumberWork = !StringUtils.IsNullOrWhiteSpace(value) ? value
				.trim() : null;
	}

	public String getPhoneNumberMobile() {
		return this.phoneNumberMobile;
	}

	public void setPhoneNumberMobile(String value) {
		this.phoneNumberMobile = !StringUtils.IsNullOrWhiteSpace(value) ? value
				.trim() : null;
	}

	public String getPhoneNumberPDA() {
		return this.phoneNumberPDA;
	}

	public void setPhoneNumberPDA(String value) {
		this.phoneNumberPDA = !StringUtils.IsNullOrWhiteSpace(value) ? value
				.trim() : null;
	}

	public String getCompetences() {
		return competences;
	}

	public void setCompetences(String competences) {
		this.competences = competences;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}
	
	/**
	 * Checks the same four fields as getPhoneOptions, so it is true exactly when that list would
	 * be non-empty.
	 */
	public Boolean hasPhoneOptions(){
		if (this.phoneNumber!=null || this.phoneNumberMobile!=null|| this.phoneNumberPDA!=null|| this.phoneNumberWork!=null){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Adds one phoneItem per non-null number in a fixed order: general, mobile, work, then PDA.
	 * Each item is titled from its string resource through the given context. The list is empty,
	 * not null, when no number is set.
	 */
	public List <phoneItem> getPhoneOptions(Context context){
		List<phoneItem> phoneOptionItems = new ArrayList<phoneItem>();
		
		if (this.phoneNumber !=null){
			phoneItem item = new phoneItem();
			item.setNumber(this.phoneNumber);
			item.setTitle(context.getString(R.string.phonenumber));	
			phoneOptionItems.add(item);
		}
		
		if (this.phoneNumberMobile !=null){
			phoneItem item = new phoneItem();
			item.setNumber(this.phoneNumberMobile);
			item.setTitle(context.getString(R.string.phonenumber_mobile));	
			phoneOptionItems.add(item);
		}
		
		if (this.phoneNumberWork !=null){
			phoneItem item = new phoneItem();
			item.setNumber(this.phoneNumberWork);
			item.setTitle(context.getString(R.string.phonenumber_work));	
			phoneOptionItems.add(item);
		}
		
		if (this.phoneNumberPDA !=null){
			phoneItem item = new phoneItem();
			item.setNumber(this.phoneNumberPDA);
			item.setTitle(context.getString(R.string.phonenumber_short_pda));	
			phoneOptionItems.add(item);
		}
		
		return phoneOptionItems;
	}
	
	
	/**
	 * ContractID, Number and Title are required. Any failure, including a missing required key or
	 * an unparsable date, is printed and yields null, so callers must check the result.
	 */
	public static ToaEmployee getToaEmployeeItem(JSONObject json,
			Context context) {
		try {
			ToaEmployee toaEmployeeItem = new ToaEmployee();
			toaEmployeeItem.setContractID(json.getInt("ContractID"));
			toaEmployeeItem.setNumber(json.getString("Number"));
			toaEmployeeItem.setTitle(json.getString("Title"));
			
			// Each optional key is copied only when JSONUtils.optString gives a non-null value for
			// it; otherwise the field keeps its default.
			if (JSONUtils.optString(json, "PhoneNumber") != null)
				toaEmployeeItem.setPhoneNumber(json.getString("PhoneNumber"));
			
			if (JSONUtils.optString(json, "PhoneNumberMobile") != null)
				toaEmployeeItem.setPhoneNumberMobile(json.getString("PhoneNumberMobile"));
			
			if (JSONUtils.optString(json, "PhoneNumberWork") != null)
				toaEmployeeItem.setPhoneNumberWork(json.getString("PhoneNumberWork"));
			
			if (JSONUtils.optString(json, "PhoneNumberPDA") != null)
				toaEmployeeItem.setPhoneNumberPDA(json.getString("PhoneNumberPDA"));
			
			if (JSONUtils.optString(json, "Competences") != null)
				toaEmployeeItem.setCompetences(json.getString("Competences"));
			
			if (JSONUtils.optString(json, "ValidFrom") != null) {
				toaEmployeeItem.setValidFrom(DateTime.ParseDateTime(json
						.getString("ValidFrom")));
			} else {
				toaEmployeeItem.setValidFrom(DateTime.MinDate());
			}

			if (JSONUtils.optString(json, "ValidTo") != null) {
				toaEmployeeItem.setValidTo(DateTime.ParseDateTime(json
						.getString("ValidTo")));
			} else {
				toaEmployeeItem.setValidTo(DateTime.MaxDate());
			}

			return toaEmployeeItem;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Boolean getIsCompetent(){
		return isCompetent;
	}
	
	/**
	 * Splits both lists on commas and requires every required entry to appear as an exact whole
	 * string among the owned ones, so surrounding spaces count. Example: competences "A,B,C" with
	 * required "A,C" gives true; with "A,D" the loop stops at D and gives false. A null or blank
	 * requirement gives true at once.
	 */
	public void setIsCompetent(String requiredCompetences){
		
		if (StringUtils.IsNullOrWhiteSpace(requiredCompetences)){
			this.isCompetent = true;
			return;
		}
		
		List<String> ownedCompetences = new ArrayList<String>();
		if (this.competences==null)
		{
			// The empty string splits to a single empty entry, so any non-empty requirement then
			// fails.
			this.competences = "";
		}
		// A limit of 0 drops trailing empty strings, so "A,B," yields just A and B.
		String[] possibles = this.competences.split(",", 0);
		for (String s: possibles) {
			ownedCompetences.add(s);
		}
		
		String[] required = requiredCompetences.split(",", 0);
		for (String s: required) {
			if(!ownedCompetences.contains(s)){
				this.isCompetent = false;	
				return;
			}
		}
		this.isCompetent = true;
		return;
	}

}

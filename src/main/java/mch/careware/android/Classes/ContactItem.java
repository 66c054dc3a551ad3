/*
 * One row of a contact list, which is either a letter separator or an actual contact, and builds
 * the view for that row. The id decides which: 0 makes getView inflate a separator that shows the
 * letter. Any other id inflates a contact row with the title and only those phone and email lines
 * that have values. The Context given at construction is kept for inflation and colours, and the
 * contracts list starts empty.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;

public class ContactItem
{
	/**
	 * An id of 0 marks the item as a separator rather than a contact.
	 */
	private int id;
	private String title;
	private String phoneNumber;
	private String phoneNumberMobile;
	private String phoneNumberWork;
	private String phoneNumberPDA;
	private String phoneNumberAdditional;
	private String email;
	private String email2;
	/**
	 * Shown only when the item is a separator, that is, when id is 0.
	 */
	private String letter;

	/**
	 * Held for the item's whole lifetime and used by every getView call.
	 */
	private Context mContext;
	private List<ContactContract> contracts;
	
	public ContactItem(Context context)
	{
		mContext = context;
		// Starts with an empty list, so getContracts returns a usable list until setContracts
		// replaces it.
		setContracts(new ArrayList<ContactContract>());
	}

	/**
	 * Inflates a fresh view on every call. Separator rows are never shaded; pos only affects
	 * contact rows.
	 */
	public View getView(int pos)
	{
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View item_tmp;
		
		if(id==0)
		{
			item_tmp = inflater.inflate(R.layout.clientitemseparator, null);		
			((TextView)item_tmp.findViewById(R.id.seperatorText)).setText(letter);
		}
		else
		{
			item_tmp = inflater.inflate(R.layout.contactitem, null);


			
			// Odd positions get the light blue background so that contact rows alternate.
			if(pos % 2 == 1)
			{
				item_tmp.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(mContext, R.color.supportive_light_blue));
			}
			
			((TextView)item_tmp.findViewById(R.id.Title)).setText(title);
			

			// Each phone line is made visible only when its number is non-null, so an empty string
			// still shows an empty line. The email lines below instead hide blank values such as "
			// ".
			if(phoneNumber != null)
			{
				item_tmp.findViewById(R.id.itemPhone).setVisibility(View.VISIBLE);
				((TextView)item_tmp.findViewById(R.id.textPhone)).setText(phoneNumber);
			}
			if(phoneNumberMobile != null)
			{
				item_tmp.findViewById(R.id.itemMobile).setVisibility(View.VISIBLE);
				((TextView)item_tmp.findViewById(R.id.textMobile)).setText(phoneNumberMobile);
			}
			if(phoneNumberWork != null)
			{
				item_tmp.findViewById(R.id.itemWork).setVisibility(View.VISIBLE);
				((TextView)item_tmp.findViewById(R.id.textWork)).setText(phoneNumberWork);
			}
			if(phoneNumberPDA != null)
			{
				item_tmp.findViewById(R.id.itemPDA).setVisibility(View.VISIBLE);
				((TextView)item_tmp.findViewById(R.id.textPDA)).setText(phoneNumberPDA);
			}
			if(phoneNumberAdditional != null)
			{
				item_tmp.findViewById(R.id.itemAdditional).setVisibility(View.VISIBLE);
				((TextView)item_tmp.findViewById(R.id.textAdditional)).setText(phoneNumberAdditional);
			}
			// Email lines use a whitespace check, unlike the phone lines, so null, empty and blank
			// addresses all stay hidden.
			if(!StringUtils.IsNullOrWhiteSpace(email))
			{
				item_tmp.findViewById(R.id.itemEmail).setVisibility(View.VISIBLE);
				((TextView)item_tmp.findViewById(R.id.textEmail)).setText(email);				
			}
			if(!StringUtils.IsNullOrWhiteSpace(email2))
			{
				item_tmp.findViewById(R.id.itemEmail2).setVisibility(View.VISIBLE);
				((TextView)item_tmp.findViewById(R.id.textEmail2)).setText(email2);				
			}
		}	
		return item_tmp;
	}

	public void setID(int id)
	{
		this.id = id;
	}
	
	public int getID()
	{
		return id;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}
	
	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumberMobile(String phoneNumberMobile)
	{
		this.phoneNumberMobile = phoneNumberMobile;
	}
	
	public String getPhoneNumberMobile()
	{
		return phoneNumberMobile;
	}
	
	public void setPhoneNumberWork(String phoneNumberWork)
	{
		this.phoneNumberWork = phoneNumberWork;
	}
	
	public String getPhoneNumberWork()
	{
		return phoneNumberWork;
	}
	
	public void setPhoneNumberPDA(String phoneNumberPDA)
	{
		this.phoneNumberPDA = phoneNumberPDA;
	}
	
	public String getPhoneNumberPDA()
	{
		return phoneNumberPDA;
	}	

	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public String getEmail()
	{
		return email;
	}

	public void setPhoneNumberAdditional(String phoneNumberAdditional)
	{
		this.phoneNumberAdditional = phoneNumberAdditional;
	}
	
	public String getPhonenumberAdditional()
	{
		return phoneNumberAdditional;
	}

	public void setLetter(String letter)
	{
		this.letter = letter;
	}
	
	public String getLetter()
	{
		return letter;
	}

	public void setContracts(List<ContactContract> contracts)
	{
		this.contracts = contracts;
	}
	
	public List<ContactContract> getContracts()
	{
		return contracts;
	}

	public String getEmail2()
	{
		return email2;
	}

	public void setEmail2(String email2)
	{
		this.email2 = email2;
	}

}

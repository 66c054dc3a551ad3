/*
 * Represents one message or appointment notice for the signed-in employee and builds its list-row
 * view. The constructor records the current employee contract ID from the application's Global
 * object. getView compares the sender ID with that stored ID to tell incoming from outgoing
 * messages, while canReply and canMark compare against an ID passed in by the caller. The type
 * mnemonic and the status mnemonic decide the icon, the sender label and the unread mark. getView
 * caches the chosen icon in image_id, and clone copies every field except image_id, duplicating
 * each Date.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;

public class Message {

	private int message_id;
	private int employeecontract_id;
	private int messagetype_id;
	/**
	 * A value of 0 here together with a message_id of 0 marks an empty placeholder, and getView
	 * then shows a list footer in its place.
	 */
	private long internalitem_id = 0;
	private String messagetype_mnemonic;
	private int message_status_id;
	private String message_status_mnemonic;
	private String message_content;
	private String message_sender;
	private String message_receiver;
	private Date message_date;
	private Date message_valid_from;
	private Date message_valid_to;
	private Date appointmentStart;
	private Date appointmentEnd;
	private String appointmentTitle;
	
	/**
	 * 0 means no icon chosen yet. getView picks one once and reuses it on later calls, and an
	 * appointment icon overwrites it.
	 */
	private int image_id = 0;		// ResourceId of the image in the item

	private int employeecontract_sender_id;
	private int employeecontract_receiver_id;
	private int messageRequestType;
	private int appointment_id;
	private long internalappointmentID;

	private Context mContext;
	
	/**
	 * If any step of the contract lookup throws, the exception is swallowed and
	 * employeecontract_id stays 0. Every message then counts as incoming unless its sender ID is
	 * also 0.
	 */
	public Message(Context context) {
		mContext = context;
		try {
			employeecontract_id = ((Global)(context.getApplicationContext())).getEmployee().getCurrentContract().getID();
		} catch (Exception ex) { ; }
	}

    // Set/Get
    public void setID(int ID) {this.message_id = ID;}
    public int getID() { return this.message_id; }

    public void setStatusID(int statusID) {this.message_status_id = statusID;}
	public int getStatusID() { return this.message_status_id; }

    public void setContent(String content) {this.message_content = content;}
    public String getContent() { return this.message_content; }

    public void setSender(String sender) {this.message_sender = sender;}
    public String getSender() { return this.message_sender; }

    public void setDate(Date date) {this.message_date = date;}
    public Date getDate() { return this.message_date; }
    
    public void setTypeID(int typeID) {this.messagetype_id = typeID;}
    public int getTypeID() { return this.messagetype_id; }
    
    public void setTypeMnemonic(String typeMnemonic) {this.messagetype_mnemonic = typeMnemonic;}
    public String getTypeMnemonic() { return this.messagetype_mnemonic; }
    
    public void setValidFrom(Date validFrom) {this.message_valid_from = validFrom;}
    public Date getValidFrom() { return this.message_valid_from; }
    
    public void setValidTo(Date validTo) {this.message_valid_to = validTo;}
    public Date getValidTo() { return this.message_valid_to; }
    
    public void setAppointment_id(int appointment_id){this.appointment_id = appointment_id;}
    public int getAppointment_id(){return appointment_id;}
    
    public void setAppointmentStart(Date appointmentStart){this.appointmentStart = appointmentStart;}
    public Date getAppointmentStart() { return this.appointmentStart; }
    
    public void setAppointmentEnd(Date appointmentEnd){this.appointmentEnd = appointmentEnd;}
    public Date getAppointmentEnd() { return this.appointmentEnd; }
    
    public void setAppointmentTitle(String appointmentTitle){this.appointmentTitle = appointmentTitle;}
    public String getAppointmentTitle() { return this.appointmentTitle; }

    public View getView(int position) {
        // Return a customized view to the adapter
        LayoutInflater li = LayoutInflater.from(mContext);
        // A new row view is inflated on every call, so nothing carries over from earlier rows.
        View v = li.inflate(R.layout.messageitem, null);

        // Odd positions get the light blue background (position 3 gives 3%2 == 1), even ones keep
        // the layout colour. The listfooter returned for an empty message is a separate inflate,
        // so it never gets that colour. The icon comes from the type mnemonic plus whether the
        // sender is the current contract. For example, "E2Mt" with sender 17 and own contract 17
        // fails the day branches and the incoming overview branch, then sets message_overview_out.
        // Any exception, such as a null mnemonic, is caught below and the view comes back with
        // whatever was filled so far.
        try {
            // Create a list of items with an alternating background color
            if (position%2 == 1) v.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(mContext, R.color.supportive_light_blue));

            // Return local listfooter layout when message is not filled
            if (message_id == 0 && internalitem_id == 0) return li.inflate(R.layout.listfooter, null);

            //  Get ResourceId of Image based on sender/receiver
            if (image_id == 0) {
                // Incoming day Message
                if ((messagetype_mnemonic.equals("P2E") || messagetype_mnemonic.equals("E2P")) && employeecontract_sender_id != employeecontract_id)    image_id = R.drawable.message_day_in;
                    // Outgoing day Message
                else if ((messagetype_mnemonic.equals("P2E") || messagetype_mnemonic.equals("E2P")) && employeecontract_sender_id == employeecontract_id)   image_id = R.drawable.message_day_out;
                    // Incoming overview Message
                else if (messagetype_mnemonic.equals("Mt2E") || messagetype_mnemonic.equals("Mtd2E") || (messagetype_mnemonic.equals("E2Mt") && employeecontract_sender_id != employeecontract_id))        image_id = R.drawable.message_overview_in;
                    // Outgoing overview Message
                else if (messagetype_mnemonic.equals("Mt2E") || messagetype_mnemonic.equals("Mtd2E") || (messagetype_mnemonic.equals("E2Mt") && employeecontract_sender_id == employeecontract_id))       image_id = R.drawable.message_overview_out;
                     // Incoming cost message
                else if (messagetype_mnemonic.equals("Mc2E") || messagetype_mnemonic.equals("Mcd2E") || (messagetype_mnemonic.equals("E2Mc") && employeecontract_sender_id != employeecontract_id))         image_id = R.drawable.message_cost_in;
                    // Outgoing cost message
                else if (messagetype_mnemonic.equals("Mc2E") || messagetype_mnemonic.equals("Mcd2E") || (messagetype_mnemonic.equals("E2Mc") && employeecontract_sender_id == employeecontract_id))        image_id = R.drawable.message_cost_out;
                    // Incoming System Message
                else if ((messagetype_mnemonic.equals("S2E") || messagetype_mnemonic.equals("A2E")) && employeecontract_sender_id != employeecontract_id)                  image_id = R.drawable.message_system_in;
                    // Outgoing System Message
                else if ((messagetype_mnemonic.equals("S2E") || messagetype_mnemonic.equals("A2E")) && employeecontract_sender_id == employeecontract_id)                 image_id = R.drawable.message_system_out;
                    // Incoming Employee Message
                else if (messagetype_mnemonic.equals("E2E") && employeecontract_sender_id != employeecontract_id)                   image_id = R.drawable.message_employee_in;
                    // Outgoing Employee Message
                else if (messagetype_mnemonic.equals("E2E") && employeecontract_sender_id == employeecontract_id)                   image_id = R.drawable.message_employee_out;
            }

            // Set image
            if (image_id > 0) ((ImageView) v.findViewById(R.id.itemImage)).setImageResource(image_id);

            // Set content
            TextView tv = (TextView) v.findViewById(R.id.itemContent);
            // Null content leaves the layout's default text. After this, the time column shows
            // only the clock time when message_date is after DateTime.CurrentDate(), and the
            // formatted date otherwise. The validity column shows "from | to", with "-" for the
            // end when valid_to is null or equals DateTime.MaxDate().
            if (message_content != null) tv.setText(message_content);

            // Formatting message_date
            if (DateTime.CurrentDate().before(message_date)) ((TextView) v.findViewById(R.id.itemTime)).setText(DateTime.FormatTime(message_date));
            else ((TextView) v.findViewById(R.id.itemTime)).setText(DateTime.FormatMessageDate(message_date));

            // Formatting validity period
            ((TextView) v.findViewById(R.id.itemValidity)).setText(
                    DateTime.FormatPrintValid(message_valid_from) + " | " +
                            (
                                    message_valid_to != null && message_valid_to.compareTo(DateTime.MaxDate()) != 0 ?
                                            DateTime.FormatPrintValid(message_valid_to) :
                                            "-"
                            )
            );

            // Set sender/receiver
            TextView sender = (TextView) v.findViewById(R.id.itemSender);
            // For outgoing messages the label names the other side: the receiver name for E2E, the
            // planner string for E2P, the manager string for E2Mc and E2Mt. Incoming messages show
            // the sender name. An outgoing message of any other type shows the sender name if a
            // receiver is set, and "-" otherwise.
            if (employeecontract_sender_id == employeecontract_id && messagetype_mnemonic.equals("E2E"))    sender.setText(message_receiver);
            else if (employeecontract_sender_id == employeecontract_id && messagetype_mnemonic.equals("E2P"))   sender.setText(R.string.communication_filter_planner);
            else if (employeecontract_sender_id == employeecontract_id && (messagetype_mnemonic.equals("E2Mc") || messagetype_mnemonic.equals("E2Mt")))    sender.setText(R.string.communication_filter_manager);
            else if (employeecontract_sender_id != employeecontract_id)  sender.setText(message_sender);
            else if (message_receiver != null)    sender.setText(message_sender);
            else sender.setText("-");

            // Set the (un)read mark
            if (message_status_mnemonic != null && !message_status_mnemonic.equals("Read")) {
                // Any status other than "Read" (a null status excluded) shows the unread marker
                // and makes the content bold.
                v.findViewById(R.id.itemUnread).setVisibility(View.VISIBLE);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
            }

            // Show agenda if message is an appointment
            if (appointmentTitle != null) {
                // Set correct image (agenda will be displayed as overwritten image)
                if (getTypeMnemonic().equals("P2E")) {
                    // Writing to image_id keeps the agenda icon in place on later getView calls,
                    // because the mnemonic-based choice only runs while image_id is 0.
                    image_id = R.drawable.message_agenda_in;
                    ((ImageView) v.findViewById(R.id.itemImage)).setImageResource(R.drawable.message_agenda_in);
                }
                else {
                    image_id = R.drawable.message_agenda_out;
                    ((ImageView) v.findViewById(R.id.itemImage)).setImageResource(R.drawable.message_agenda_out);
                }

                // Show agenda
                TextView appointmentTitle = (TextView)v.findViewById(R.id.itemAppTitle);
                // Builds start time, a dash, end time, a bar and the title, each time passing
                // through DateTime.FormatTime.
                appointmentTitle.setText(DateTime.FormatTime(this.appointmentStart) + " - " + DateTime.FormatTime(this.appointmentEnd) + " | " + this.appointmentTitle);
                appointmentTitle.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) { }

        // Return the view item
        return v;
    }

    /**
     * Sender ID is compared with the stored contract ID to decide between incoming and outgoing
     * icons and labels.
     */
    public void setSenderID(int senderID) {this.employeecontract_sender_id = senderID;}
	public int getSenderID() { return this.employeecontract_sender_id; }
    
    public void setInternalitemID(long id) {this.internalitem_id = id;}
	public long getInternalitemID() { return this.internalitem_id; }

    public void setReceiver(String receiver) {this.message_receiver = receiver;}
    public String getReceiver() { return this.message_receiver; }

    public void setReceiverID(int receiverID) {this.employeecontract_receiver_id = receiverID;}
    public int getReceiverID() { return this.employeecontract_receiver_id; }
    
    public void setStatusMnemonic(String status) {this.message_status_mnemonic = status;}
    public String getStatusMnemonic() { return this.message_status_mnemonic; }
    
    /**
     * Reply is allowed only when someone other than the given contract sent the message and it is
     * not a system type (S2E or A2E). The type mnemonic must be set, because this runs outside any
     * try block.
     */
    public Boolean canReply(int employeeContractID){
        return employeecontract_sender_id != employeeContractID &&
                !messagetype_mnemonic.equals("S2E") &&
                !messagetype_mnemonic.equals("A2E");
    }
    
    /**
     * Marking is allowed only for the receiver while the status is not "Read". The status mnemonic
     * must be non-null.
     */
    public Boolean canMark(int employeeContractID){
    	return employeecontract_receiver_id == employeeContractID && 
    			!message_status_mnemonic.equals("Read");
    }
    
    public void setMessageRequestType(int requestType) {this.messageRequestType = requestType;}
    public int getMessageRequestType() { return this.messageRequestType; }
    
    public void setAppointmentInternalID(long appointmentID) {this.internalappointmentID = appointmentID;}
    public long getAppointmentInternalID() { return this.internalappointmentID; }

    // Clone
    @Override
    public Message clone() {
        // The constructor looks up the current contract again, but the line below overwrites that
        // value with this message's own ID so the copy keeps the same viewpoint.
        Message clone = new Message(this.mContext);
        clone.employeecontract_id = employeecontract_id;
        clone.message_id = message_id;
        clone.internalitem_id = internalitem_id;
        clone.message_status_id = message_status_id;
        clone.message_status_mnemonic = message_status_mnemonic;
        clone.message_content = message_content;
        clone.message_sender = message_sender;
        clone.message_receiver = message_receiver;
        // Each Date is cloned so that changing the copy's dates leaves the original untouched.
        // Strings are shared, and image_id is left at 0, so the copy picks its icon again on its
        // first getView.
        clone.message_date = (this.message_date != null ? (Date)this.message_date.clone() : null);
        clone.messagetype_id = messagetype_id;
        clone.messagetype_mnemonic = messagetype_mnemonic;
        clone.message_valid_from = (this.message_valid_from != null ? (Date)this.message_valid_from.clone() : null);
        clone.message_valid_to = (this.message_valid_to != null ? (Date)this.message_valid_to.clone() : null);
        clone.employeecontract_sender_id = employeecontract_sender_id;
        clone.employeecontract_receiver_id = employeecontract_receiver_id;
        clone.messageRequestType = messageRequestType;
        clone.appointment_id = appointment_id;
        clone.internalappointmentID = internalappointmentID;
        clone.appointmentStart = (this.appointmentStart != null ? (Date)this.appointmentStart.clone() : null);
        clone.appointmentEnd = (this.appointmentEnd != null ? (Date)this.appointmentEnd.clone() : null);
        clone.appointmentTitle = appointmentTitle;

        return clone;
    }
}

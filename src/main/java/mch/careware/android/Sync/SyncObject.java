package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.WCF.JSON.IJSONTransformer;

/**
 * Contract for a queued sync item: a transaction id, the action type code, the owning contract, an
 * internal id, a timestamp and a result, plus JSON conversion through IJSONTransformer.
 */
public interface SyncObject<T> extends IJSONTransformer<T> {

	//the transaction id
    public int getSync_id();
    public void setSync_id(int id);
    
    //the employeecontractid
    public int getEmployeeContractID();
    public void setEmployeeContractID(int id);
    
    //the actiontype of the sync item
    public int getAction_type();
    public void setAction_type(int type);
    
    /**
	* Gets or sets the internalitem_id.
	*
	* @value The internal item_id.
	*/
    public long getInternalitem_id();
    public void setInternalitem_id(long internalitem_id);

    /**
	* Gets or sets the timestamp.
	*
	* @value The timestamp.
	*/
    public Date getTimestamp();
    public void setTimestamp(Date timestamp);
	
	/**
	* Gets or sets the result.
	*
	* @value The result.
	*/
	public Integer getResultCode();
	public void setResultCode(Integer result);

	/*** The different types that you can get from a SyncItem class *********/

	//Attachments
	public final static int ProductAttachmentDownload 			= 18;
	public final static int ServiceScheduleAttachmentDownload 	= 17;
	public final static int AppointmentAttachmentDownload 		= 19;
	public final static int ServiceContractAttachmentDownload	= 32;
	
	
	//Appointment editing
    public final static int TYPE_APPOINTMENT_INSERT = 0;
    public final static int TYPE_APPOINTMENT_EDIT = 1;

    //Registration editing
    public final static int TYPE_REGISTRATION_INSERT = 2;
    public final static int TYPE_REGISTRATION_EDIT = 3;
    public final static int TYPE_REGISTRATION_DELETE = 4;

    //Messaging
    public final static int TYPE_MESSAGE_INSERT = 5;
    public final static int TYPE_MESSAGE_EDIT = 6;

    //Notes
    public final static int TYPE_NOTE_INSERT = 7;
    public final static int TYPE_NOTE_EDIT = 8;

    //DayChart
    public final static int TYPE_DAYCHART_EDIT = 9;

    //Expense
    public final static int TYPE_EXPENSE_INSERT = 10;
    public final static int TYPE_EXPENSE_EDIT = 11;
    public final static int TYPE_EXPENSE_DELETE = 12;

    //RecordedAttachment
    public final static int TYPE_RECORDEDATTACHMENT_UPLOAD = 13;
    public final static int TYPE_EMAIL_SIGNATURE = 14;
	public final static int TYPE_RECORDEDATTACHMENT_DOWNLOAD 	= 15;
	public final static int TYPE_RECORDEDATTACHMENT_DELETE 		= 16;
    
    //Barcode
    public final static int TYPE_BARCODE_INSERT = 20;
    public final static int TYPE_BARCODE_DELETE = 21;
    
    //ExternalTasks
    public final static int TYPE_EXTERNALTASK 							= 22;
    public final static int TYPE_RECORDEDFORM_INSERT 					= 23;
    public final static int TYPE_RECORDEDFORM_DELETE 					= 24;
    public final static int TYPE_EXTERNALTASK_STOP 						= 25;
    public final static int TYPE_EXTERNALTASK_UPDATE 					= 26;
    public final static int TYPE_EXTERNALTASK_ATTACHMENT_DOWNLOAD 		= 27;
    public final static int TYPE_EXTERNALTASK_ATTACHMENT_DELETE 		= 28;
    public final static int TYPE_EXTERNALTASK_COMMENT_INSERT 			= 29;
    public final static int TYPE_EXTERNALTASK_DONE 						= 30;
    public final static int TYPE_EXTERNALTASK_ATTACHMENT_UPLOAD 		= 31;
}

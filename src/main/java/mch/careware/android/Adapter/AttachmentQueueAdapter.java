/*
 * Keeps a queue of attachment uploads in a SQLite table and reads it back oldest first. Callers
 * insert a model, then take the oldest eligible row with Dequeue, which reads it without removing
 * it. On success they delete the row by internal attachment id; on failure UpdateFailStatus
 * records the result and raises the retry count. Every read maps rows through
 * readAttachmentUploadQueueModel. Database errors are logged or turned into false or null rather
 * than thrown.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Attachment.Models.AttachmentUploadQueueModel;
import mch.careware.android.Attachment.Models.AttachmentUploadQueueType;
import mch.careware.android.Attachment.Results.AttachmentUploadResult;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;

/**
 * Adapter for attachment queue
 * 
 */
public class AttachmentQueueAdapter {
	
	/**
	 * Only rows with a retry count below 100000 can be dequeued, though RetrieveQueue still lists
	 * them; column order here must match the indexes used in readAttachmentUploadQueueModel.
	 */
	private static final String DequeueItem = "SELECT attachment_id, internal_attachment_id, internalitem_id, employeecontract_id, attachment_queued_on, attachment_status, attachment_retrycount, attachment_modified_on, filename, type FROM TBLATTACHMENTUPLOADQUEUE WHERE attachment_retrycount < 100000 ORDER BY attachment_queued_on ASC LIMIT 1";
	private static final String RetrieveQueue = "SELECT attachment_id, internal_attachment_id, internalitem_id, employeecontract_id, attachment_queued_on, attachment_status, attachment_retrycount, attachment_modified_on, filename, type FROM TBLATTACHMENTUPLOADQUEUE ORDER BY attachment_queued_on ASC";	
	
	/**
	 * Queue attachment upload
	 * @param model Attachment upload queue model
	 * @return Attachment queued
	 */
	public static boolean QueueAttachmentUpload(AttachmentUploadQueueModel model)
	{
		try{
			// Any exception from the insert yields false without being logged.
			DatabaseHelper.getInstance().Insert("TBLATTACHMENTUPLOADQUEUE", model.getContentValues());			
		}
		catch(Exception ex)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Retrieve the contents of the upload queue
	 * @return Upload queue
	 */
	public static List<AttachmentUploadQueueModel> RetrieveQueue()
	{
		List<AttachmentUploadQueueModel> queueItems = new ArrayList<AttachmentUploadQueueModel>();
		Cursor cur = null;
		try
		{
			cur = DatabaseHelper.getInstance().Select(RetrieveQueue);
       
			// An empty table gives an empty list; an exception mid-loop, such as a malformed UUID,
			// is logged and the rows read so far are returned.
			if(cur.moveToFirst())
			{
				do
				{
					AttachmentUploadQueueModel item = readAttachmentUploadQueueModel(cur);
					
					if(item != null)
					{
						queueItems.add(item);
					}
				}
				while(cur != null && cur.moveToNext());
			}
		}
		catch(Exception ex)
		{
			LogUtils.LogError("AttachmentQueueAdapter " + ex.toString(), ex);
		}
		finally
		{
			if(cur != null && !cur.isClosed())cur.close();
		}

		return queueItems;
	}
	
	/**
	 * Dequeue next Attachment upload queue model
	 * @return Attachment upload queue model
	 */
	public static AttachmentUploadQueueModel Dequeue()
	{
		Cursor cur = null;
		try
		{
			// The row is not deleted here, so repeated calls return the same item until
			// DeleteFromQueue removes it or its retry count reaches the limit.
			cur = DatabaseHelper.getInstance().Select(DequeueItem);
       
			if(cur != null && cur.moveToFirst())
			{
				return readAttachmentUploadQueueModel(cur);
			}			
		}
		catch(Exception ex)
		{
			LogUtils.LogError("AttachmentQueueAdapter " + ex.toString(), ex);
		}
		finally
		{
			if(cur != null && !cur.isClosed())cur.close();
		}
		
		return null;
	}
	
	/**
	 * Delete item from upload queue
	 * @param id Attachment Id
	 */
	public static void DeleteFromQueue(UUID id)
	{
		DeleteFromQueue(id, false);
	}
	
	/**
	 * Delete item from upload queue
	 * @param id Attachment Id 
	 * @param updateStatus Update the download status
	 */
	public static void DeleteFromQueue(UUID id, boolean updateStatus)
	{
		try{
			// Matches on internal_attachment_id, not attachment_id. If the delete throws, the
			// status update below is skipped.
			DatabaseHelper.getInstance().Delete("TBLATTACHMENTUPLOADQUEUE", "internal_attachment_id = '" + id.toString() + "'");
	
			if(updateStatus)
			{
				// Passes the same id with status code 3, only after the delete succeeded.
				AttachmentAdapter.UpdateDownloadStatus(id, 3);
			}
		}
		catch(Exception ex)
		{
			LogUtils.LogError("AttachmentQueueAdapter " + ex.toString(), ex);
		}
	}
	
	/**
	 * Update Fail Status
	 * @param id Attachment Id
	 * @param status Updated status
	 */
	public static void UpdateFailStatus(UUID id, AttachmentUploadResult status, int currentRetryCount)
	{
		ContentValues values = new ContentValues();
		values.put("attachment_status", status.getValue());
		values.put("attachment_modified_on", DateTime.FormatDateTime(DateTime.Now()));				
		// The stored count comes from the caller's value, not from the row: a caller passing 4
		// writes 5.
		values.put("attachment_retrycount", ++currentRetryCount);
	
		try{
			DatabaseHelper.getInstance().Update("TBLATTACHMENTUPLOADQUEUE", values, "internal_attachment_id = '" + id.toString() + "'");
		}
		catch(Exception ex)
		{
			LogUtils.LogError("AttachmentQueueAdapter " + ex.toString(), ex);
		}		
	}
	
	private static AttachmentUploadQueueModel readAttachmentUploadQueueModel(Cursor cursor)
	{
		AttachmentUploadQueueModel item = new AttachmentUploadQueueModel();			
		// Indexes follow the SELECT column lists; a null or malformed UUID string throws out to
		// the calling method.
		item.setAttachmentId(UUID.fromString(cursor.getString(0)));
		item.setInternalAttachmentId(UUID.fromString(cursor.getString(1)));
		item.setInternalItemId(cursor.getLong(2));
		item.setEmployeeContractId(cursor.getInt(3));
		item.setStatus(AttachmentUploadResult.fromInteger(cursor.getInt(5)));				
		item.setRetryCount(cursor.getInt(6));
		item.setFileName(cursor.getString(8));
		item.setQueueType(AttachmentUploadQueueType.fromInteger(cursor.getInt(9)));
		
		// Dates are parsed last: if the queued date fails, neither date is set, and if only the
		// modified date fails, that one stays unset; the item is returned either way.
		try {
			item.setQueuedOn(DateTime.ParseDateTime(cursor.getString(4)));
			item.setModfiedOn(DateTime.ParseDateTime(cursor.getString(7)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
}

/*
 * Holds one id mapping from a sync result: the client's internal id, the id the server sent as
 * ItemID (kept as previousID) and the final id, where the last two may be null.
 */
package mch.careware.android.Sync;

public class SyncObjectResultItem 
{
	private int internalID;
	private Integer previousID;
	private Integer finalID;
		
	public SyncObjectResultItem()
	{
	}

	public SyncObjectResultItem(int internalID, Integer previousID, Integer finalID)
	{
		this.internalID = internalID;
		this.previousID = previousID;
		this.finalID = finalID;
	}

	public int getInternalID() 
	{
		return internalID;
	}

	public Integer getPreviousID() 
	{
		return previousID;
	}

	public Integer getFinalID() 
	{
		return finalID;
	}
}

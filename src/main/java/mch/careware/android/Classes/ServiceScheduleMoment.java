/*
 * Plain holder that pairs a service schedule ID with a resource ID through getters and setters
 * without synchronization.
 */
package mch.careware.android.Classes;

public class ServiceScheduleMoment
{
	private int serviceScheduleID;
	private int resourceID;
	
	public int getResourceID()
	{
		return this.resourceID;
	}
	public void setResourceID(int id)
	{
		this.resourceID = id;
	}
	public int getServiceScheduleID()
	{
		return this.serviceScheduleID;
	}
	public void setServiceScheduleID(int id)
	{
		this.serviceScheduleID = id;
	}
}

/*
 * Holds a contract id and number for a contact; ContactItem keeps a list of these.
 */
package mch.careware.android.Classes;

public class ContactContract
{
	private int contractID;
	private String contractNumber;
	
	public void setContractID(int contractID)
	{
		this.contractID=contractID;
	}	
	
	public int getContractID()
	{
		return contractID;
	}
	
	public void setContractNumber(String contractNumber)
	{
		this.contractNumber=contractNumber;
	}	
	
	public String getContractNumber()
	{
		return contractNumber;
	}
}

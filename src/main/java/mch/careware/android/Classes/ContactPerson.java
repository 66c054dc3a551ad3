/*
 * A Person with a client person id and a contact type name. Instances are ordered first by
 * Person's comparison and then by number.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.ICSVStringer;

public class ContactPerson extends Person implements ICSVStringer
{	
	private static final long serialVersionUID = -5759478501983321116L;
	
	private int clientPersonID;
	private String contactTypeName;
    
    public int getClientPersonID() {
  	  return clientPersonID;
     }
      
      public void setClientPersonID(int clientPersonID) {
  	  this.clientPersonID = clientPersonID;
     }
      
	public String getContactTypeName()
	{
		return contactTypeName;
	}

	public void setContactTypeName(String contactTypeName)
	{
		this.contactTypeName = contactTypeName;
	}

    @Override
    public int compareTo(Person other)
    {
        // A null other, or any Person that is not a ContactPerson, sorts before this one.
        if (other == null || !(other instanceof ContactPerson)) return 1;

        int retval = super.compareTo(other);
        if (retval != 0) return retval;

        // The number is consulted only when Person's comparison returns 0, and then it decides the
        // order.
        retval = this.getNumber().compareTo(other.getNumber());
        return retval;
    }
}

package mch.careware.android.Classes;

import java.util.ArrayList;

/**
 * Holds the lists for a client overview: clients, contact persons and addresses. The setters store
 * the given lists as is, and all three stay null until set.
 */
public class ClientInfoOverview {

	private ArrayList<Client> client;
	private ArrayList<ContactPerson> contactpersons;
	private ArrayList<PersonAddress> addresses;

	/**
	 * @param client
	 *            the client to set
	 */

	public void setClients(ArrayList<Client> client) {
		this.client = client;
	}

	/**
	 * @return the client
	 */
	public ArrayList<Client> getClients() {
		return client;
	}

	/**
	 * @param contactpersons
	 *            the contact persons to set
	 */

	public void setContactPersons(ArrayList<ContactPerson> contactpersons) {
		this.contactpersons = contactpersons;
	}

	/**
	 * @return the contact persons
	 */
	public ArrayList<ContactPerson> getContactPersons() {
		return contactpersons;
	}

	/**
	 * @param addresses
	 *            the addresses to set
	 */

	public void setPersonAddresses(ArrayList<PersonAddress> addresses) {
		this.addresses = addresses;
	}

	/**
	 * @return the addresses
	 */
	public ArrayList<PersonAddress> getPersonAddresses() {
		return addresses;
	}


}

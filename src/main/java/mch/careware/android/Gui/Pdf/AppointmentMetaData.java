/*
 * Holds the client id, room id and appointment internal item id for one appointment; the
 * constructor sets all three and the class exposes them only through getters.
 */
package mch.careware.android.Gui.Pdf;

public class AppointmentMetaData {
	private long appointmentInternalItemId = 0;
	private int clientId = 0;
    private int roomId = 0;
	
	/**
	 * The arguments come in the order client, room, appointment id, which is not the order in
	 * which the fields are declared.
	 */
	public AppointmentMetaData(int clientId, int roomId, long appointmentInternalItemId) {
		super();
		this.appointmentInternalItemId = appointmentInternalItemId;
		this.clientId = clientId;
        this.roomId = roomId;
	}

	public int getClientId() {
		return clientId;
	}
	
	public int getRoomId() {
        return roomId;
    }

	public long getAppointmentInternalItemId() {
		return appointmentInternalItemId;
	}

}

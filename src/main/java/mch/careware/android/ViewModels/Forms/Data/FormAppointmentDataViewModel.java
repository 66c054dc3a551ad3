/*
 * Gathers the data a form may draw on for one appointment: the appointment itself, client,
 * employee, contractors, contacts, products, barcodes, recorded work and attachments. It also
 * records the time the data was assembled. Every field except CurrentDateTime is public and filled
 * by the caller.
 */
package mch.careware.android.ViewModels.Forms.Data;

import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Attachment;
import mch.careware.android.Utils.Date.DateTime;

public class FormAppointmentDataViewModel {
    public Date CurrentDateTime;
    public FormAppointmentViewModel Appointment;
    public FormAgendaClientViewModel Client;
    public FormAgendaEmployeeViewModel Employee;
    public List<String> ServiceScheduleDescription;
    public List<String> ServiceScheduleReferenceNumber;
    public List<FormContractorViewModel> Contractors;
    public String ServiceContractTeam;
    public List<Attachment> RecordedAttachments;
    public FormRecordedViewModel Recorded;
    public FormRecordedLinkViewModel LinkedRecorded;
    public List<FormBarcodeViewModel> Barcodes;
    public List<FormContactViewModel> Contacts;
    public List<FormAppointmentProductViewModel> Products;

    /**
     * CurrentDateTime is stamped once at construction, so it reflects when this object was
     * created, not when it is read.
     */
    public FormAppointmentDataViewModel() {
        this.CurrentDateTime = DateTime.Now();
    }
}

package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ExternalTasks.ExternalTaskAdapter;
import mch.careware.android.Adapter.Forms.FormAdapter;
import mch.careware.android.Classes.AppointmentStatus;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

import org.json.JSONArray;

public class AgendaAdapter {
    private AgendaHashAdapter hashAdapter;
    private Context context;
    private Date date;
    private DatabaseHelper dbh;
    /**
     * Collects the result of a series of Set* calls. Each success does "&= true", which leaves it
     * unchanged, and any failure forces it to false. Only an outside reset makes it true again.
     */
    private boolean dataSucceeded;
    private int employeeContractID;


    /**
     * Appends to the caller's dayItems and returns that same list. It returns null only when
     * Select gives no cursor, and then nothing, not even the header, is added. On SQLException it
     * returns the list with whatever rows were added before the failure.
     */
    public List<DayItem> GetAgendaList(List<DayItem> dayItems, String where, boolean showListHeader, int internalPosition, int employeecontract_id) {
        Cursor cursor = null;
        String sqlWhere = "";

        String sql = "";
        try {
            if (!StringUtils.IsNullOrWhiteSpace(where)) {
                sqlWhere = " WHERE " + where;
            }

            // The column order here fixes every cursor index read below, so a column added or
            // moved means shifting those indexes. An item can come back on several rows, one per
            // distinct resourcetype or appointment from TBLAPPOINTMENTRESOURCE and one per
            // matching valid message, because DISTINCT only merges rows that are identical in
            // every column.
            sql = String.format("SELECT DISTINCT it.internalitem_id, start, end, recorded_start_min, recorded_end_max, row1, row2, row3," +
                            " res.resourcetype, appointmentstatustype_id, priority, it.appointmentstatustype_id, addresskeyinformation_needed," +
                            " addresskeyinformation_description, it.valid_type," +
                            " mes.message_content, mes.message_status_id, it.original_times, has_alternative_address, it.created_by, it.longitude, it.latitude," +
                            " it.item_action, it.item_has_notified" +
                            " FROM TBLITEM as it" +

                            " INNER JOIN (" +
                            "SELECT resourcetype, appointment_id, internalitem_id" +
                            " FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id" +
                            ") AS res" +
                            " ON it.internalitem_id = res.internalitem_id" +

                            " LEFT OUTER JOIN (" +
                            " SELECT min(recorded_start) AS recorded_start_min, max(recorded_end) AS recorded_end_max, res2.appointment_id, res2.internalitem_id" +
                            " FROM TBLAPPOINTMENTRESOURCE AS res2" +
                            " INNER JOIN TBLRECORDED AS rec" +
                            " ON res2.internalresource_id = rec.internalresource_id OR res2.appointmentresource_id = rec.appointmentresource_id" +
                            " GROUP BY res2.appointment_id, res2.internalitem_id" +
                            ") AS rec" +
                            " ON rec.internalitem_id = it.internalitem_id" +

                            " LEFT OUTER JOIN TBLMESSAGE AS mes" +
                            " ON mes.message_appointment_internalitem_id = it.internalitem_id AND mes.message_is_valid = 1 AND employeecontract_sender_id <> %d %s" +
                            " ORDER BY start", employeecontract_id, sqlWhere);

            // Each row makes further adapter calls below (notes, care info, status, signature,
            // multiple birth), so the cost grows with the row count.
            cursor = dbh.Select(sql);
            if (cursor != null) {
                if (showListHeader) {
                    DayItem listHeader = new DayItem();
                    // Type 99 marks the header row. It takes no internalPosition, so the first
                    // item still gets the position passed in.
                    listHeader.setDayitemType(99);
                    dayItems.add(listHeader);
                }
                while (cursor.moveToNext()) {
                    DayItem dayItem = new DayItem();
                    dayItem.setInternalPosition(internalPosition);
                    // Type 1 marks a regular agenda row.
                    dayItem.setDayitemType(1);
                    dayItem.setInternalItemID(cursor.getLong(0));

                    dayItem.setRow1(cursor.getString(5));
                    dayItem.setRow2(cursor.getString(6));
                    dayItem.setRow3(cursor.getString(7));
                    // Column 8 is res.resourcetype, stored as the appointment type.
                    dayItem.setAppointmenttype_id(cursor.getInt(8));
                    // A ParseException on any date skips the rest of this block, so the end,
                    // recorded times and first status stay unset. Row1 is replaced with an error
                    // text, but the row is still added to the list.
                    try {
                        String appointment_start = cursor.getString(1);
                        dayItem.setAppointmentStart(DateTime.ParseDateTime(appointment_start));

                        // Notes and care information are only looked up for types 3, 8 and 11.
                        // This must follow the start parse because both lookups take the
                        // appointment start.
                        if (dayItem.getAppointmenttype_id() == 3 || dayItem.getAppointmenttype_id() == 8 || dayItem.getAppointmenttype_id() == 11) {
                            dayItem.setHasNotes(ClientNoteAdapter.hasNotesAppointment(this.context, dayItem.getInternalItemID(), dayItem.getAppointment_start()));
                            dayItem.setHasBackOfficeInformation(CareInformationAdapter.hasCareInformationAppointment(this.context, dayItem.getInternalItemID(), dayItem.getAppointment_start()));

                            // Type 3 never has a service schedule description, so its lookup is
                            // skipped.
                            if (dayItem.getAppointmenttype_id() == 3) {
                                dayItem.setHasServiceScheduleDescription(false);
                            } else {
                                dayItem.setHasServiceScheduleDescription(ServiceScheduleAdapter.HasServiceScheduleDescription(this.context, dayItem.getInternalItemID()));
                            }
                        }

                        String appointment_end = cursor.getString(2);
                        dayItem.setAppointment_end(DateTime.ParseDateTime(appointment_end));

                        // NULL here means the left join found no TBLRECORDED rows, and MinDate
                        // stands in for "not recorded". The same holds for the end time below.
                        if (cursor.isNull(3)) {
                            dayItem.setRecordedStart(DateTime.MinDate());
                        } else {
                            String recorded_start = cursor.getString(3);
                            dayItem.setRecordedStart(DateTime.ParseDateTime(recorded_start));
                        }
                        if (cursor.isNull(4)) {
                            dayItem.setRecordedEnd(DateTime.MinDate());
                        } else {
                            String recorded_end = cursor.getString(4);
                            dayItem.setRecordedEnd(DateTime.ParseDateTime(recorded_end));
                        }

                        // Get the status
                        dayItem.setAppointmentstatustype_id(cursor.getInt(9));
                        AppointmentStatus status = AppointmentStatusAdapter.getStatus(this.context, cursor.getInt(9));
                        dayItem.setAppointmentStatus(status);
                    } catch (ParseException e) {
                        LogUtils.LogWtf(e.getMessage(), e);
                        dayItem.setRow1("Error during initliazing");
                    }
                    //Set priority
                    dayItem.setPriority(StringUtils.IsNullOrWhiteSpace(cursor.getString(10)) ? 0 : cursor.getInt(10));
                    // Column 11 sets the status again outside the parse try, so every row gets a
                    // status even when date parsing failed.
                    dayItem.setAppointmentstatustype_id(cursor.getInt(11));
                    AppointmentStatus status2 = AppointmentStatusAdapter.getStatus(this.context, cursor.getInt(11));
                    dayItem.setAppointmentStatus(status2);

                    dayItem.setKey_needed(BooleanUtils.isTrue(cursor.getString(12)));
                    if (!cursor.isNull(13))
                        dayItem.setKeyInfo(cursor.getString(13));
                    dayItem.setValidType(cursor.getInt(14));

                    // A null or blank value leaves the DayItem default in place. The same holds
                    // for the checks below.
                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(15)))
                        dayItem.setMessageInfo(cursor.getString(15));

                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(16)))
                        dayItem.setMessageStatus(cursor.getInt(16));

                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(17)))
                        dayItem.setOriginalTimes(cursor.getString(17));

                    try {
                        // Any exception here is ignored and the flag keeps the DayItem default.
                        // The int is cast to byte, so only its low 8 bits are kept.
                        dayItem.setHasAlternativeAddress((byte) cursor.getInt(18));
                    } catch (Exception ex) {
                    }

                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(19)))
                        dayItem.setCreatedBy(cursor.getInt(19));

                    //Longitude
                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(20)))
                        dayItem.setLongitude(cursor.getFloat(20));

                    //Latitude
                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(21)))
                        dayItem.setLatitude(cursor.getFloat(21));

                    // Actiontype
                    if (!cursor.isNull(22))
                        dayItem.setActionType(cursor.getInt(22));

                    // HasNotified
                    if (!cursor.isNull(23))
                        dayItem.setHasNotified(BooleanUtils.isTrue(cursor.getString(23)));

                    dayItem.setHasSigned(AttachmentAdapter.IsSigned(this.context, dayItem.getInternalItemID()));

                    if (ResourceTypeAdapter.IsClient(dayItem.getAppointmenttype_id()))
                        dayItem.setOfMultipleBirth(MultipleBirthAdapter.IsItemOfMultipleResource(this.context, dayItem.getInternalItemID(), true));

                    dayItems.add(dayItem);
                    // internalPosition is a local copy, so the caller does not see how far it
                    // advanced.
                    internalPosition++;
                }
            } else {
                return null;
            }
        } catch (SQLException e) {
            LogUtils.LogWtf(e.getMessage(), e);
        } finally {
            // Runs on every exit, including the null return and an SQLException.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return dayItems;
    }

    /**
     * Unlike the contractor, task and form methods, the attachment methods never compare the
     * stored hash, so they always call the store. If the store returns false, the hash is left
     * alone and dataSucceeded is not cleared.
     */
    private void SetAttachmentInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentInfo(this.context, this.date, array)) {
                // The old entry is removed before the new one is written. If SetHash throws, no
                // hash remains for this key and dataSucceeded becomes false.
                hashAdapter.DeleteHashes("AttachmentInfo");
                hashAdapter.SetHash("AttachmentInfo", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetAttachmenRecordedInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentRecordedInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("RecordedAttachments");
                hashAdapter.SetHash("RecordedAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetAttachmentResourceInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentResourceInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("ResourceAttachments");
                hashAdapter.SetHash("ResourceAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetAttachmentAppointmentInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentAppointmentInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("AppointmentAttachments");
                hashAdapter.SetHash("AppointmentAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetAttachmentProductInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentProductInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("ProductAttachments");
                hashAdapter.SetHash("ProductAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetAttachmentServiceContractInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentServiceContractInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("ServiceContractAttachments");
                hashAdapter.SetHash("ServiceContractAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Skips the store only when both hashes are non-null and equal. A null on either side forces a
     * reload.
     */
    private void SetContractorInfo(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("Contractors");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            // The hash is replaced only when the store reports success. A false result does not
            // clear dataSucceeded.
            if (ContractorAdapter.SetContractors(array)) {
                hashAdapter.DeleteHashes("Contractors");
                hashAdapter.SetHash("Contractors", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetContractorEmailInfo(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ContractorEmails");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            if (ContractorAdapter.SetContractorEmails(array)) {
                hashAdapter.DeleteHashes("ContractorEmails");
                hashAdapter.SetHash("ContractorEmails", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetContractorPhoneNumberInfo(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ContractorPhoneNumbers");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            if (ContractorAdapter.SetContractorPhoneNumbers(array)) {
                hashAdapter.DeleteHashes("ContractorPhoneNumbers");
                hashAdapter.SetHash("ContractorPhoneNumbers", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetExternalTasksInfo(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTasks");

            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            // This method never writes the ExternalTasks hash itself; the hash goes to the
            // adapter. Unlike the contractor methods, a false result clears dataSucceeded.
            if (ExternalTaskAdapter.SetExternalTasks(array, this.date, this.employeeContractID, hash)) {
                dataSucceeded &= true;
            } else
                dataSucceeded = false;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetExternalTaskInquirers(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTaskInquirers");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            // Here the hash is stored only after a successful store, and a false result clears
            // dataSucceeded.
            if (ExternalTaskAdapter.SetExternalTaskInquirers(array)) {
                dataSucceeded &= true;

                hashAdapter.DeleteHashes("ExternalTaskInquirers");
                hashAdapter.SetHash("ExternalTaskInquirers", hash);

            } else {
                dataSucceeded = false;
            }
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetExternalTaskAddresses(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTaskAddresses");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            // Same rule as the inquirers: the hash is written here only on success.
            if (ExternalTaskAdapter.SetExternalTaskAddresses(array)) {
                dataSucceeded &= true;

                hashAdapter.DeleteHashes("ExternalTaskAddresses");
                hashAdapter.SetHash("ExternalTaskAddresses", hash);

            } else {
                dataSucceeded = false;
            }
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetExternalTaskAttachments(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTaskAttachments");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            // The hash goes to the adapter and is not written to hashAdapter in this method.
            if (ExternalTaskAdapter.SetExternalTaskAttachments(array, this.date, this.employeeContractID, hash)) {
                dataSucceeded &= true;
            } else
                dataSucceeded = false;

        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetExternalTaskComments(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTaskComments");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            // As with the attachments, the hash goes to the adapter and this method does not store
            // it.
            if (ExternalTaskAdapter.SetExternalTaskComments(array, this.date, this.employeeContractID, hash)) {
                dataSucceeded &= true;
            } else
                dataSucceeded = false;

        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetForms(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("Forms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            // The hash goes to the form adapter and is not written to hashAdapter here. A false
            // result clears dataSucceeded.
            if (FormAdapter.SetForms(array, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            LogUtils.LogError("[AgendaAdapter][SetForms] Error ", e);
            dataSucceeded = false;
        }
    }

    private void SetRecordedForms(JSONArray array, String hash, String syncDate) {
        try {
            String existingHash = hashAdapter.GetHash("RecordedForms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            // syncDate is passed on separately from this.date.
            if (FormAdapter.SetRecordedForms(array, syncDate, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            LogUtils.LogError("[AgendaAdapter][SetRecordedForms] Error ", e);
            dataSucceeded = false;
        }
    }

    private void SetServiceForms(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ServiceForms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            // Same pattern as SetForms: the form adapter receives the hash, and a false result
            // clears dataSucceeded.
            if (FormAdapter.SetServiceForms(array, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetServiceContractForms(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ServiceContractForms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            if (FormAdapter.SetServiceContractForms(array, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    private void SetServiceScheduleForms(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ServiceScheduleForms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            if (FormAdapter.SetServiceScheduleForms(array, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

}

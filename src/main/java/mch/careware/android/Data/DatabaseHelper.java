/*
 * Keeps the app's single local SQLite database and the SQL helpers the rest of the program uses to
 * read and write it. A lazily created singleton opens the file through SQLiteOpenHelper, and
 * onCreate builds every table from the string constants. onUpgrade changes no tables: it only
 * saves the non-contract rows of TBLLOCALCONFIG and raises a flag, and the next getDatabase call
 * closes and deletes the file and reopens it so onCreate rebuilds the schema and writes the saved
 * rows back. The query helpers turn caller values into SQL literals with String.format and run the
 * text directly, while BindDelete and BindInsert bind one value to a compiled statement. Each
 * instance helper that reads or writes data gets its handle from getDatabase, so any of them can
 * be the call that triggers the rebuild.
 */
package mch.careware.android.Data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mch.careware.android.Global;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

/**
 * Extends SQLiteOpenHelper, so the platform calls onCreate when the file has no stored version and
 * onUpgrade when the stored version is lower than DATABASEVERSION. getDatabase, close,
 * ReCreateDatabase, deleteAppTables and remakeResourceTables lock on this object. The query
 * helpers hold that lock only while getDatabase fetches the handle, not while their statements
 * run.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper and stamped in onCreate. Raising it makes the next open of an
     * existing file call onUpgrade, which here means the whole file is rebuilt and only the
     * non-contract local settings survive. A stored version higher than this value goes to the
     * helper's onDowngrade, which this class does not override.
     */
    public static final int DATABASEVERSION = 20210706;

    /**
     * CreateTables runs these definitions as given, and deleteAppTables and remakeResourceTables
     * run some of them again. None declares a primary key, unique constraint or foreign key, so
     * duplicate rows are kept out only by callers. None uses IF NOT EXISTS, so running one against
     * a table that already exists throws.
     */
    private static final String DATABASE_CREATE_TBLACTIVITY = "CREATE TABLE TBLACTIVITY ( activity_id INTEGER,  activity_mnemonic TEXT,  activity_name TEXT,  activity_valid_from TEXT,  activity_valid_to TEXT);";
    private static final String DATABASE_CREATE_TBLAppointmentAttachment = "CREATE TABLE TBLAPPOINTMENTATTACHMENT (attachment_id TEXT NOT NULL, appointment_id INT NOT NULL);";
    private static final String DATABASE_CREATE_TBLAPPOINTMENTRESOURCE = "create table TBLAPPOINTMENTRESOURCE (appointment_id INT null, appointmentresource_id INT null, internalitem_id INT NOT null, resource_id INT not null,internalresource_id INT NOT null, resourcetype INT not null,appointmentresource_start TEXT not null, appointmentresource_end TEXT not null,internalrecorded_id INT null,recorded_id INT null,backoffice_id TEXT null);";
    private static final String DATABASE_CREATE_TBLAPPOINTMENTSTATUSTYPE = "CREATE TABLE TBLAPPOINTMENTSTATUSTYPE (appointmentstatustype_id INTEGER NOT NULL,appointmentstatustype_mnemonic TEXT NOT NULL,appointmentstatustype_name TEXT NOT NULL,appointmentstatustype_color_rgb TEXT NULL,appointmentstatustype_need_registration_start INTEGER NOT NULL,appointmentstatustype_need_registration_end INTEGER NOT NULL,appointmentstatustype_is_valid INTEGER NOT NULL,appointmentstatustype_order INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLAPPOINTMENTSTATUSTYPELOGIC = "CREATE TABLE TBLAPPOINTMENTSTATUSTYPELOGIC (resource_type_id INTEGER NOT NULL,appointmentstatustypelogic_id_initial INTEGER NOT NULL,appointmentstatustypelogic_id_terminal INTEGER NOT NULL,appointmentstatustypelogic_sequence INTEGER NOT NULL,appointmentstatustypelogic_edit_manual INTEGER NOT NULL,appointmentstatustypelogic_edit_automatic INTEGER NOT NULL,appointmentstatustypelogic_is_begin INTEGER NOT NULL,appointmentstatustypelogic_is_final INTEGER NOT NULL,appointmentstatustypelogic_allow_pda INTEGER NOT NULL );";
    private static final String DATABASE_CREATE_TBLADDRESS = "CREATE TABLE TBLADDRESS( address_id INTEGER NOT NULL, addresstype_mnemonic TEXT NOT NULL, address_street TEXT NOT NULL, address_housenumber TEXT NOT NULL, address_housenumber_postfix TEXT NULL, address_postalcode TEXT NOT NULL, address_city TEXT NULL, country_mnemonic TEXT NULL, country_name TEXT NULL, address_valid_from TEXT NOT NULL, address_valid_to TEXT NULL, addresskeyinformation_needed INTEGER NOT NULL, addresskeyinformation_description TEXT NULL, addressgeo_latitude REAL NULL, addressgeo_longitude REAL NULL);";
    private static final String DATABASE_CREATE_TBLAGENDAHASH = "CREATE TABLE TBLAGENDAHASH (employeecontract_id INTEGER NOT NULL, agendahash_date TEXT NOT NULL, agendahash_name TEXT NOT NULL, agendahash_value TEXT NOT NULL);";
    private static final String DATABASE_CREATE_TBLATTACHMENTEMAIL = "CREATE TABLE TBLATTACHMENTEMAIL (internalitem_id INTEGER NOT NULL, email string NOT NULL);";
    private static final String DATABASE_CREATE_TBLATTACHMENTINFO = "CREATE TABLE TBLATTACHMENTINFO (attachment_id TEXT NULL, internal_attachment_id TEXT NULL, internalitem_id INT NOT NULL, attachment_name TEXT, attachment_extension TEXT NULL, attachment_size INTEGER, attachment_modified_on TEXT, attachment_startposition INTEGER NULL, attachment_status INTEGER NULL, attachment_uri TEXT NULL);";
    private static final String DATABASE_CREATE_TBLATTACHMENTUPLOADQUEUE = "CREATE TABLE TBLATTACHMENTUPLOADQUEUE (attachment_id TEXT NULL, internal_attachment_id TEXT NULL, internalitem_id INT NOT NULL, employeecontract_id INT NOT NULL, attachment_queued_on TEXT, attachment_status INTEGER NULL, attachment_retrycount INTEGER NOT NULL DEFAULT 0, attachment_modified_on TEXT,filename TEXT, type INT NOT NULL DEFAULT 0);";
    private static final String DATABASE_CREATE_TBLCAREINFORMATION = "CREATE TABLE TBLCAREINFORMATION (careinformation_id INTEGER NOT NULL,careinformation_title TEXT  NOT NULL,careinformation_content TEXT  NOT NULL,careinformation_sequence INTEGER NULL,careinformation_valid_from TEXT NOT NULL,careinformation_valid_to TEXT NULL,careinformation_zopproduct_id INTEGER NULL,careinformation_zop_id INTEGER NULL,careinformation_person_id INTEGER NULL);";
    /**
     * This table and the other schedule, zop, location and address tables are the set
     * remakeResourceTables empties by dropping and recreating them.
     */
    private static final String DATABASE_CREATE_TBLCARESCHEDULE = "CREATE TABLE TBLCARESCHEDULE (careschedule_id INTEGER NOT NULL,zopproduct_id INTEGER NOT NULL,team_id INTEGER NOT NULL,preferredemployees TEXT NULL);";
    private static final String DATABASE_CREATE_TBLCHARTSTATUS = "CREATE TABLE TBLCHARTSTATUS (employeecontract_id INTEGER NOT NULL,chartstatus_date TEXT NOT NULL,charttype_id INTEGER NOT NULL,chartstatustype_mnemonic TEXT NOT NULL);";
    private static final String DATABASE_CREATE_TBLCHARTSTATUSHASH = "CREATE TABLE TBLCHARTSTATUSHASH (employeecontract_id INTEGER NOT NULL,charttype_id INTEGER NOT NULL,chartstatushash_start TEXT NOT NULL,chartstatushash_end TEXT NOT NULL,chartstatushash_hash TEXT NOT NULL);";
    private static final String DATABASE_CREATE_TBLCLIENT = "CREATE TABLE TBLCLIENT (person_id INTEGER NOT NULL, client_date_of_death TEXT NULL, client_locked_from TEXT NULL, client_total_indication INT NOT NULL, client_preferredemployees TEXT NULL);";
    private static final String DATABASE_CREATE_TBLCLIENTCONTACTPERSON = "CREATE TABLE TBLCLIENTCONTACTPERSON (client_id INTEGER NOT NULL, contactperson_id INTEGER NOT NULL);";
    private static final String DATABASE_CREATE_TBLCOMPETENCE = "CREATE TABLE TBLCOMPETENCE (competence_id INTEGER NOT NULL,competence_name TEXT NOT NULL,competence_mnemonic TEXT NOT NULL,competence_valid_from TEXT NOT NULL,competence_valid_to TEXT NULL );";
    private static final String DATABASE_CREATE_TBLCONFIG = "create table TBLCONFIG (config_code TEXT not null, config_value TEXT not null);";
    private static final String DATABASE_CREATE_TBLCONFIGADDRESS = "CREATE TABLE TBLCONFIGADDRESS( address_id INTEGER NOT NULL, addresstype_mnemonic TEXT NOT NULL, address_street TEXT NOT NULL, address_housenumber TEXT NOT NULL, address_housenumber_postfix TEXT NULL, address_postalcode TEXT NOT NULL, address_city TEXT NULL, country_mnemonic TEXT NOT NULL, country_name TEXT NOT NULL, address_valid_from TEXT NOT NULL, address_valid_to TEXT NULL, addresskeyinformation_needed INTEGER NOT NULL, addresskeyinformation_description TEXT NULL);";
    private static final String DATABASE_CREATE_TBLCONTACTPERSON = "CREATE TABLE TBLCONTACTPERSON (person_id INTEGER NOT NULL, contacttype_name TEXT NULL);";
    private static final String DATABASE_CREATE_TBLCONTRACTOR = "CREATE TABLE TBLCONTRACTOR (" +
            "Id TEXT NOT NULL," +
            "Code TEXT NULL," +
            "Name TEXT NULL," +
            "Type INTEGER NOT NULL," +
            "Street TEXT NULL," +
            "HouseNumber TEXT NULL," +
            "HouseNumberPostfix TEXT NULL," +
            "PostalCode TEXT NULL," +
            "City TEXT NULL," +
            "CountryCode TEXT NULL," +
            "Latitude TEXT NULL," +
            "Longitude TEXT NULL);";
    private static final String DATABASE_CREATE_TBLCONTRACTOREMAIL = "CREATE TABLE TBLCONTRACTOREMAIL (" +
            "Id TEXT NOT NULL," +
            "Address TEXT NULL," +
            "EmailType INTEGER NULL," +
            "IsDefault INTEGER NULL," +
            "Sequence INTEGER NULL," +
            "ContractorId TEXT NULL);";
    private static final String DATABASE_CREATE_TBLCONTRACTORPHONENUMBER = "CREATE TABLE TBLCONTRACTORPHONENUMBER (" +
            "Id TEXT NOT NULL," +
            "Number TEXT NULL," +
            "PhoneNumberType INTEGER NULL," +
            "IsDefault INTEGER NULL," +
            "Sequence INTEGER NULL," +
            "ContractorId TEXT NULL);";
    private static final String DATABASE_CREATE_TBLCOUNTRY = "CREATE TABLE TBLCOUNTRY( country_id INTEGER NOT NULL, country_mnemonic TEXT NOT NULL, country_name TEXT NOT NULL );";
    private static final String DATABASE_CREATE_TBLEMPLOYEE = "create table TBLEMPLOYEE (person_id INTEGER NOT NULL, employee_faxnumber TEXT NULL, employee_email_work TEXT NULL);";
    private static final String DATABASE_CREATE_TBLEMPLOYEECONTRACT = "create table TBLEMPLOYEECONTRACT (person_id INTEGER not null, employeecontract_id INTEGER not null, employeecontract_number TEXT not null, user_id INTEGER not null, cao_id INTEGER not null, team_id TEXT not null, employeecontracttype_mnemonic TEXT not null, employeecontract_trailperiod_end TEXT null, employeecontract_schedule_is_available TEXT not null, employeecontractextension_is_flexworker INT not null, employeecontractextension_labour_week_hours_min NUMERIC NULL, employeecontractextension_labour_week_hours_max NUMERIC NULL, employeecontractextension_labour_period_hours_min NUMERIC NULL, employeecontractextension_labour_period_hours_max NUMERIC NULL, employeecontract_valid_from TEXT not null, employeecontract_valid_to TEXT null);";
    private static final String DATABASE_CREATE_TBLEMPLOYEECONTRACTCOMPETENCE = "create table TBLEMPLOYEECONTRACTCOMPETENCE (employeecontract_id INTEGER not null, competence_id INTEGER not null);";
    private static final String DATABASE_CREATE_TBLEXPENSE = "CREATE TABLE TBLEXPENSE (expense_id INTEGER NOT NULL,expensetype_mnemonic TEXT NOT NULL,expense_mnemonic TEXT NOT NULL,expense_name TEXT NOT NULL,expense_range_min NUMERIC NULL,expense_range_max NUMERIC NULL,expense_default_value NUMERIC NULL,expense_formula_to_currency NUMERIC NULL,expense_formula_label TEXT NULL,expense_config_licenseplate INTEGER NOT NULL,expense_config_km_begin INTEGER NOT NULL,expense_config_km_end INTEGER NOT NULL,expense_config_value INTEGER NOT NULL,expense_config_remark INTEGER NOT NULL,expense_valid_from TEXT NOT NULL,expense_valid_to TEXT NULL,expense_config_address_start INTEGER NOT NULL,expense_config_address_end INTEGER NOT NULL );";
    private static final String DATABASE_CREATE_TBLEXPENSELIMIT = "CREATE TABLE TBLEXPENSELIMIT (expenselimit_id INTEGER NOT NULL,expense_id INTEGER NOT NULL,expenselimit_type TEXT NOT NULL,expenselimit_value NUMERIC NOT NULL,expenselimit_period TEXT NOT NULL,expenselimit_valid_from TEXT NOT NULL,expenselimit_valid_to TEXT NULL );";
    /**
     * Id, Id2 and internalitem_id are NOT NULL without a default, so every insert must supply
     * them. Version falls back to 0 when an insert leaves it out.
     */
    private static final String DATABASE_CREATE_TBLEXTERNALTASK = "CREATE TABLE TBLEXTERNALTASK (" +
            "Id TEXT NOT NULL," +
            "Id2 INTEGER NOT NULL," +
            "internalitem_id INTEGER NOT NULL," +  // Lokaal
            " Subject TEXT NULL," +
            "Description TEXT NULL," +
            "Result TEXT NULL," +
            "PlannedStart TEXT NULL," +
            "PlannedEnd TEXT NULL," +
            "PlannedEffort INTEGER NULL," +
            "RegisteredStart TEXT NULL," +
            "RegisteredEnd TEXT NULL," +
            "Priority INTEGER NULL," +
            "Process INTEGER NULL," +
            "State INTEGER NULL," +
            "ProcessNumber TEXT NULL," +
            "Number TEXT NULL," +
            "ModifiedOn TEXT NULL," +
            "CompletedOn TEXT NULL," +
            "Version INTEGER NOT NULL DEFAULT 0" + // Lokaal
            ")";
    private static final String DATABASE_CREATE_TBLEXTERNALTASKADDRESS = "CREATE TABLE TBLEXTERNALTASKADDRESS (" +
            "Id TEXT NOT NULL," +
            "Id2 INTEGER NOT NULL," +
            "ExternalTaskId TEXT NOT NULL," + // RELATIE LOKAAL
            " AddressType INT NOT NULL," +
            "OperationalDefault INT NOT NULL," +
            "City TEXT NULL," +
            "CountryCode TEXT NULL," +
            "PostalCode TEXT NULL," +
            "Street TEXT NULL," +
            "HouseNumber TEXT NULL," +
            "HouseNumberPostfix TEXT NULL," +
            "State TEXT NULL," +
            "Description TEXT NULL," +
            "KeyInfo TEXT NULL," +
            "Latitude TEXT NULL," +
            "Longitude TEXT NULL," +
            "ValidFrom TEXT NULL," +
            "ValidTo TEXT NULL)";

    private static final String DATABASE_CREATE_TBLEXTERNALTASKATTACHMENT = "CREATE TABLE TBLEXTERNALTASKATTACHMENT (" +
            "Id TEXT NULL," +
            "internalitem_id INTEGER NOT NULL," + // LOKAAL
            " Blob TEXT NULL," +
            "ExternalTaskId TEXT NOT NULL," + // RELATIE LOKAAL
            "Extension TEXT NOT NULL," +
            " Name TEXT NOT NULL," +
            "Size INTEGER NOT NULL DEFAULT 0)" +
            "";
    private static final String DATABASE_CREATE_TBLEXTERNALTASKCOMMENT = "CREATE TABLE TBLEXTERNALTASKCOMMENT (" +
            "Id TEXT NOT NULL," +
            "internalitem_id INTEGER NOT NULL," + // Lokaal
            " ExternalTaskId TEXT NOT NULL," + // RELATIE LOKAAL
            "Content TEXT NULL," +
            " Author TEXT NULL," +
            "TimeStamp TEXT NULL)";
    private static final String DATABASE_CREATE_TBLEXTERNALTASKINQUIRER = "CREATE TABLE TBLEXTERNALTASKINQUIRER (" +
            "Id TEXT NOT NULL," +
            "ExternalTaskId TEXT NOT NULL," + // RELATIE LOKAAL
            "FirstName TEXT NULL, " +
            "Name TEXT NULL," +
            "Phonenumber TEXT NULL)";

    private static final String DATABASE_CREATE_TBLEXTERNALTASKSYNCDTO = "CREATE TABLE TBLEXTERNALTASKSYNCDTO (" +
            "sync_id INTEGER NOT NULL," +
            "internalitem_id INTEGER NOT NULL," +
            "content TEXT NULL" +")";
    /**
     * deleteAppTables drops and rebuilds this table, so its rows do not survive that call.
     * addresskeyinformation_needed, item_has_notified and isweekplanning default to 0, so inserts
     * may omit them.
     */
    private static final String DATABASE_CREATE_TBLITEM = "create table TBLITEM (employeecontract_id INT not null, appointment_id INT null, recorded_id INT null, internalitem_id INT NOT null, row1 TEXT null, row2 TEXT null, row3 TEXT null, addresskeyinformation_needed INTEGER NOT NULL DEFAULT 0, addresskeyinformation_description TEXT null, start TEXT not null, end TEXT null, priority INTEGER null, activity_ids TEXT null, appointmentstatustype_id INTEGER NOT null, valid_type INTEGER NOT null, has_alternative_address INTEGER not null,original_times TEXT null,longitude TEXT null,latitude TEXT null,created_by INT null,item_action INT NULL,item_has_notified INT NOT NULL DEFAULT 0,content TEXT NULL,subject TEXT NULL,isweekplanning INT NOT NULL DEFAULT 0)";
    /**
     * Rows in this table are the only data that can outlive a version change. onUpgrade reads the
     * rows with local_is_contract = 0, and FillPreviousLocalConfig writes them back after the
     * rebuild. Rows with any other local_is_contract value are lost.
     */
    private static final String DATABASE_CREATE_TBLLOCALCONFIG = "create table TBLLOCALCONFIG (local_id TEXT not null, local_is_contract INTEGER not null, config_option TEXT not null, config_value TEXT not null);";
    private static final String DATABASE_CREATE_TBLLOCATION = "CREATE TABLE TBLLOCATION(location_id INTEGER NOT NULL, location_code TEXT NOT NULL, location_name TEXT NOT NULL, location_phonenumber TEXT NULL, location_faxnumber TEXT NULL, location_email TEXT NULL, location_website TEXT NULL, location_type_ids TEXT NOT NULL, location_valid_from TEXT NOT NULL, location_valid_to TEXT NULL);";
    private static final String DATABASE_CREATE_TBLLOCATIONADDRESS = "CREATE TABLE TBLLOCATIONADDRESS( location_id INTEGER NOT NULL, address_id INTEGER NOT NULL);";
    private static final String DATABASE_CREATE_TBLLOCATIONCONTACTPERSON = "CREATE TABLE TBLLOCATIONCONTACTPERSON (location_id INTEGER NOT NULL,locationcontactperson_function TEXT NULL,locationcontactperson_name TEXT NULL,locationcontactperson_phonenumber TEXT NULL,locationcontactperson_phonenumber_mobile TEXT NULL);";
    private static final String DATABASE_CREATE_TBLLOCATIONHOURS = "CREATE TABLE TBLLOCATIONHOURS (location_id INTEGER NOT NULL,locationroom_id INTEGER NULL,date_from TEXT NOT NULL,date_to TEXT NOT NULL);";
    private static final String DATABASE_CREATE_TBLLOCATIONINFO = "CREATE TABLE TBLLOCATIONINFO (locationinfo_id INTEGER NOT NULL,locationinfo_name TEXT NOT NULL,locationinfogroup_id INTEGER NOT NULL,locationinfo_sequence INTEGER NOT NULL );";
    private static final String DATABASE_CREATE_TBLLOCATIONINFOGROUP = "CREATE TABLE TBLLOCATIONINFOGROUP (locationinfogroup_id INTEGER NOT NULL,locationinfogroup_name TEXT NOT NULL,locationinfogroup_page INTEGER NOT NULL,locationinfogroup_sequence INTEGER NOT NULL );";
    private static final String DATABASE_CREATE_TBLLOCATIONINFOVALUE = "CREATE TABLE TBLLOCATIONINFOVALUE (location_id INTEGER NOT NULL,locationinfo_id INTEGER NOT NULL,locationinfovalue_value TEXT NOT NULL);";
    private static final String DATABASE_CREATE_TBLLOCATIONROOM = "CREATE TABLE TBLLOCATIONROOM(locationroom_id INTEGER NOT NULL, location_id INTEGER NOT NULL, locationroom_code TEXT NOT NULL, locationroom_name TEXT NOT NULL, locationroom_decription TEXT NULL, locationroom_valid_from TEXT NOT NULL, locationroom_valid_to TEXT NULL);";
    private static final String DATABASE_CREATE_TBLLOCATIONROOMTYPE = "CREATE TABLE TBLLOCATIONROOMTYPE(locationroomtype_id INTEGER NOT NULL,locationroomtype_code TEXT NOT NULL,locationroomtype_name TEXT NOT NULL );";
    private static final String DATABASE_CREATE_TBLLOCATIONTYPE = "CREATE TABLE TBLLOCATIONTYPE(locationtype_id INTEGER NOT NULL,locationtype_code TEXT NOT NULL,locationtype_name TEXT NOT NULL );";
    private static final String DATABASE_CREATE_TBLMESSAGE = "CREATE TABLE TBLMESSAGE (message_id INTEGER NULL, internalitem_id INTEGER NOT NULL, message_appointment_id INTEGER NULL, message_appointment_internalitem_id INTEGER NULL, message_appointment_start TEXT NULL, message_appointment_end TEXT NULL, message_appointment_row1 TEXT NULL, message_person_title_sender TEXT NULL, employeecontract_sender_id INTEGER NULL, message_person_title_receiver TEXT NULL, employeecontract_receiver_id INTEGER NULL, message_content TEXT NOT NULL, message_type_mnemonic TEXT NOT NULL, message_status_id INTEGER NOT NULL, message_status_mnemonic TEXT NOT NULL, message_valid_from TEXT NOT NULL, message_valid_to TEXT NULL, message_created_on TEXT NOT NULL, message_request_type INTEGER NOT NULL, message_is_valid INTEGER NULL, message_source INT NOT NULL);";
    private static final String DATABASE_CREATE_TBLNOTE = "CREATE TABLE TBLNOTE (note_id INTEGER NULL, internalitem_id INTEGER NOT NULL , note_person_id INTEGER NOT NULL, note_zop_id INTEGER NULL, note_zop_product_id INTEGER NULL, note_content TEXT NULL, note_author TEXT NULL, note_date TEXT NOT NULL, note_valid_from TEXT NOT NULL, note_valid_to TEXT NULL, note_is_editable INTEGER NOT NULL);";
    private static final String DATABASE_CREATE_TBLNOTELIST = "CREATE TABLE TBLNOTELIST (person_id INTEGER NOT NULL,zop_id INTEGER NULL,zopproduct_id INTEGER NULL,notelist_title TEXT NULL,notelist_count INTEGER NOT NULL,notelist_is_editable INTEGER NOT NULL);";
    private static final String DATABASE_CREATE_TBLOFFICETASK = "CREATE TABLE TBLOFFICETASK (product_id INTEGER NOT NULL,resource_id INTEGER NOT NULL );";
    private static final String DATABASE_CREATE_TBLOPENKMREGISTRATION = "create table TBLOPENKMREGISTRATION (employeecontract_id INT not null, date TEXT not null, recorded_expense_license_plate TEXT not null,recorded_expense_KM_start TEXT not null,recorded_expense_KM_end TEXT null);";
    private static final String DATABASE_CREATE_TBLPERSON = "CREATE TABLE TBLPERSON (person_id INTEGER NOT NULL, person_gender TEXT NULL, person_title TEXT NOT NULL, person_initials TEXT NOT NULL, person_dateofbirth TEXT NULL, person_phonenumber TEXT NULL, person_phonenumber_mobile TEXT NULL, person_phonenumber_work TEXT NULL, person_email TEXT NULL, person_valid_from TEXT NOT NULL, person_valid_to TEXT NULL, person_bsn TEXT NULL, person_firstname TEXT NULL, person_tag TEXT NULL, person_number TEXT NULL, person_language_id INTEGER NULL, person_nationality_id INTEGER NULL, person_religion_id INTEGER NULL, person_maritalstatus_id INTEGER NULL, person_nickname TEXT NULL, person_title_formattype INTEGER NOT NULL default '1', person_own_name TEXT NULL, person_own_name_prefix TEXT NULL, person_own_name_postfix TEXT NULL, person_partner_name TEXT NULL, person_partner_name_prefix TEXT NULL, person_partner_name_postfix TEXT NULL, person_partner_initials TEXT NULL, person_created_on TEXT NULL, person_modified_on TEXT NULL, IsOfMultipleBirth INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLPERSONADDRESS = "CREATE TABLE TBLPERSONADDRESS (person_id INTEGER NOT NULL, address_id INTEGER NOT NULL);";
    private static final String DATABASE_CREATE_TBLPREDEFINEDREMARK = "create table TBLPREDEFINEDREMARK (predefinedremark_id INTEGER not null, predefinedremark_text TEXT not null);";
    private static final String DATABASE_CREATE_TBLPRODUCT = "CREATE TABLE TBLPRODUCT(product_id INTEGER NOT NULL,bookingtype_mnemonic TEXT NULL,product_mnemonic TEXT NOT NULL,product_name TEXT NOT NULL,product_default_duration INTEGER NULL,product_in_flow_barcode INTEGER NULL,product_in_flow_form INTEGER NULL,product_valid_from TEXT NOT NULL,product_valid_to TEXT NULL );";
    private static final String DATABASE_CREATE_TBLPRODUCTACTIVITY = "CREATE TABLE TBLPRODUCTACTIVITY ( product_id INTEGER NOT NULL, activity_id INTEGER NOT NULL);";
    private static final String DATABASE_CREATE_TBLPRODUCTATTACHMENT = "CREATE TABLE TBLPRODUCTATTACHMENT (attachment_id TEXT NOT NULL, product_id INT NOT NULL);";
    private static final String DATABASE_CREATE_TBLPRODUCTCLIENT = "CREATE TABLE TBLPRODUCTCLIENT (product_id INTEGER NOT NULL,productclientcategory_name TEXT NULL );";
    private static final String DATABASE_CREATE_TBLRECORDED = "create table TBLRECORDED (recorded_id INTEGER null, internalitem_id INTEGER NOT null, resource_id INTEGER null, appointmentresource_id INT null, internalresource_id INTEGER null, resourcetype INTEGER not null, appointmentstatustype_id INTEGER null, recorded_start TEXT not null, recorded_end TEXT null, recorded_remark TEXT null, recorded_used_method INTEGER not null, recorded_used_device INTEGER not null, recorded_activities TEXT null, team_id INTEGER not null);";
    private static final String DATABASE_CREATE_TBLRECORDEDAPPOINTMENTRESOURCE = "create table TBLRECORDEDAPPOINTMENTRESOURCE (recorded_id INTEGER not null, appointmentresource_id INTEGER not null);";
    private static final String DATABASE_CREATE_TBLRECORDEDATTACHMENT = "CREATE TABLE TBLRECORDEDATTACHMENT (attachment_id TEXT NULL, internalitem_id INT NOT NULL, recorded_id INTEGER NULL, recorded_internalitem_id INTEGER NULL, signature_mode INTEGER NULL, contact_name TEXT)";
    private static final String DATABASE_CREATE_TBLRECORDEDBARCODE = "CREATE TABLE TBLRECORDEDBARCODE (" +
            "employeecontract_id INT NOT NULL,"+
            "barcode_id TEXT NOT NULL," +
            "internalitem_id INTEGER NOT NULL, " +
            "recorded_id INTEGER NULL, " +
            "recorded_internalitem_id INTEGER NOT NULL, " +
            "barcodetag_id INTEGER NOT NULL, " +
            "barcode_value TEXT NOT NULL," +
            "barcode_symbology TEXT NULL," +
            "barcode_deleted INTEGER NOT NULL DEFAULT(0)," +
            "barcode_created_on TEXT NULL" +
            ")";
    private static final String DATABASE_CREATE_TBLRECORDEDBARCODETAG = "CREATE TABLE TBLRECORDEDBARCODETAG (" +
            "barcodetag_id INT NOT NULL," +
            "barcodetag_code TEXT NOT NULL," +
            "barcodetag_name TEXT NOT NULL," +
            "barcode_type INT NOT NULL," +
            "barcodetag_multiple INTEGER NOT NULL," +
            "barcodetag_interval INTEGER NULL," +
            "barcodetag_vibrate INTEGER NOT NULL," +
            "barcodetag_sound INTEGER NOT NULL," +
            "barcodetag_is_valid INTEGER NOT NULL" +
            ")";
    private static final String DATABASE_CREATE_TBLRECORDEDEXPENSE = "CREATE TABLE TBLRECORDEDEXPENSE (" +
            "recorded_id INTEGER NULL," +
            "internalitem_id INTEGER NOT NULL," +
            "expense_id INTEGER NOT NULL," +
            "recorded_value REAL NOT NULL," +
            "recorded_km_begin INT NULL," +
            "recorded_km_end INT NULL," +
            "recorded_licenseplate TEXT NULL," +
            "recordedexpense_autogen INT NULL," +
            "recordedexpense_start_address_id INT NULL," +
            "recordedexpense_end_address_id INT NULL," +
            "recordedexpense_internal_start_recordedexpenseaddress_id INT NULL," +
            "recordedexpense_internal_end_recordedexpenseaddress_id INT NULL," +
            "recordedexpense_start_resource_id INT NULL," +
            "recordedexpense_end_resource_id INT NULL," +
            "recordedexpense_start_resource_title TEXT NULL," +
            "recordedexpense_end_resource_title TEXT NULL," +
            "recorded_date TEXT NOT NULL," +
            "recorded_remark TEXT NULL," +
            "team_id INTEGER NOT NULL," +
            "employeecontract_id INTEGER NOT NULL);";
    private static final String DATABASE_CREATE_TBLRECORDEDEXPENSEADDRESS = "CREATE TABLE TBLRECORDEDEXPENSEADDRESS ( " +
            "recordedexpenseaddress_id INTEGER NULL, " +
            "internal_recordedexpenseaddress_id INTEGER NOT NULL, " +
            "recordedexpenseaddress_street TEXT NOT NULL, " +
            "recordedexpenseaddress_housenumber TEXT NOT NULL, " +
            "recordedexpenseaddress_housenumber_postfix TEXT NULL, " +
            "recordedexpenseaddress_postalcode TEXT NOT NULL, " +
            "recordedexpenseaddress_city TEXT NOT NULL, " +
            "recordedexpenseaddress_country TEXT NOT NULL, " +
            "recordedexpenseaddress_latitude REAL NOT NULL, " +
            "recordedexpenseaddress_longitude REAL NOT NULL " +
            ");";
    private static final String DATABASE_CREATE_TBLREFERENCEDATAHASH = "create table TBLREFERENCEDATAHASH (hash_name TEXT not null, hash_value TEXT not null);";
    private static final String DATABASE_CREATE_TBLRIGHT = "CREATE TABLE TBLRIGHT (right_id INTEGER NOT NULL,rightgroup_id INTEGER NOT NULL,parent_id INTEGER NULL,right_name TEXT NOT NULL );";
    private static final String DATABASE_CREATE_TBLSCHEDULE = "CREATE TABLE TBLSCHEDULE(schedule_id INTEGER NOT NULL, schedule_start TEXT NOT NULL, schedule_end TEXT NULL, schedule_duration INTEGER NOT NULL, schedule_recurrence_dayindex TEXT NULL, schedule_recurrence_dayindex_value TEXT NULL, schedule_recurrence_value TEXT NULL, schedule_recurrence_type TEXT NOT NULL, schedule_description TEXT NULL, schedule_valid_from TEXT NOT NULL, schedule_valid_to TEXT NULL);";
    private static final String DATABASE_CREATE_TBLSCHEDULELOCATIONROOM = "CREATE TABLE TBLSCHEDULELOCATIONROOM(schedule_id INTEGER NOT NULL, locationroom_id INTEGER NOT NULL, schedulelocationroom_available INTEGER NOT NULL, schedulelocationroom_number_of_employees INTEGER NOT NULL);";
    private static final String DATABASE_CREATE_TBLSERVICECONTRACTATTACHMENT = "CREATE TABLE TBLSERVICECONTRACTATTACHMENT (attachment_id TEXT NOT NULL, servicecontract_id INT NOT NULL);";
    private static final String DATABASE_CREATE_TBLSERVICESCHEDULE = "CREATE TABLE TBLSERVICESCHEDULE (serviceschedule_id INTEGER NOT NULL,zopproduct_id INTEGER NULL,team_id INTEGER NOT NULL,preferredemployees TEXT NULL,ClientId INTEGER NULL,ServiceId INTEGER NULL,serviceschedule_notify INTEGER NULL,notify_name TEXT NULL,notify_phonenumber TEXT NULL,notify_email TEXT NULL,serviceschedule_description TEXT NULL,serviceschedule_reference_number TEXT NULL,ServiceProviderId TEXT NULL,ServiceOrganizationId TEXT NULL);";
    private static final String DATABASE_CREATE_TBLSERVICESCHEDULEATTACHMENT = "CREATE TABLE TBLSERVICESCHEDULEATTACHMENT (attachment_id TEXT NULL, serviceschedule_id INT NOT NULL);";
    private static final String DATABASE_CREATE_TBLSERVICESCHEDULEMOMENT = "CREATE TABLE TBLSERVICESCHEDULEMOMENT (resource_id INTEGER NOT NULL,serviceschedule_id INTEGER NOT NULL);";
    /**
     * Dropped and recreated by deleteAppTables together with TBLITEM, so sync rows are cleared
     * along with the items.
     */
    private static final String DATABASE_CREATE_TBLSYNC = "CREATE TABLE TBLSYNC (sync_id INTEGER NOT NULL,internalitem_id INTEGER NULL,appointment_id INTEGER NULL,recorded_id INTEGER NULL,sync_action TEXT NOT NULL,sync_status TEXT NOT NULL,sync_result_code INT NULL DEFAULT NULL,sync_timestamp TEXT NOT NULL,employeecontract_id INTEGER NOT NULL);";
    private static final String DATABASE_CREATE_TBLTEAM = "CREATE TABLE TBLTEAM (team_id INTEGER NOT NULL,team_parent INTEGER NULL,team_mnemonic TEXT NOT NULL,team_name TEXT NOT NULL,team_setting_register TEXT NULL,team_valid_from TEXT NOT NULL,team_valid_to TEXT NULL );";
    private static final String DATABASE_CREATE_TBLUSER = "CREATE TABLE TBLUSER (user_id INTEGER NOT NULL, user_login TEXT NOT NULL, user_password TEXT NULL, user_password_valid_to TEXT NULL, user_disable_password_force_change_default INTEGER NOT NULL, user_disable_password_expiration INTEGER NOT NULL, user_language TEXT NULL, user_password_is_default INTEGER NOT NULL, claimnameidentifier TEXT NULL);";
    private static final String DATABASE_CREATE_TBLUSERHASH = "CREATE TABLE TBLUSERHASH (person_id INTEGER NOT NULL, agendahash_date TEXT NOT NULL, agendahash_name TEXT NOT NULL, agendahash_value TEXT NOT NULL);";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPE = "CREATE TABLE TBLUSERRIGHTSCOPE (user_id INTEGER NOT NULL, right_id INTEGER NOT NULL)";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPECOMPENSATION = "CREATE TABLE TBLUSERRIGHTSCOPECOMPENSATION (user_id INTEGER NOT NULL, right_id INTEGER NOT NULL, compensationtype_id INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPEEMPLOYEECONTRACT = "CREATE TABLE TBLUSERRIGHTSCOPEEMPLOYEECONTRACT (user_id INTEGER NOT NULL, right_id INTEGER NOT NULL, employeecontract_id INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPEEXPENSE = "CREATE TABLE TBLUSERRIGHTSCOPEEXPENSE (user_id INTEGER NOT NULL, right_id INTEGER NOT NULL, expense_id INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPEHASH = "CREATE TABLE TBLUSERRIGHTSCOPEHASH (user_id INTEGER NOT NULL, hash_name TEXT NOT NULL, hash_value TEXT NOT NULL)";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPELOCATION = "CREATE TABLE TBLUSERRIGHTSCOPELOCATION (user_id INTEGER NOT NULL, right_id INTEGER NOT NULL, location_id INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPEPLANBORD = "CREATE TABLE TBLUSERRIGHTSCOPEPLANBORD (user_id INTEGER NOT NULL, right_id INTEGER NOT NULL, planbord_id INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPEPRODUCT = "CREATE TABLE TBLUSERRIGHTSCOPEPRODUCT (user_id INTEGER NOT NULL, right_id INTEGER NOT NULL, product_id INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPESHIFTCATEGORY = "CREATE TABLE TBLUSERRIGHTSCOPESHIFTCATEGORY (user_id INTEGER NOT NULL, right_id INTEGER NOT NULL, shiftcategory_id INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLUSERRIGHTSCOPETEAM = "CREATE TABLE TBLUSERRIGHTSCOPETEAM (user_id INTEGER NOT NULL, right_id INTEGER NOT NULL, team_id INTEGER NULL);";
    private static final String DATABASE_CREATE_TBLZOP = "CREATE TABLE TBLZOP (zop_id INTEGER NOT NULL,person_id INTEGER NOT NULL,team_id INTEGER NOT NULL,zop_number TEXT NOT NULL,zopcategory_mnemonic TEXT NULL,urgencytype_name TEXT NULL,zop_outofcare_reason TEXT NULL,zop_cwvemployee_title TEXT NULL,preferredemployees TEXT NULL,zop_total_indication INT NOT NULL,zop_valid_from TEXT NOT NULL,zop_valid_to TEXT NULL);";
    private static final String DATABASE_CREATE_TBLZOPPRODUCT = "CREATE TABLE TBLZOPPRODUCT (zopproduct_id INTEGER NOT NULL,zop_id INTEGER NOT NULL,product_id INTEGER NOT NULL,zopproductvaluetype_minutes INTEGER NOT NULL,activity_ids TEXT NULL,competence_ids TEXT NULL,preferredemployees TEXT NULL,zopproduct_valid_from TEXT NOT NULL,zopproduct_valid_to TEXT NULL,ServiceProviderId TEXT NULL,ServiceOrganizationId TEXT NULL);";
    private static final String DATABASE_CREATE_Forms = "CREATE TABLE Forms (Id TEXT NOT NULL, Name TEXT NULL, State INTEGER NOT NULL, CreatedOn TEXT NOT NULL, ModifiedOn TEXT NOT NULL, ReferencedOn TEXT NULL, DownloadState INTEGER NULL)";
    public static final String DATABASE_CREATE_RecordedForms = "CREATE TABLE RecordedForms (Id TEXT NULL, internalitem_id INTEGER NOT NULL, InternalFormId TEXT NOT NULL, RecordedId TEXT NULL, RecordedClassicId INTEGER NULL, RecordedInternalItemId INTEGER NULL, Name TEXT NULL, ModifiedOn TEXT NULL, DownloadState INTEGER NULL)";
    public static final String DATABASE_CREATE_ServiceForms = "CREATE TABLE ServiceForms (Id TEXT NOT NULL, ServiceId TEXT NOT NULL, ServiceClassicId INTEGER NOT NULL)";
    public static final String DATABASE_CREATE_ServiceContractForms = "CREATE TABLE ServiceContractForms (Id TEXT NOT NULL, ServiceContractId TEXT NOT NULL, ServiceContractClassicId INTEGER NOT NULL)";
    public static final String DATABASE_CREATE_ServiceScheduleForms = "CREATE TABLE ServiceScheduleForms (Id TEXT NOT NULL, ServiceScheduleId TEXT NOT NULL, ServiceScheduleClassicId INTEGER NOT NULL)";
    /**
     * Neither deleteAppTables nor remakeResourceTables rebuilds this table, so its rows stay until
     * the file itself is deleted.
     */
    public static final String DATABASE_CREATE_Logs = "CREATE TABLE Logs (TimeStamp TEXT NOT NULL,Tag TEXT NOT NULL,Severity TEXT NOT NULL, Message TEXT NOT NULL)";

    /**
     * One name serves three purposes: opening the file, deleteDatabase in PrepareDatabaseUpdate,
     * and the asset GetStream opens. A change here moves all three at once.
     */
    private static String DB_NAME = "data.db";

    public static final String LOCALSETTING_SHOWCLIENTPHONEICONS = "ClientSearchPhoneIcons";


    /**
     * The shared helper is created on the first getInstance call that has a non-null context. It
     * is never replaced afterwards, not even by close.
     */
    private static DatabaseHelper instance = null;
    /**
     * Guards only the creation of instance. getDatabase and the other synchronized methods lock
     * the helper object itself, not this lock.
     */
    private static Object instanceLock = new Object();
    /**
     * Handle cached by getDatabase. It is null until the first getDatabase call, and again after
     * close or PrepareDatabaseUpdate.
     */
    private SQLiteDatabase database;
    /**
     * Holds the non-contract TBLLOCALCONFIG rows captured by onUpgrade for
     * FillPreviousLocalConfig. Nothing clears it afterwards, so each later rebuild in this process
     * writes the same captured rows again, replacing any changes made since the upgrade. A rebuild
     * with no earlier upgrade finds it null and restores nothing.
     */
    private List<LocalConfigItem> localConfigHolder;
    /**
     * Set by onUpgrade. PrepareDatabaseUpdate leaves it true when deleteDatabase reports failure,
     * so getDatabase retries the rebuild on every call until the file is actually deleted.
     */
    private boolean isUpgrade;

    /**
     * The context given to the getInstance call that created the singleton. It is used for asset
     * access and for deleteDatabase.
     */
    private final Context context;

    /**
     * Uses the application-wide context from Global. Returns null when no instance exists yet and
     * that context is also null.
     */
    public static DatabaseHelper getInstance() {
        return getInstance(Global.getGlobalApplicationContext());
    }

    /**
     * Uses double-checked creation. The unlocked test skips the lock once the helper exists, and
     * the test inside the lock stops two threads that both saw null from each building one. After
     * creation the context argument is ignored. With no instance and a null context the method
     * returns null and creates nothing.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                synchronized (instanceLock) {
                    if (instance == null) {
                        instance = new DatabaseHelper(context);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Opens the database during construction, so building the singleton already runs onCreate or
     * onUpgrade, and a failure to open surfaces from getInstance.
     */
    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASEVERSION);
        this.context = context;
        // After a version change this call only records the settings and sets isUpgrade. The file
        // is deleted and rebuilt on the next getDatabase call, not here.
        getDatabase();
    }

    /**
     * Returns the context the singleton was built with, which may differ from contexts passed to
     * later getInstance calls.
     */
    public Context GetContextUsed() {
        return this.context;
    }

    /**
     * Opens the packaged asset named DB_NAME with buffered access. The caller owns the stream and
     * must close it, and a missing asset throws IOException.
     */
    private InputStream GetStream() throws IOException {
        return context.getAssets().open(DB_NAME, AssetManager.ACCESS_BUFFER);

    }


    /**
     * Returns the cached handle while it is open. If onUpgrade has set isUpgrade, it first deletes
     * and rebuilds the file and returns the new handle instead. When the handle is null or closed,
     * it asks SQLiteOpenHelper for a writable one, which may run onCreate or onUpgrade first. The
     * method is synchronized, so a rebuild cannot interleave with another thread's getDatabase
     * call.
     */
    public synchronized SQLiteDatabase getDatabase() {

        boolean Open = (database != null && database.isOpen());
        if (Open) {
            // UpdateDatabase calls back into getDatabase. The lock is reentrant, and the inner
            // call takes the reopen branch because PrepareDatabaseUpdate has set database to null.
            // The return below then hands out the new handle.
            if (this.isUpgrade) UpdateDatabase();
            return database;
        }
        // getWritableDatabase opens a fresh handle once the old one is closed. If the file was
        // deleted, the new file has version 0, so onCreate runs before this returns.
        database = getWritableDatabase();
        return database;
    }

    /**
     * Closes and deletes the file, then reopens it, so onCreate recreates every table and restores
     * any captured local settings.
     */
    private void UpdateDatabase() {
        this.PrepareDatabaseUpdate();
        this.getDatabase();
    }

    /**
     * An open transaction is ended first without being marked successful, so its pending changes
     * are rolled back before the file is closed and deleted.
     */
    private void PrepareDatabaseUpdate() {
        if (this.database != null) {
            if (this.database.isOpen()) {
                if (this.database.inTransaction()) this.database.endTransaction();
                this.database.close();
                this.database = null;
            }
        }

        // deleteDatabase returns true when the file was removed, which clears isUpgrade. If it
        // returns false, the flag is set and the next getDatabase call tries again; this holds
        // when called from ReCreateDatabase too.
        this.isUpgrade = !context.deleteDatabase(DB_NAME);
    }

    /**
     * Empties the item, hash, appointment resource, recorded, sync, note and message tables by
     * dropping and recreating them, leaving the reference tables alone. The statements run one at
     * a time with no transaction. An SQLiteException stops the sequence at the statement that
     * raised it and is not passed to the caller.
     */
    public synchronized void deleteAppTables() {
        try {
            SQLiteDatabase database = getDatabase();
            database.execSQL("DROP TABLE IF EXISTS TBLITEM");
            database.execSQL("DROP TABLE IF EXISTS TBLAGENDAHASH");
            database.execSQL("DROP TABLE IF EXISTS TBLUSERHASH");
            database.execSQL("DROP TABLE IF EXISTS TBLAPPOINTMENTRESOURCE");
            database.execSQL("DROP TABLE IF EXISTS TBLRECORDED");
            database.execSQL("DROP TABLE IF EXISTS TBLSYNC");
            database.execSQL("DROP TABLE IF EXISTS TBLNOTE");
            database.execSQL("DROP TABLE IF EXISTS TBLMESSAGE");

            // Uses the same constants as CreateTables, so the rebuilt tables match a fresh
            // install.
            database.execSQL(DATABASE_CREATE_TBLITEM);
            database.execSQL(DATABASE_CREATE_TBLAGENDAHASH);
            database.execSQL(DATABASE_CREATE_TBLUSERHASH);
            database.execSQL(DATABASE_CREATE_TBLAPPOINTMENTRESOURCE);
            database.execSQL(DATABASE_CREATE_TBLRECORDED);
            database.execSQL(DATABASE_CREATE_TBLSYNC);
            database.execSQL(DATABASE_CREATE_TBLNOTE);
            database.execSQL(DATABASE_CREATE_TBLMESSAGE);


        } catch (SQLiteException e) {

        }
    }

    /**
     * Empties the schedule, zop, location and address tables the same way. The CREATE order need
     * not follow the DROP order, since no table declares a foreign key. As above, an
     * SQLiteException ends the sequence and is not rethrown.
     */
    public synchronized void remakeResourceTables() {
        try {
            SQLiteDatabase database = getDatabase();
            database.execSQL("DROP TABLE IF EXISTS TBLCARESCHEDULE");
            database.execSQL("DROP TABLE IF EXISTS TBLSERVICESCHEDULE");
            database.execSQL("DROP TABLE IF EXISTS TBLSERVICESCHEDULEMOMENT");
            database.execSQL("DROP TABLE IF EXISTS TBLZOPPRODUCT");
            database.execSQL("DROP TABLE IF EXISTS TBLZOP");
            database.execSQL("DROP TABLE IF EXISTS TBLLOCATION");
            database.execSQL("DROP TABLE IF EXISTS TBLLOCATIONROOM");
            database.execSQL("DROP TABLE IF EXISTS TBLLOCATIONADDRESS");
            database.execSQL("DROP TABLE IF EXISTS TBLSCHEDULELOCATIONROOM");
            database.execSQL("DROP TABLE IF EXISTS TBLSCHEDULE");
            database.execSQL("DROP TABLE IF EXISTS TBLADDRESS");

            database.execSQL(DATABASE_CREATE_TBLCARESCHEDULE);
            database.execSQL(DATABASE_CREATE_TBLSERVICESCHEDULE);
            database.execSQL(DATABASE_CREATE_TBLSERVICESCHEDULEMOMENT);
            database.execSQL(DATABASE_CREATE_TBLZOPPRODUCT);
            database.execSQL(DATABASE_CREATE_TBLZOP);
            database.execSQL(DATABASE_CREATE_TBLLOCATION);
            database.execSQL(DATABASE_CREATE_TBLLOCATIONROOM);
            database.execSQL(DATABASE_CREATE_TBLSCHEDULELOCATIONROOM);
            database.execSQL(DATABASE_CREATE_TBLSCHEDULE);
            database.execSQL(DATABASE_CREATE_TBLLOCATIONADDRESS);
            database.execSQL(DATABASE_CREATE_TBLADDRESS);
        } catch (SQLiteException e) {

        }
    }

    /**
     * Ends any open transaction, which rolls it back unless it was marked successful. Then it
     * closes and forgets the cached handle before SQLiteOpenHelper closes its own. The singleton
     * remains, so a later getDatabase call reopens the file.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
        if (database != null) {
            database.close();
        }
        // With the field null, the next getDatabase call goes straight to reopening.
        database = null;
        super.close();
    }

    /**
     * Runs the same close, delete and reopen cycle an upgrade uses, whatever isUpgrade holds.
     * Local settings are restored only if an earlier onUpgrade in this process captured them.
     */
    public synchronized void ReCreateDatabase() {
        UpdateDatabase();
    }

    /**
     * Runs inside SQLiteOpenHelper's own transaction when the file has no stored version. Tables
     * must be created before settings are restored, because the restore inserts into
     * TBLLOCALCONFIG.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Writes the same number SQLiteOpenHelper stores once onCreate returns.
        database.setVersion(DATABASEVERSION);

        this.CreateTables(database);
        // On a first install localConfigHolder is null, so this returns at once.
        FillPreviousLocalConfig(database);
    }


    /**
     * Public and without IF NOT EXISTS, so it only succeeds on a database that has none of these
     * tables. The first existing table throws SQLiteException and leaves the later ones uncreated.
     * No table refers to another through a constraint, so the order here carries no dependency.
     */
    public void CreateTables(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_TBLRECORDEDAPPOINTMENTRESOURCE);
        database.execSQL(DATABASE_CREATE_TBLLOCALCONFIG);
        database.execSQL(DATABASE_CREATE_TBLOPENKMREGISTRATION);
        database.execSQL(DATABASE_CREATE_TBLPREDEFINEDREMARK);
        database.execSQL(DATABASE_CREATE_TBLCONFIG);
        database.execSQL(DATABASE_CREATE_TBLREFERENCEDATAHASH);
        database.execSQL(DATABASE_CREATE_TBLACTIVITY);
        database.execSQL(DATABASE_CREATE_TBLAPPOINTMENTSTATUSTYPE);
        database.execSQL(DATABASE_CREATE_TBLAPPOINTMENTSTATUSTYPELOGIC);
        database.execSQL(DATABASE_CREATE_TBLCOMPETENCE);
        database.execSQL(DATABASE_CREATE_TBLEXPENSE);
        database.execSQL(DATABASE_CREATE_TBLEXPENSELIMIT);
        database.execSQL(DATABASE_CREATE_TBLRECORDEDEXPENSE);
        database.execSQL(DATABASE_CREATE_TBLLOCATIONINFO);
        database.execSQL(DATABASE_CREATE_TBLLOCATIONINFOVALUE);
        database.execSQL(DATABASE_CREATE_TBLLOCATIONINFOGROUP);
        database.execSQL(DATABASE_CREATE_TBLLOCATIONROOMTYPE);
        database.execSQL(DATABASE_CREATE_TBLLOCATIONHOURS);
        database.execSQL(DATABASE_CREATE_TBLLOCATIONCONTACTPERSON);
        database.execSQL(DATABASE_CREATE_TBLLOCATIONTYPE);
        database.execSQL(DATABASE_CREATE_TBLPRODUCT);
        database.execSQL(DATABASE_CREATE_TBLOFFICETASK);
        database.execSQL(DATABASE_CREATE_TBLPRODUCTCLIENT);
        database.execSQL(DATABASE_CREATE_TBLRIGHT);
        database.execSQL(DATABASE_CREATE_TBLTEAM);
        database.execSQL(DATABASE_CREATE_TBLPRODUCTACTIVITY);
        database.execSQL(DATABASE_CREATE_TBLITEM);
        database.execSQL(DATABASE_CREATE_TBLAPPOINTMENTRESOURCE);
        database.execSQL(DATABASE_CREATE_TBLRECORDED);
        database.execSQL(DATABASE_CREATE_TBLCARESCHEDULE);
        database.execSQL(DATABASE_CREATE_TBLSERVICESCHEDULE);
        database.execSQL(DATABASE_CREATE_TBLSERVICESCHEDULEMOMENT);
        database.execSQL(DATABASE_CREATE_TBLZOPPRODUCT);
        database.execSQL(DATABASE_CREATE_TBLZOP);
        database.execSQL(DATABASE_CREATE_TBLLOCATION);
        database.execSQL(DATABASE_CREATE_TBLLOCATIONROOM);
        database.execSQL(DATABASE_CREATE_TBLSCHEDULELOCATIONROOM);
        database.execSQL(DATABASE_CREATE_TBLSCHEDULE);
        database.execSQL(DATABASE_CREATE_TBLLOCATIONADDRESS);
        database.execSQL(DATABASE_CREATE_TBLADDRESS);
        database.execSQL(DATABASE_CREATE_TBLSYNC);
        database.execSQL(DATABASE_CREATE_TBLPERSON);
        database.execSQL(DATABASE_CREATE_TBLCLIENT);
        database.execSQL(DATABASE_CREATE_TBLCLIENTCONTACTPERSON);
        database.execSQL(DATABASE_CREATE_TBLCONTACTPERSON);
        database.execSQL(DATABASE_CREATE_TBLPERSONADDRESS);
        database.execSQL(DATABASE_CREATE_TBLNOTELIST);
        database.execSQL(DATABASE_CREATE_TBLNOTE);

        database.execSQL(DATABASE_CREATE_TBLMESSAGE);
        database.execSQL(DATABASE_CREATE_TBLCAREINFORMATION);
        database.execSQL(DATABASE_CREATE_TBLAGENDAHASH);
        database.execSQL(DATABASE_CREATE_TBLUSER);
        database.execSQL(DATABASE_CREATE_TBLUSERHASH);
        database.execSQL(DATABASE_CREATE_TBLEMPLOYEE);
        database.execSQL(DATABASE_CREATE_TBLEMPLOYEECONTRACT);
        database.execSQL(DATABASE_CREATE_TBLEMPLOYEECONTRACTCOMPETENCE);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPEHASH);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPE);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPECOMPENSATION);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPEEMPLOYEECONTRACT);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPEEXPENSE);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPELOCATION);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPEPLANBORD);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPEPRODUCT);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPESHIFTCATEGORY);
        database.execSQL(DATABASE_CREATE_TBLUSERRIGHTSCOPETEAM);
        database.execSQL(DATABASE_CREATE_TBLCHARTSTATUS);
        database.execSQL(DATABASE_CREATE_TBLCHARTSTATUSHASH);
        database.execSQL(DATABASE_CREATE_TBLATTACHMENTINFO);
        database.execSQL(DATABASE_CREATE_TBLRECORDEDATTACHMENT);
        database.execSQL(DATABASE_CREATE_TBLSERVICESCHEDULEATTACHMENT);
        database.execSQL(DATABASE_CREATE_TBLPRODUCTATTACHMENT);
        database.execSQL(DATABASE_CREATE_TBLSERVICECONTRACTATTACHMENT);
        database.execSQL(DATABASE_CREATE_TBLATTACHMENTEMAIL);
        database.execSQL(DATABASE_CREATE_TBLCONFIGADDRESS);
        database.execSQL(DATABASE_CREATE_TBLCOUNTRY);
        database.execSQL(DATABASE_CREATE_TBLRECORDEDEXPENSEADDRESS);
        database.execSQL(DATABASE_CREATE_TBLAppointmentAttachment);
        database.execSQL(DATABASE_CREATE_TBLRECORDEDBARCODE);
        database.execSQL(DATABASE_CREATE_TBLRECORDEDBARCODETAG);
        database.execSQL(DATABASE_CREATE_TBLCONTRACTOR);
        database.execSQL(DATABASE_CREATE_TBLCONTRACTORPHONENUMBER);
        database.execSQL(DATABASE_CREATE_TBLCONTRACTOREMAIL);
        database.execSQL(DATABASE_CREATE_TBLATTACHMENTUPLOADQUEUE);
        database.execSQL(DATABASE_CREATE_TBLEXTERNALTASK);
        database.execSQL(DATABASE_CREATE_TBLEXTERNALTASKADDRESS);
        database.execSQL(DATABASE_CREATE_TBLEXTERNALTASKATTACHMENT);
        database.execSQL(DATABASE_CREATE_TBLEXTERNALTASKCOMMENT);
        database.execSQL(DATABASE_CREATE_TBLEXTERNALTASKINQUIRER);
        database.execSQL(DATABASE_CREATE_TBLEXTERNALTASKSYNCDTO);
        database.execSQL(DATABASE_CREATE_Forms);
        database.execSQL(DATABASE_CREATE_RecordedForms);
        database.execSQL(DATABASE_CREATE_ServiceForms);
        database.execSQL(DATABASE_CREATE_ServiceContractForms);
        database.execSQL(DATABASE_CREATE_ServiceScheduleForms);
        database.execSQL(DATABASE_CREATE_Logs);
    }

    /**
     * Writes the captured non-contract settings into the new TBLLOCALCONFIG inside a transaction
     * of its own. It returns without writing when the database is null or nothing was captured. An
     * exception is swallowed, and the transaction then ends without being marked successful, so
     * none of the restored rows are kept.
     */
    private void FillPreviousLocalConfig(SQLiteDatabase database) {
        if (database == null) return;
        // size() <= 0 covers the empty list onUpgrade leaves when the old TBLLOCALCONFIG had no
        // non-contract rows.
        if (this.localConfigHolder == null || this.localConfigHolder.size() <= 0) return;
        try {
            database.beginTransaction();
            // A single ContentValues is reused for every row. Each put overwrites the same four
            // keys, so each insert carries only the current item's values. onUpgrade keeps only
            // the rows that are not for a contract, so each is restored as such.
            ContentValues contentValues = new ContentValues();

            for (LocalConfigItem localConfig : this.localConfigHolder) {
                contentValues.put("local_id", localConfig.GetUserID());
                contentValues.put("local_is_contract", "0");
                contentValues.put("config_option", localConfig.GetConfigOption());
                contentValues.put("config_value", localConfig.GetConfigValue());
                database.insert("TBLLOCALCONFIG", null, contentValues);
            }
            // Marked successful only after the loop. insert returns -1 instead of throwing on a
            // failed row, so such a row is skipped without undoing the others.
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null && database.inTransaction())
                database.endTransaction();
        }
    }

    /**
     * Called by SQLiteOpenHelper inside its transaction when the stored version is lower than
     * DATABASEVERSION, and it alters no tables. It saves the non-contract settings and sets
     * isUpgrade, and the next getDatabase call deletes the file and lets onCreate build the
     * current schema. So oldVersion and newVersion are never consulted. A failure while reading
     * the settings is swallowed, and the rebuild still follows, with no settings captured from
     * this file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        if (database == null) return;
        // Set before the read, so even a failing query still leads to the rebuild.
        this.isUpgrade = true;
        try {
            // Kept for FillPreviousLocalConfig, in LocalConfigItem's order (id, option, value).
            Cursor cursor = database.rawQuery("SELECT local_id, config_option, config_value FROM TBLLOCALCONFIG WHERE local_is_contract = 0", null);
            // The returned list is not needed here, since ExtractLocalConfig stores it in
            // localConfigHolder itself.
            this.ExtractLocalConfig(cursor);
            cursor.close();
        } catch (Exception e) {

        }
    }

    /**
     * Replaces localConfigHolder with a new list holding one item per cursor row, reading columns
     * by position as id, option and value. The try sits inside the loop, so a row that fails to
     * convert is skipped and the rest are still read. A null cursor leaves the holder unchanged
     * and returns null.
     */
    private List<LocalConfigItem> ExtractLocalConfig(Cursor cursor) {
        if (cursor == null) return null;
        this.localConfigHolder = new ArrayList<LocalConfigItem>(2);
        while (cursor.moveToNext()) {
            try {
                this.localConfigHolder.add(
                        new LocalConfigItem(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            } catch (Exception e) {

            }
        }

        return this.localConfigHolder;
    }

    /**
     * Returns true for a null cursor or an SQL NULL in the column. Otherwise it returns what
     * StringUtils.IsNullOrWhiteSpace reports for the column read through getString, which turns a
     * number such as 0 into "0". The cursor must be on a row and columnIndex must be valid.
     */
    public static boolean IsNullOrEmpty(Cursor cursor, int columnIndex) {
        if (cursor == null) return true;
        return (cursor.isNull(columnIndex) || StringUtils.IsNullOrWhiteSpace(cursor.getString(columnIndex)));
    }

    /**
     * Use this with the other wrappers when work spans several helper calls: BeginTransaction, the
     * work, TransactionComplete, then EndTransaction, usually in a finally block. Without
     * TransactionComplete the end rolls the work back. SQLite nests these calls, so each
     * BeginTransaction needs its own EndTransaction.
     */
    public void BeginTransaction() throws SQLiteException {
        getDatabase().beginTransaction();
    }

    /**
     * Marks only the innermost open transaction. The platform throws IllegalStateException if none
     * is open or it is already marked.
     */
    public void TransactionComplete() throws SQLiteException {
        getDatabase().setTransactionSuccessful();
    }

    /**
     * getDatabase may rebuild the file first after an upgrade. The rebuild ends any open
     * transaction, so a rebuild between begin and end loses that work.
     */
    public boolean InTransaction() {
        return getDatabase().inTransaction();
    }

    /**
     * Does nothing when no transaction is open, so it can sit in a finally block even if
     * BeginTransaction never ran.
     */
    public void EndTransaction() throws SQLiteException {
        getDatabase();
        // Reads the field that the getDatabase call above refreshed, which may now point at a
        // reopened file.
        if (database.inTransaction()) database.endTransaction();
    }

    /**
     * Removes every row of the named table but keeps its definition. The name goes into the
     * statement as given.
     */
    public int Clean(String table) throws SQLiteException {
        LogUtils.LogDebug("Clearing " + table);
        return getDatabase().delete(table, null, null);
    }

    /**
     * The caller owns the returned statement and must close it. It is tied to the handle current
     * at compile time, so it cannot be used after that handle is closed by close or a rebuild.
     */
    public SQLiteStatement CompileStatement(String sql) {
        return getDatabase().compileStatement(sql);
    }

    /**
     * Deletes rows matching a where clause that holds exactly one ? placeholder, bound to value.
     * null binds NULL; Integer, Long, Byte and Short bind as a long; Double binds as a double.
     * Anything else, including Float and Boolean, binds as its toString text. For example,
     * BindDelete("TBLSYNC", "sync_id = ?", 12) binds 12 as a long. Returns false on any exception,
     * such as a clause with no placeholder, and true otherwise, even when no row matched.
     */
    public boolean BindDelete(String table, String where, Object value) {
        SQLiteStatement statement = null;
        try {
            // Table and clause are trimmed and joined as text, so only the value is bound. A null
            // table or clause throws inside the try and gives false.
            String sql = "DELETE FROM "
                    + table.trim()
                    + " WHERE "
                    + where.trim();
            statement = getDatabase().compileStatement(sql);
            if (value == null) {
                statement.bindNull(1);
            } else if (IsNumber(value)) {
                statement.bindLong(1, GetLongNumber(value));
            } else if (IsDouble(value)) {
                statement.bindDouble(1, ((Double) value).doubleValue());
            } else {
                String strValue = value.toString();
                statement.bindString(1, strValue);
            }
            statement.execute();
            return true;
        } catch (Exception ex) {
            // The exception is swallowed, so the caller sees only false and no message.
            return false;
        } finally {
            if (statement != null)
                statement.close();
        }
    }

    /**
     * Binds value by the same rules as BindDelete and runs the statement through executeInsert.
     * Any exception gives null instead of propagating.
     */
    public Long BindInsert(String table, String where, Object value) {
        SQLiteStatement statement = null;

        try {
            String sql = "DELETE FROM "
                    + table
                    + " WHERE "
                    + where;
            statement = getDatabase().compileStatement(sql);
            if (value == null) {
                statement.bindNull(1);
            } else if (IsNumber(value)) {
                statement.bindLong(1, GetLongNumber(value));
            } else if (IsDouble(value)) {
                statement.bindDouble(1, ((Double) value).doubleValue());
            } else {
                String strValue = value.toString();
                statement.bindString(1, strValue);
            }
            return statement.executeInsert();
        } catch (Exception ex) {
            return null;
        } finally {
            if (statement != null)
                statement.close();
        }
    }

    /**
     * Matches only a boxed Double; Float values reach the text branch of the binders.
     */
    private static boolean IsDouble(Object value) {
        return value instanceof Double;
    }

    /**
     * Matches only the four integral boxed types, which GetLongNumber widens without loss.
     */
    private static boolean IsNumber(Object value) {
        return value instanceof Integer ||
                value instanceof Long ||
                value instanceof Byte ||
                value instanceof Short;
    }

    /**
     * Widens the integral boxed types to long. null or any other type gives 0, which the binders
     * never reach because they test IsNumber first.
     */
    private static long GetLongNumber(Object value) {
        if (value == null) return 0;
        else if (value instanceof Integer) return ((Integer) value).longValue();
        else if (value instanceof Long) return ((Long) value).longValue();
        else if (value instanceof Byte) return ((Byte) value).longValue();
        else if (value instanceof Short) return ((Short) value).longValue();
        return 0;
    }

    /**
     * Runs a DELETE with the clause pasted in as trimmed text. Nothing is bound, so the clause
     * must already hold valid SQL literals, such as FormatSQL produces.
     */
    private void FormattedDelete(String table, String where) {
        String sql = "DELETE FROM "
                + table.trim()
                + " WHERE "
                + where.trim();
        getDatabase().execSQL(sql);
    }

    /**
     * The where text runs as written, so any literals in it must already be quoted.
     */
    public void Delete(String table, String where) throws SQLiteException {
        FormattedDelete(table, where);
    }

    /**
     * In this Object path, numbers go in bare, dates and strings are quoted, and arrays and
     * collections become comma lists. For example, Delete("TBLNOTE", "internalitem_id = %s", 7)
     * runs DELETE FROM TBLNOTE WHERE internalitem_id = 7, because an int literal picks this
     * overload over the varargs one.
     */
    public void Delete(String table, String whereWithPlaceholders, Object arg) throws SQLiteException {
        FormattedDelete(table, FormatSQL(whereWithPlaceholders, arg));
    }

    /**
     * A String argument picks this overload and is always quoted: "abc" gives config_code = 'abc'.
     * A null String becomes NULL, so "= %s" turns into "= NULL", which matches no rows.
     */
    public void Delete(String table, String whereWithPlaceholders, String arg) throws SQLiteException {
        FormattedDelete(table, FormatSQL(whereWithPlaceholders, arg));
    }

    /**
     * Each argument fills the next %s in turn. An Object[] passed here is spread over the
     * placeholders rather than joined, so pass a List to get one comma list in one placeholder.
     */
    public void Delete(String table, String whereWithPlaceholders, Object... args) throws SQLiteException {
        FormattedDelete(table, FormatSQL(whereWithPlaceholders, args));
    }

    /**
     * Each element is quoted as text even when it looks numeric, so "5" gives '5'. Unlike the
     * Object paths, this path logs nothing.
     */
    public void Delete(String table, String whereWithPlaceholders, String[] args) throws SQLiteException {
        FormattedDelete(table, FormatSQL(whereWithPlaceholders, args));
    }

    /**
     * Returns the new row id, or -1 when the insert fails, because SQLiteDatabase.insert reports
     * errors by its return value.
     */
    public Long Insert(String table, ContentValues values) {
        return getDatabase().insert(table, null, values);
    }

    /**
     * nullColumnHack names a column to set to NULL when values is empty, since SQLite cannot
     * insert a row with no columns.
     */
    public Long Insert(String table, String nullColumnHack, ContentValues values) {
        return getDatabase().insert(table, nullColumnHack, values);
    }

    /**
     * A failing insert, such as one that leaves out a NOT NULL column, throws an SQLException here
     * instead of returning -1.
     */
    public Long InsertOrThrow(String table, ContentValues values) throws SQLiteException {
        return getDatabase().insertOrThrow(table, null, values);
    }

    public Long InsertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLiteException {
        return getDatabase().insertOrThrow(table, nullColumnHack, values);
    }


    /**
     * conflictAlgorithm is one of SQLiteDatabase's CONFLICT_ constants. These tables declare no
     * keys, so mostly NOT NULL failures can bring it into play.
     */
    public Long InsertWithOnConflict(String table,
                                     ContentValues initialValues, int conflictAlgorithm) throws SQLiteException, IllegalStateException {
        return getDatabase().insertWithOnConflict(table, null, initialValues, conflictAlgorithm);
    }

    public Long InsertWithOnConflict(String table, String nullColumnHack,
                                     ContentValues initialValues, int conflictAlgorithm) throws SQLiteException, IllegalStateException {
        return getDatabase().insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    /**
     * Builds UPDATE table SET col = literal, ... WHERE clause by hand, turns each value into a
     * literal with PrepareObject, and runs it with execSQL. Null or empty values return without
     * touching the database. For example, priority 2 and row1 "A" with where "internalitem_id = 5"
     * give UPDATE TBLITEM SET priority = 2, row1 = 'A' WHERE internalitem_id = 5, with columns in
     * ContentValues' own order. A Boolean is written as quoted text 'true' or 'false', not 1 or 0.
     */
    public void Update(String table, ContentValues values, String where) throws SQLiteException {
        if (values == null || values.size() == 0) return;
        StringBuilder query = new StringBuilder("UPDATE ");
        query.append(table);
        query.append(" SET ");
        boolean comma = false;
        // The comma flag puts a separator before every column except the first.
        for (Map.Entry<String, Object> value : values.valueSet()) {
            if (comma) query.append(", ");
            else comma = true;
            query.append(value.getKey());
            query.append(" = ");
            query.append(PrepareObject(value.getValue()));
        }
        // where is trimmed, so a null where throws NullPointerException. There is no form without
        // a WHERE clause.
        String sql = query.toString() + " WHERE " + where.trim();
        getDatabase().execSQL(sql);
    }

    /**
     * The where forms resolve like Delete's overloads: an int picks the Object form and is written
     * bare, and a String is quoted.
     */
    public void Update(String table, ContentValues values, String whereWithPlaceholders, Object arg) throws SQLiteException {
        Update(table, values, FormatSQL(whereWithPlaceholders, arg));
    }

    public void Update(String table, ContentValues values, String whereWithPlaceholders, String arg) throws SQLiteException {
        Update(table, values, FormatSQL(whereWithPlaceholders, arg));
    }

    public void Update(String table, ContentValues values, String whereWithPlaceholders, Object... args) throws SQLiteException {
        Update(table, values, FormatSQL(whereWithPlaceholders, args));
    }

    public void Update(String table, ContentValues values, String whereWithPlaceholders, String[] args) throws SQLiteException {
        Update(table, values, FormatSQL(whereWithPlaceholders, args));
    }

    /**
     * Runs the text as written, and the caller must close the returned Cursor.
     */
    public Cursor Select(String sql) throws SQLiteException {
        return getDatabase().rawQuery(sql, null);
    }

    /**
     * For example, "SELECT * FROM TBLITEM WHERE internalitem_id IN (%s)" with a List of 1, 2 and 3
     * gives IN (1,2,3). An empty List gives IN (NULL), which matches no rows.
     */
    public Cursor Select(String sqlWithPlaceholders, Object arg) throws SQLiteException {
        return getDatabase().rawQuery(FormatSQL(sqlWithPlaceholders, arg), null);
    }

    public Cursor Select(String sqlWithPlaceholders, String arg) throws SQLiteException {
        return getDatabase().rawQuery(FormatSQL(sqlWithPlaceholders, arg), null);
    }

    /**
     * A literal % in the SQL, as in a LIKE pattern, must be written %% because String.format
     * consumes single % signs. Too few arguments for the placeholders throws an
     * IllegalFormatException rather than SQLiteException.
     */
    public Cursor Select(String sqlWithPlaceholders, Object... args) throws SQLiteException {
        return getDatabase().rawQuery(FormatSQL(sqlWithPlaceholders, args), null);
    }

    /**
     * Elements fill separate placeholders and are never joined, so IN (%s) takes only the first
     * element.
     */
    public Cursor Select(String sqlWithPlaceholders, String[] args) throws SQLiteException {
        return getDatabase().rawQuery(FormatSQL(sqlWithPlaceholders, args), null);
    }

    /**
     * Wraps the value in a one-element array, so an array or collection argument becomes one comma
     * list in one placeholder, and a null becomes NULL.
     */
    public static String FormatSQL(String sqlWithPlaceholders, Object arg) throws
            SQLiteException {
        return FormatSQL(sqlWithPlaceholders, new Object[]{arg});
    }

    /**
     * Wraps the String so it goes through the plain-text path and is quoted.
     */
    public static String FormatSQL(String sqlWithPlaceholders, String arg) throws
            SQLiteException {
        return FormatSQL(sqlWithPlaceholders, new String[]{arg});
    }

    /**
     * Turns each argument into an SQL literal, then fills the template with String.format. A null
     * template returns null. A null array returns the template unformatted, so %% stays doubled in
     * that case.
     */
    public static String FormatSQL(String database, Object[] args) throws
            SQLiteException {
        if (database == null) return null;
        if (args == null) return database;
        // Cloning keeps the caller's array from being overwritten with the prepared literals.
        args = args.clone();
        for (int i = 0, count = args.length; i < count; ++i)
            args[i] = PrepareObject(args[i]);
        // Prepared values are Strings or Numbers, so %s suits them all, while %d on a quoted
        // string throws.
        database = String.format(database, args);
        //Log
        LogSql(database);

        return database;
    }

    /**
     * Writes the finished SQL to the debug log under a fixed tag with a time stamp. A failure
     * while logging is logged as an error and does not stop the query.
     */
    private static void LogSql(String database) {
        try {
            LogUtils.LogDebug("CarewareSQLSmart", DateTime.FormatDateTime(DateTime
                    .CurrentDateTime()) + ": " + database);
        } catch (Exception exception) {
            LogUtils.LogError(exception.getMessage(), exception);
        }
    }

    /**
     * Uses the full handling, so dates, numbers, arrays and collections are not forced into quoted
     * text.
     */
    private static Object PrepareObject(Object item) {
        return PrepareObject(item, false);
    }

    /**
     * Turns one value into SQL literal text. null gives NULL. Unless plainText is set, a Date
     * becomes the quoted output of DateTime.FormatDateTime, a Number is returned as is, and an
     * array or collection becomes a comma list of prepared elements. Anything else, and any
     * non-null value when plainText is set, becomes its toString quoted by sqlEscapeString.
     */
    private static Object PrepareObject(Object item, boolean plainText) {
        if (item == null) return "NULL";
        if (!plainText && item instanceof Date)
            return DatabaseUtils.sqlEscapeString(DateTime.FormatDateTime((Date) item));
        // Numbers are later written by String.format's %s, so a Double 2.5 appears as 2.5 with no
        // quotes.
        if (!plainText && item instanceof Number)
            return item;
        // Arrays of objects such as Integer[] are used directly, while primitive arrays such as
        // int[] are boxed through ToSuperArrayType first.
        if (!plainText && item.getClass().isArray()) {
            if (Object[].class.isAssignableFrom(item.getClass())) {
                return PrepareObjectArray((Object[]) item);
            } else {
                return PrepareObjectArray(ToSuperArrayType(item));
            }
        }
        // Elements are prepared one by one, so a List holding "a" and "b" becomes 'a','b'.
        if (!plainText && item instanceof Collection<?>)
            return PrepareObjectArray(((Collection<?>) item).toArray());

        // sqlEscapeString wraps the text in single quotes and doubles any quote inside, so it's
        // becomes 'it''s'.
        return DatabaseUtils.sqlEscapeString(item.toString());
    }

    /**
     * Copies each element of a primitive array into an Object[] through reflection, boxing it
     * along the way: int[]{4,5} becomes Integer 4 and 5, later written 4,5.
     */
    private static Object[] ToSuperArrayType(Object item) {
        int length = Array.getLength(item);
        Object[] all = new Object[length];
        for (int i = 0; i < length; i++) {
            all[i] = Array.get(item, i);
        }
        return all;
    }

    /**
     * Joins the prepared elements with commas and no spaces, so nested arrays end up in the same
     * flat list. A null or empty array gives NULL, which keeps IN (%s) valid SQL.
     */
    private static Object PrepareObjectArray(Object[] items) {
        if (items == null || items.length == 0) return "NULL";
        StringBuilder sb = new StringBuilder();
        int index = 1;
        for (Object item : items) {
            sb.append(PrepareObject(item));
            // index starts at 1, so the comma is left out only after the last element.
            if (index != items.length) sb.append(",");
            index++;
        }
        return sb.toString();
    }

    /**
     * Plain-text path: every element is quoted as text, numeric-looking ones included, and nothing
     * is logged.
     */
    public static String FormatSQL(String database, String[] args) throws
            SQLiteException {
        if (database == null) return null;
        if (args == null) return database;
        // At run time the clone is still a String[]. This works only because PrepareObject with
        // plainText set always returns a String.
        Object[] prepared = args.clone();
        for (int i = 0, count = prepared.length; i < count; ++i)
            prepared[i] = PrepareObject(prepared[i], true);
        // String elements fill the placeholders in order, and extra elements are ignored by
        // String.format.
        database = String.format(database, prepared);
        return database;
    }
}

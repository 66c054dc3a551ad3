/*
 * Reads and writes expense data in the local SQLite database: expense definitions (TBLEXPENSE),
 * recorded expenses (TBLRECORDEDEXPENSE) and open kilometre registrations (TBLOPENKMREGISTRATION).
 * Queries are format-string templates filled either by DatabaseHelper.Select with positional
 * arguments or by String.format. A trip is opened with startKM, which stores an open registration.
 * It is closed with stopKM, which splits the driven distance over configured KM expenses through
 * getExpense(mnemonic) and saveExpense and then deletes the open row. saveExpense and
 * deleteExpense queue sync actions through SyncAdapter with codes 10, 11 and 12. Most readers
 * swallow database errors and return null, an empty list or false.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Expense;
import mch.careware.android.Classes.ExpenseItem;
import mch.careware.android.Classes.OverviewCorrectionCostItem;
import mch.careware.android.Classes.RecordedExpenseItem;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Extensions.DbDataReaderExtensions;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AppCenterUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

/**
 * All members are static. The only shared state is the decFormat formatter, which saveExpense uses
 * for every recorded value it writes.
 */
public class ExpenseAdapter {

    /**
     * The sixteen selected columns are read by position 0 to 15 in both getExpense overloads.
     * Reordering or inserting a column shifts every index in those readers.
     */
    private static final String getExpense = "SELECT expense_id, expensetype_mnemonic, expense_mnemonic, expense_name, expense_range_min, expense_range_max," +
                                             " expense_default_value, expense_formula_to_currency, expense_formula_label," +
                                             " expense_config_licenseplate, expense_config_km_begin, expense_config_km_end, expense_config_value, expense_config_remark, expense_config_address_start, expense_config_address_end" +
                                             " FROM TBLEXPENSE" +
                                             " WHERE expense_id = %d";

    /**
     * Same column list and order as getExpense, but filtered by mnemonic. The %s receives the
     * mnemonic text exactly as the caller passes it.
     */
    private static final String getExpenseMnemonic = "SELECT expense_id, expensetype_mnemonic, expense_mnemonic, expense_name, expense_range_min, expense_range_max," +
                                                     " expense_default_value, expense_formula_to_currency, expense_formula_label," +
                                                     " expense_config_licenseplate, expense_config_km_begin, expense_config_km_end, expense_config_value, expense_config_remark, expense_config_address_start, expense_config_address_end" +
                                                     " FROM TBLEXPENSE" +
                                                     " WHERE expense_mnemonic = %s";

    /**
     * %1$d is the user id and %2$s the day. An expense is listed when it is valid from that day or
     * earlier and has no end, or when the day falls between its valid-from and valid-to dates.
     * Only expenses linked to the user under the right named '2B.1.1' are returned. Column order
     * matches getExpense, so getExpenseList reads it with the same indexes.
     */
    private static final String getScopeExpensesFull = "SELECT e.expense_id, e.expensetype_mnemonic, e.expense_mnemonic, e.expense_name, e.expense_range_min, e.expense_range_max," +
                                                       " e.expense_default_value, e.expense_formula_to_currency, e.expense_formula_label," +
                                                       " e.expense_config_licenseplate, e.expense_config_km_begin, e.expense_config_km_end, e.expense_config_value, e.expense_config_remark, e.expense_config_address_start, e.expense_config_address_end" +
                                                       " FROM TBLUSERRIGHTSCOPEEXPENSE AS ur" +
                                                       " INNER JOIN TBLRIGHT AS r ON r.right_id = ur.right_id" +
                                                       " INNER JOIN TBLEXPENSE AS e ON e.expense_id = ur.expense_id" +
                                                       " WHERE r.right_name = '2B.1.1' AND ur.user_id = %1$d" +
                                                       " AND ((date(%2$s) >=  date(e.expense_valid_from) AND e.expense_valid_to IS NULL) OR (date(%2$s) BETWEEN date(e.expense_valid_from) AND date(e.expense_valid_to)))" +
                                                       " ORDER BY e.expense_name ASC, e.expense_name ASC";

    /**
     * Uses the same scope and validity rule as getScopeExpensesFull, but returns a single count
     * row. HasExpenseList only tests whether that count is non-zero.
     */
    private static final String HASSCOPEEXPENSES = "SELECT COUNT(1)" +
            " FROM TBLUSERRIGHTSCOPEEXPENSE AS ur" +
            " INNER JOIN TBLRIGHT AS r ON r.right_id = ur.right_id" +
            " INNER JOIN TBLEXPENSE AS e ON e.expense_id = ur.expense_id" +
            " WHERE r.right_name = '2B.1.1' AND ur.user_id = %1$d" +
            " AND (date(%2$s) BETWEEN date(e.expense_valid_from) AND date(e.expense_valid_to) OR (date(%2$s) >=  date(e.expense_valid_from) AND e.expense_valid_to IS NULL))" +
            " ORDER BY e.expense_name ";

    /**
     * Adds a filter on expense type through %3$s. Arguments must therefore be passed as user id,
     * day, type mnemonic, in that order, to match the numbered placeholders.
     */
    private static final String HASEXPENSETYPESCOPERIGHT = "SELECT COUNT(1)" +
            " FROM TBLUSERRIGHTSCOPEEXPENSE AS ur" +
            " INNER JOIN TBLRIGHT AS r ON r.right_id = ur.right_id" +
            " INNER JOIN TBLEXPENSE AS e ON e.expense_id = ur.expense_id" +
            " WHERE r.right_name = '2B.1.1' AND ur.user_id = %1$d" +
            " AND e.expensetype_mnemonic = %3$s" +
            " AND ((date(%2$s) >= date(e.expense_valid_from) AND e.expense_valid_to IS NULL)" +
            " OR (date(%2$s) BETWEEN date(e.expense_valid_from) AND date(e.expense_valid_to))) ORDER BY e.expense_name";

    /**
     * Column 3 joins mnemonic and name with " | ". For example, mnemonic KM1 and name Car give
     * "KM1 | Car". Column 11 is the stored date and column 12 the autogen flag that
     * getRecordedExpense reads by index.
     */
    private static final String getRecordedExpense = "SELECT rec.recorded_id, rec.internalitem_id, ex.expense_id, ex.expense_mnemonic || ' | ' || expense_name, " +
                                                     "ex.expensetype_mnemonic, rec.recorded_value, rec.recorded_km_begin, rec.recorded_km_end, rec.recorded_licenseplate, " +
                                                     "rec.recorded_remark, rec.team_id, rec.recorded_date, rec.recordedexpense_autogen " +
                                                     "FROM TBLRECORDEDEXPENSE AS rec " +
                                                     "INNER JOIN TBLEXPENSE AS ex ON ex.expense_id = rec.expense_id " +
                                                     "WHERE rec.internalitem_id = %d";

    /**
     * Both halves of the UNION must return the same seventeen columns in the same order. Open
     * registrations appear as pseudo-rows with ids 0, type 'OPN', km end -1 and a NULL title,
     * which the reader replaces with a localized label. Rows sort by their autogen value, with
     * NULL treated as 10000, so entries carrying an autogen value below 10000 come first. Ties are
     * broken by title. %1$d is compared with employeecontract_id and %2$s with the day.
     */
    private static final String getRecordedExpenseItems = "SELECT rec.recorded_id, rec.internalitem_id, ex.expense_id, ex.expense_mnemonic || ' | ' || expense_name AS [title], " +
                                                          "ex.expensetype_mnemonic, rec.recorded_value, rec.recorded_km_begin, rec.recorded_km_end, rec.recorded_licenseplate, " +
                                                          "rec.recorded_remark, rec.team_id, rec.recordedexpense_start_resource_title AS [title_start], rec.recordedexpense_end_resource_title AS [title_end], " +
                                                          "rec.recordedexpense_internal_start_recordedexpenseaddress_id  as [recordedexpense_internal_start_recordedexpenseaddress_id], rec.recordedexpense_internal_end_recordedexpenseaddress_id as [recordedexpense_internal_end_recordedexpenseaddress_id], " +
                                                          "CASE WHEN rec.recordedexpense_autogen IS NULL THEN 10000 ELSE rec.recordedexpense_autogen END as [sorting_weight], rec.recordedexpense_autogen AS [auto_gen] " +
                                                          "FROM TBLRECORDEDEXPENSE AS rec " +
                                                          "INNER JOIN TBLEXPENSE AS ex ON ex.expense_id = rec.expense_id " +
                                                          "WHERE employeecontract_id = %1$d AND date(recorded_date) = date(%2$s) " +
                                                          "UNION  " +
                                                          // select all open km registrations of the given day
                                                          "SELECT 0, 0, 0, NULL AS [title], 'OPN', 0, recorded_expense_KM_start, -1, recorded_expense_license_plate, NULL, 0, NULL AS [title_start], NULL AS [title_end], NULL, NULL, NULL, NULL AS [auto_gen] FROM TBLOPENKMREGISTRATION " +
                                                          " WHERE employeecontract_id = %1$d AND date(date) = date(%2$s) " +
                                                          " ORDER BY CASE WHEN rec.recordedexpense_autogen IS NULL THEN 10000 ELSE rec.recordedexpense_autogen END ASC, [title] ASC";

    /**
     * This insert has eleven placeholders. recorded_value and recorded_date are quoted here. km
     * begin, km end, licence plate and remark arrive from saveExpense either already quoted by
     * surround or as the bare word NULL.
     */
    private static final String insertExpense = "INSERT INTO TBLRECORDEDEXPENSE" +
                                                " (recorded_id, internalitem_id, expense_id, recorded_value, recorded_km_begin, recorded_km_end, recorded_licenseplate," +
                                                " recorded_date, recorded_remark, team_id, employeecontract_id)" +
                                                " VALUES (%d, %d, %d, '%s', %s, %s, %s, '%s', %s, %d, %d)";

    /**
     * Matches a row by internalitem_id or by recorded_id, whichever is positive, always limited to
     * the current contract. For example, internal id 0 and recorded id 55 update only recorded_id
     * 55 of that contract.
     */
    private static final String updateExpense = "UPDATE TBLRECORDEDEXPENSE SET" +
                                                " recorded_value = '%s'," +
                                                " recorded_km_begin = %s, recorded_km_end = %s, recorded_licenseplate = %s, recorded_date = '%s', recorded_remark = %s, team_id = %d" +
                                                " WHERE ((internalitem_id = %d AND internalitem_id > 0) OR (recorded_id = %d AND recorded_id > 0)) AND employeecontract_id = %d";

    /**
     * This is a where clause for DatabaseHelper.Delete, not a full statement. It removes every
     * open registration of the contract whose date falls on the given day, whatever the time part.
     */
    private static final String deleteKM_WHERE = "employeecontract_id = %s AND date(date) = date(%s)";

    /**
     * Newest registration first. getOpenKMCorrectionList turns each row into one correction item.
     */
    private static final String GETOPENKMLIST = "SELECT employeecontract_id, recorded_expense_KM_start, date FROM TBLOPENKMREGISTRATION WHERE employeecontract_id = %1$d ORDER BY date DESC";

    /**
     * There is no ORDER BY here. getCurrentKM takes whichever row SQLite returns first.
     */
    private static final String GETCURRENTKM = "SELECT employeecontract_id, recorded_expense_KM_start, recorded_expense_license_plate, date FROM TBLOPENKMREGISTRATION WHERE employeecontract_id = %1$d";

    /**
     * Removes every open registration of the contract, regardless of date.
     */
    private static final String DELETEOPENKM = "DELETE FROM TBLOPENKMREGISTRATION WHERE employeecontract_id = %1$d";

    /**
     * The two address-id columns and recorded_id are read by column name in deleteExpense, so
     * their order here does not matter.
     */
    private static final String GETRECORDEDDELETEINFORMATION = "SELECT recorded_id, internalitem_id, recordedexpense_internal_start_recordedexpenseaddress_id, recordedexpense_internal_end_recordedexpenseaddress_id FROM TBLRECORDEDEXPENSE WHERE internalitem_id = %1$d";

    /**
     * Writes recorded values with exactly three decimals, for example 7 becomes "7.000" and 0.1234
     * becomes "0.123". The formatter uses the default locale's symbols, so the stored text may
     * contain a comma. That is why every reader replaces ',' with '.' before Double.parseDouble.
     */
    private static final DecimalFormat decFormat = new DecimalFormat("#0.000");

    static {
        // DecimalFormat rounds HALF_EVEN by default, and this switches it to HALF_UP before any
        // format call.
        decFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Returns the first open registration of the contract as an ExpenseItem of type OpenKM,
     * carrying start km, licence plate and date. It returns null when there is no row or when
     * SQLite throws.
     */
    public static ExpenseItem getCurrentKM(Context context, int contractID){

        ExpenseItem expenseItem = null;
        Cursor cursor = null;

        try {
            cursor = DatabaseHelper.getInstance(context).Select(GETCURRENTKM, contractID);

            if (cursor != null && cursor.moveToNext()) {

                expenseItem = new ExpenseItem();
                expenseItem.setType(ExpenseItem.ExpenseType.OpenKM);
                expenseItem.setKm_start(cursor.getInt(1));
                expenseItem.setLicense(cursor.getString(2));
                // An unparsable stored date falls back to today's date, which is passed to
                // TryParseDateTime as the default.
                expenseItem.setDate(DateTime.TryParseDateTime(cursor.getString(3), DateTime.Today()));

            }
        } catch (SQLiteException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return expenseItem;
    }


    /**
     * Builds one correction entry per open registration, newest first. Any exception, including a
     * null cursor, ends the loop and returns whatever was collected so far.
     */
    public static List<OverviewCorrectionCostItem> getOpenKMCorrectionList(Context context, int contractID){
        List<OverviewCorrectionCostItem> openKMConflicts = new ArrayList<>();
        OverviewCorrectionCostItem overviewCorrectionCostItem;
        Cursor cursor = null;
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);

        try{
            cursor = dbh.Select(String.format(GETOPENKMLIST, contractID));

            // moveToFirst followed by do/while visits each row exactly once and skips the loop
            // when the result is empty.
            if(cursor.moveToFirst()) {
                do {
                    overviewCorrectionCostItem = new OverviewCorrectionCostItem(context);
                    // Conflict type 5 with an end time of MinDate marks the entry as an unfinished
                    // kilometre registration. The start time and the item date are both the
                    // registration date.
                    overviewCorrectionCostItem.setConflictType(5);

                    overviewCorrectionCostItem.setExpenseType("KM");
                    overviewCorrectionCostItem.setRecorded_id(0);
                    overviewCorrectionCostItem.setInternalitemID(0);
                    overviewCorrectionCostItem.setStartTime(DateTime.ParseDateTime(cursor.getString(2)));
                    overviewCorrectionCostItem.setDate(overviewCorrectionCostItem.getStartTime());
                    overviewCorrectionCostItem.setEndTime(DateTime.MinDate());
                    overviewCorrectionCostItem.setExpenseTitle(context.getString(R.string.km_registration_open));

                    openKMConflicts.add(overviewCorrectionCostItem);

                } while (cursor.moveToNext());
            }

        } catch (Exception e){

        } finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return openKMConflicts;
    }

    /**
     * Stores the contract id, licence plate, start km and full date-time as one open registration.
     * The method returns false only when building or inserting throws.
     */
    public static Boolean startKM(Context context, String empContractID, String licensePlate, int kmStart, Date date){
        try {
            ContentValues values = new ContentValues();
            values.put("employeecontract_id", empContractID);
            values.put("recorded_expense_license_plate", licensePlate);
            values.put("recorded_expense_KM_start", kmStart);
            // The full date-time is stored here. hasOpenKMRegistration later compares against this
            // exact formatted text, while stopKM deletes by calendar day.
            values.put("date", DateTime.FormatDateTime(date));
            DatabaseHelper.getInstance(context).getDatabase().insert("TBLOPENKMREGISTRATION", null, values);
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Closes an open trip by spreading the driven distance over the KM expenses named in
     * configuration, each taking at most its range maximum. It returns the kilometres left
     * uncovered, or -1 on failure. Example: start 100 and end 180 give 80 km. An expense with
     * rangeMax 50 records 50, leaving 30. The next expense with rangeMax 100 records the remaining
     * 30, leaving 0, so the method returns 0.
     */
    public static int stopKM(Context context, String empContractID, String licensePlate, int kmStart, int kmEnd, Date date){

        int currentKM = 0;
        int maxKMOfExpense = 0;
        int kmCostLeft = 0;
        Expense expense = null;
        RecordedExpenseItem recordedKMExpenseItem = null;

        //The driven distance has to be positive, otherwise it can't be stored in TBLRECORDEDEXPENSE
        if((kmEnd - kmStart) <= 0){
            // A zero or negative distance is rejected before any database access, so the open
            // registration stays in place.
            return -1;
        }

        currentKM = kmEnd - kmStart;
        kmCostLeft = currentKM;

        // This line sits outside the try block, so a failure resolving the current team propagates
        // to the caller instead of becoming -1.
        int currentTeamID = ((Global) context.getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID();

        try{

            ConfigAdapter configAdapter = new ConfigAdapter(context);

            // The configuration value under key A61 is read as a comma-separated list of expense
            // mnemonics. A missing or blank value makes stopKM return -1 and leaves the open
            // registration untouched.
            String teamKMExpenses = configAdapter.getConfigurationValue("A61");

            if(StringUtils.IsNullOrWhiteSpace(teamKMExpenses)){
                return -1;
            }
            //Split the configured list of KM expense mnemonics
            String[] mnemonics = teamKMExpenses.replaceAll(" ","").split(",");

            for (String mnemonic : mnemonics ) {
                // Mnemonics are processed in configured order, and that order decides which
                // expense absorbs the distance first.
                expense = ExpenseAdapter.getExpense(mnemonic, context);

                recordedKMExpenseItem = new RecordedExpenseItem(context);

                // Each expense takes the smaller of its rangeMax and the kilometres still left.
                // Once kmCostLeft reaches 0, later expenses get 0 and are skipped by the check
                // below.
                maxKMOfExpense = expense == null ? 0 : (expense.getRangeMax() < kmCostLeft ? (int)expense.getRangeMax() : kmCostLeft);

                // Expenses that are missing, of another type than KM, or left with nothing to
                // cover are skipped without recording anything.
                if (expense != null && expense.getType().equals("KM") && maxKMOfExpense > 0) {
                    recordedKMExpenseItem.setTeamID(currentTeamID);
                    recordedKMExpenseItem.setDate(date);
                    // Every saved part carries the full trip's start and end km. Only the recorded
                    // value holds that expense's share of the distance.
                    recordedKMExpenseItem.setKmStart(kmStart);
                    recordedKMExpenseItem.setKmEnd(kmEnd);
                    recordedKMExpenseItem.setRecordedValue(maxKMOfExpense);
                    recordedKMExpenseItem.setExpenseID(expense.getID());
                    if (!StringUtils.IsNullOrWhiteSpace(licensePlate)) {
                        recordedKMExpenseItem.setLicensePlate(licensePlate);
                    }

                    // A failed save returns -1 at once. Parts saved earlier stay stored, and the
                    // open registration is not deleted.
                    if (!saveExpense(recordedKMExpenseItem, context)) {
                        return -1;
                    }
                    kmCostLeft -= maxKMOfExpense;
                }
            }

            //--> delete in openkmregistration:
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);
            // The open registration is removed only after the whole loop succeeds. Deletion
            // matches the calendar day of date, not the exact stored time.
            dbh.Delete("TBLOPENKMREGISTRATION", deleteKM_WHERE, empContractID, DateTime.FormatDateTimeDay(date));

        }catch (Exception e){
            return -1;
        }

        // A positive result means the configured expenses' ranges could not cover the whole
        // distance.
        return kmCostLeft;
    }

    /**
     * Removes all open registrations of the contract through DELETEOPENKM. Any exception is
     * ignored.
     */
    public static void deleteKMRegistration(Context context, int empContractID){
        try {
             DatabaseHelper.getInstance(context).getDatabase().execSQL(String.format(DELETEOPENKM, empContractID));
        } catch (Exception e){

        }
    }

    public static List<RecordedExpenseItem> getRecordedExpenses(int teamID, Date date){
        // Uses the application context from Global and forwards its third argument to the query's
        // employeecontract_id placeholder.
        return getRecordedExpenseItems(Global.getGlobalApplicationContext(), date, teamID);
    }

    /**
     * Returns the day's recorded expenses together with open kilometre pseudo-rows, in the query's
     * sort order. An SQLException yields the items read so far. A NumberFormatException from
     * parsing a value is not caught here and propagates after the cursor is closed.
     */
    public static List<RecordedExpenseItem> getRecordedExpenseItems(Context context, Date date, int teamID) {

        List<RecordedExpenseItem> items = new ArrayList<>();
        RecordedExpenseItem item;
        Cursor cursor = null;

        DatabaseHelper dbh = DatabaseHelper.getInstance(context);

        try {
            // expenses and open KM registrations of the given day
            cursor = dbh.Select(getRecordedExpenseItems, teamID, DateTime.FormatDateTimeDay(date));

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    item = new RecordedExpenseItem(context);

                    if (!cursor.isNull(0))
                        item.setRecordedID(cursor.getInt(0));

                    if (!cursor.isNull(1))
                        item.setInternalItemID(cursor.getLong(1));

                    item.setExpenseID(cursor.getInt(2));
                    // Open-registration rows have a NULL title, so they get the localized
                    // km_registration_open label instead.
                    item.setTitle(StringUtils.IsNullOrWhiteSpace(cursor.getString(3)) ? context.getString(R.string.km_registration_open) : cursor.getString(3));
                    item.setType(cursor.getString(4));

                    if (!cursor.isNull(5))
                        item.setRecordedValue(Double.parseDouble(cursor.getString(5).replace(',', '.')));

                    if (!cursor.isNull(6))
                        item.setKmStart(cursor.getInt(6));

                    // Open-registration rows carry -1 here, which distinguishes them from finished
                    // trips.
                    if (!cursor.isNull(7)) item.setKmEnd(cursor.getInt(7));

                    if (!cursor.isNull(8)) item.setLicensePlate(cursor.getString(8));

                    if (!cursor.isNull(9)) item.setRemark(cursor.getString(9));

                    item.setTeamID(cursor.getInt(10));

                    if (!cursor.isNull(11)) item.setTitleStart(cursor.getString(11));
                    if (!cursor.isNull(12)) item.setTitleEnd(cursor.getString(12));

                    // Index 16 is auto_gen, the last column of the union. Indexes 13 to 15 are not
                    // read by position.
                    if (!cursor.isNull(16)) item.setAutoGen(cursor.getInt(16));
                    // Only the presence of a linked address id is recorded, looked up by column
                    // name rather than by index.
                    item.SetHasStartAddress(!DbDataReaderExtensions.IsDBNull(cursor, "recordedexpense_internal_start_recordedexpenseaddress_id"));
                    item.SetHasEndAddress(!DbDataReaderExtensions.IsDBNull(cursor, "recordedexpense_internal_end_recordedexpenseaddress_id"));

                    // The requested day is assigned to every item. The stored recorded_date is not
                    // read by this query.
                    item.setDate(date);

                    items.add(item);

                }
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;

    }

    /**
     * Loads a single recorded expense by internal item id and returns null when there is no row.
     * Select runs outside the try block, so its exceptions reach the caller.
     */
    public static RecordedExpenseItem getRecordedExpense(Context context, long id){

        RecordedExpenseItem item = null;
        Cursor cursor = null;

        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        cursor = dbh.Select(getRecordedExpense, id);

        if(cursor != null){

            try {
                if(cursor.moveToNext()) {

                    item = new RecordedExpenseItem(context);

                    // getString returning null is used as the NULL test here, equivalent to isNull
                    // in the other readers.
                    if(cursor.getString(0) != null){
                        item.setRecordedID(cursor.getInt(0));
                    }

                    if (cursor.getString(1) != null) {
                        item.setInternalItemID(cursor.getLong(1));
                    }

                    item.setExpenseID(cursor.getInt(2));
                    item.setTitle(cursor.getString(3));
                    item.setType(cursor.getString(4));

                    if (cursor.getString(5) != null) {
                        item.setRecordedValue(Double.parseDouble(cursor.getString(5).replace(',', '.')));
                    }

                    if (cursor.getString(6) != null) {
                        item.setKmStart(cursor.getInt(6));
                    }

                    if (cursor.getString(7) != null) {
                        item.setKmEnd(cursor.getInt(7));
                    }

                    if (cursor.getString(8) != null) {
                        item.setLicensePlate(cursor.getString(8));
                    }

                    if (cursor.getString(9) != null) {
                        item.setRemark(cursor.getString(9));
                    }

                    item.setTeamID(cursor.getInt(10));

                    try{
                        // An unparsable or missing stored date falls back to the current date
                        // instead of failing the whole read.
                        item.setDate(DateTime.ParseDateTimeDay(cursor.getString(11)));

                    }catch (Exception e){
                        item.setDate(DateTime.CurrentDate());
                    }

                    if (!cursor.isNull(12)) item.setAutoGen(cursor.getInt(12));

                }
            }catch (SQLiteException e) {

            } finally {
                if(cursor!=null){
                    cursor.close();
                }
            }
        }
        return item;
    }


    /**
     * Lists the expenses the current user may record on the given day, ordered by name. The user
     * id comes from Global's current contract, not from context.
     */
    public static  List<Expense> getExpenseList(Context context, Date date){
        Expense expense;
        List<Expense> expenses = new ArrayList<>();
        Cursor cursor = null;

        int currentUserID =  Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getUserID();

        DatabaseHelper dbh = DatabaseHelper.getInstance();

        try {
            cursor = dbh.Select(getScopeExpensesFull, currentUserID, DateTime.FormatDateTimeDay(date));
            while(cursor.moveToNext()) {

                expense = new Expense();

                expense.setID(cursor.getInt(0));
                expense.setType(cursor.getString(1));
                expense.setMnemonic(cursor.getString(2));
                expense.setName(cursor.getString(3));

                // Optional numeric columns stay at the Expense defaults when NULL. Commas are
                // turned into dots before parsing.
                if (!cursor.isNull(4))
                    expense.setRangeMin(Double.parseDouble(cursor.getString(4).replace(',', '.')));

                if (cursor.getString(5) != null)
                    expense.setRangeMax(Double.parseDouble(cursor.getString(5).replace(',', '.')));

                if (cursor.getString(6) != null)
                    expense.setDefaultValue(Double.parseDouble(cursor.getString(6).replace(',', '.')));

                // A missing currency formula factor becomes 1, so the value converts to currency
                // unchanged.
                if (cursor.getString(7) != null)
                    expense.setFormulaToCurrency(Double.parseDouble(cursor.getString(7).replace(',', '.')));
                else
                    expense.setFormulaToCurrency(1);

                expense.setFormulaLabel(cursor.getString(8));
                // Byte.parseByte throws NumberFormatException on a NULL or non-numeric config
                // column. That exception is not an SQLException, so it leaves the method.
                expense.setConfigLicensePlate(Byte.parseByte(cursor.getString(9)));
                expense.setConfigKMBegin(Byte.parseByte(cursor.getString(10)));
                expense.setConfigKMEnd(Byte.parseByte(cursor.getString(11)));
                expense.setConfigValue(Byte.parseByte(cursor.getString(12)));
                expense.setConfigRemark(Byte.parseByte(cursor.getString(13)));
                expense.setConfigAddresStart(Byte.parseByte(cursor.getString(14)));
                expense.setConfigAddresEnd(Byte.parseByte(cursor.getString(15)));

                expenses.add(expense);
            }

        } catch (SQLException e) {

        } finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return expenses;
    }

    /**
     * Forwards with the application context from Global.
     */
    public static boolean HasExpenseList(Date date){
        return HasExpenseList(Global.getGlobalApplicationContext(), date);
    }

    /**
     * Returns true when the current user has at least one expense in scope on the given day. It
     * returns false when there is none or when SQLite throws.
     */
    public static boolean HasExpenseList(Context context, Date date){

        Cursor cursor = null;

        int currentUserId = Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getUserID();

        try{

            DatabaseHelper dbh = DatabaseHelper.getInstance(context);
            cursor = dbh.Select(HASSCOPEEXPENSES, currentUserId, DateTime.FormatDateTimeDay(date));

            if(cursor != null) {
                if (cursor.moveToNext()) {
                    // A count of zero falls through to the final return of false.
                    if (cursor.getInt(0) != 0) {
                        return true;
                    }
                }
            }

        } catch (SQLException e){
            return false;
        } finally {
            if(cursor!=null && !cursor.isClosed()){
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Forwards with the application context from Global.
     */
    public static boolean HasExpenseTypeScopeRight(int currentUserId, Date date, String typeMnemonic){
        return HasExpenseTypeScopeRight(Global.getGlobalApplicationContext(), currentUserId, date, typeMnemonic);
    }

    /**
     * Returns true when the given user has at least one valid in-scope expense of the given type
     * on the date, otherwise false.
     */
    public static boolean HasExpenseTypeScopeRight(Context context, int currentUserId, Date date, String typeMnemonic){

        Cursor cursor = null;

        try{

            DatabaseHelper dbh = DatabaseHelper.getInstance(context);
            // The arguments fill %1$d, %2$s and %3$s in that order: user id, day, type mnemonic.
            cursor = dbh.Select(HASEXPENSETYPESCOPERIGHT, currentUserId, DateTime.FormatDateTimeDay(date), typeMnemonic);

            if (cursor.moveToNext()) {
                if (cursor.getInt(0) != 0) {
                    return true;
                }
            }

        } catch (SQLException e){
            return false;
        } finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Forwards with the application context from Global.
     */
    public static  Expense getExpense(int expenseID) throws Exception {
        return getExpense(expenseID,  Global.getGlobalApplicationContext());
    }

    /**
     * Returns the expense with the given id, or null when no row matches. Any exception, including
     * a number-format failure, is rethrown after the cursor is closed in finally.
     */
    public static  Expense getExpense(int expenseID, Context context) throws Exception {

        Expense expense = null;

        Cursor cursor = null;

        try {
            cursor = DatabaseHelper.getInstance().Select(getExpense, expenseID);

            if(cursor.moveToFirst()) {

                expense = new Expense();

                expense.setID(cursor.getInt(0));
                expense.setType(cursor.getString(1));
                expense.setMnemonic(cursor.getString(2));
                expense.setName(cursor.getString(3));

                if(!cursor.isNull(4))
                    expense.setRangeMin(Double.parseDouble(cursor.getString(4).replace(',','.')));

                if(cursor.getString(5) != null)
                    expense.setRangeMax(Double.parseDouble(cursor.getString(5).replace(',','.')));

                if(cursor.getString(6) != null)
                    expense.setDefaultValue(Double.parseDouble(cursor.getString(6).replace(',','.')));

                if(cursor.getString(7) != null)
                    expense.setFormulaToCurrency(Double.parseDouble(cursor.getString(7).replace(',','.')));
                else
                    expense.setFormulaToCurrency(1);

                expense.setFormulaLabel(cursor.getString(8));
                expense.setConfigLicensePlate(Byte.parseByte(cursor.getString(9)));
                expense.setConfigKMBegin(Byte.parseByte(cursor.getString(10)));
                expense.setConfigKMEnd(Byte.parseByte(cursor.getString(11)));
                expense.setConfigValue(Byte.parseByte(cursor.getString(12)));
                expense.setConfigRemark(Byte.parseByte(cursor.getString(13)));
                expense.setConfigAddresStart(Byte.parseByte(cursor.getString(14)));
                expense.setConfigAddresEnd(Byte.parseByte(cursor.getString(15)));
            }

        }catch (Exception e){
            throw e;
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        return expense;
    }

    /**
     * Forwards with the application context from Global.
     */
    public static  Expense getExpense(String expenseMnemonic) throws Exception {
        return getExpense(expenseMnemonic, Global.getGlobalApplicationContext());
    }

    /**
     * Same mapping as the id lookup, but selected by mnemonic. stopKM depends on this, and a null
     * result makes it skip that mnemonic.
     */
    public static  Expense getExpense(String expenseMnemonic, Context context) throws Exception {

        Expense expense = null;

        Cursor cursor = null;

        try {
            cursor = DatabaseHelper.getInstance().Select(getExpenseMnemonic, expenseMnemonic);

            if(cursor.moveToFirst()) {

                expense = new Expense();

                expense.setID(cursor.getInt(0));
                expense.setType(cursor.getString(1));
                expense.setMnemonic(cursor.getString(2));
                expense.setName(cursor.getString(3));

                if(!cursor.isNull(4))
                    expense.setRangeMin(Double.parseDouble(cursor.getString(4).replace(',','.')));

                if(!cursor.isNull(5))
                    expense.setRangeMax(Double.parseDouble(cursor.getString(5).replace(',','.')));

                if(!cursor.isNull(6))
                    expense.setDefaultValue(Double.parseDouble(cursor.getString(6).replace(',','.')));

                if(cursor.getString(7) != null)
                    expense.setFormulaToCurrency(Double.parseDouble(cursor.getString(7).replace(',','.')));
                else
                    expense.setFormulaToCurrency(1);

                expense.setFormulaLabel(cursor.getString(8));
                expense.setConfigLicensePlate(Byte.parseByte(cursor.getString(9)));
                expense.setConfigKMBegin(Byte.parseByte(cursor.getString(10)));
                expense.setConfigKMEnd(Byte.parseByte(cursor.getString(11)));
                expense.setConfigValue(Byte.parseByte(cursor.getString(12)));
                expense.setConfigRemark(Byte.parseByte(cursor.getString(13)));
                expense.setConfigAddresStart(Byte.parseByte(cursor.getString(14)));
                expense.setConfigAddresEnd(Byte.parseByte(cursor.getString(15)));
            }

        }catch (Exception e){
            throw e;
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        return expense;
    }

    /**
     * Inserts a new recorded expense or updates an existing one, then queues a sync action for it.
     * It returns false when the SQL or the sync queueing throws.
     */
    public static Boolean saveExpense(RecordedExpenseItem expense, Context context) {

        String sql = "";

        // When the item has no internal id yet, a new one is requested from SyncAdapter. It
        // becomes the internalitem_id written and the id passed to the sync action.
        long internalitem_id =  expense.getInternalItemID() == 0 ? SyncAdapter.CreateNewInternalId(context, "RecordedExpense") : expense.getInternalItemID();

        int empContractID = ((Global)context.getApplicationContext()).getEmployee().getCurrentContract().getID();

        // Only an item with both ids at 0 counts as new and is inserted. Any non-zero id sends it
        // down the update path.
        if (expense.getRecordedID() == 0 && expense.getInternalItemID() == 0) {
            sql = String.format(insertExpense, expense.getRecordedID(), internalitem_id, expense.getExpenseID(), decFormat.format(expense.getRecordedValue()),
                    expense.getKmStart() >= 0 ? surround(Integer.toString(expense.getKmStart())) : "NULL",
                    expense.getKmEnd() >= 0 ? surround(Integer.toString(expense.getKmEnd())) : "NULL",
                    (expense.getLicensePlate() == null || expense.getLicensePlate().length() <= 0) ? "NULL" : surround(expense.getLicensePlate()),
                    DateTime.FormatDateTimeDay(expense.getDate()),
                    (expense.getRemark() == null || expense.getRemark().length() <= 0) ? "NULL" : surround(expense.getRemark()),
                    expense.getTeamID(),
                    empContractID);
        } else {
            sql = String.format(updateExpense, decFormat.format(expense.getRecordedValue()),
                    expense.getKmStart() >= 0 ? surround(Integer.toString(expense.getKmStart())) : "NULL",
                    expense.getKmEnd() >= 0 ? surround(Integer.toString(expense.getKmEnd())) : "NULL",
                    (expense.getLicensePlate() == null || expense.getLicensePlate().length() <= 0) ? "NULL" : surround(expense.getLicensePlate()),
                    DateTime.FormatDateTimeDay(expense.getDate()),
                    (expense.getRemark() == null || expense.getRemark().length() <= 0) ? "NULL" : surround(expense.getRemark()),
                    expense.getTeamID(),
                    internalitem_id, expense.getRecordedID(), empContractID);
        }

        SQLiteDatabase database = DatabaseHelper.getInstance(context).getDatabase();

        try {
            database.execSQL(sql);

            // The same condition as above picks the sync code: 10 after an insert, 11 after an
            // update. The action is queued only once execSQL has succeeded.
            if (expense.getRecordedID() == 0 && expense.getInternalItemID() == 0)
                new SyncAdapter(context).AddRecordedExpenseAction(internalitem_id, 10);
            else
                new SyncAdapter(context).AddRecordedExpenseAction(internalitem_id, 11);

        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Every overload ends up in the Integer and Context version below.
     */
    public static void deleteExpense(int expenseID, long internalItemID) {
        deleteExpense(Integer.valueOf(expenseID), internalItemID, Global.getGlobalApplicationContext());
    }

    public static void deleteExpense(int expenseID, long internalItemID, Context context) {
        deleteExpense(Integer.valueOf(expenseID), internalItemID, Global.getGlobalApplicationContext());
    }

    public static void deleteExpense(Integer expenseID, long internalItemID) {
        deleteExpense(expenseID, internalItemID, Global.getGlobalApplicationContext());
    }

    /**
     * Deletes the recorded expense with the given internal item id, together with its linked start
     * and end addresses, and queues sync action 12. It returns without queueing anything when no
     * row matches.
     */
    public static void deleteExpense(Integer expenseID, long internalItemID, Context context) {

        DatabaseHelper dbh = DatabaseHelper.getInstance(context);

        Cursor cursor = null;
        Integer startAddressID = null;
        Integer endAddressID = null;

        // A null or zero id becomes null. This value is used only if the lookup below fails before
        // it is overwritten.
        Integer expense_id = (expenseID == null || expenseID == 0) ? null : expenseID;

        try {
            //get the address IDs and the recorded id of the expense
            cursor = dbh.Select(GETRECORDEDDELETEINFORMATION, internalItemID);

            // nothing to delete
            if (cursor == null || !cursor.moveToNext()) {
                // With no matching row there is nothing to delete, so neither addresses nor a sync
                // action are touched.
                return;
            }

            startAddressID = DbDataReaderExtensions.GetNullableInt32(cursor, "recordedexpense_internal_start_recordedexpenseaddress_id");
            endAddressID = DbDataReaderExtensions.GetNullableInt32(cursor, "recordedexpense_internal_end_recordedexpenseaddress_id");
            // The stored recorded_id replaces the caller's id, so the sync action carries the id
            // actually on file, which may be null.
            expense_id = DbDataReaderExtensions.GetNullableInt32(cursor, "recorded_id");
        } catch (SQLException ex){
            // A failed lookup is reported and execution continues, with null address ids and the
            // caller-derived id.
            AppCenterUtils.InformException("ExpenseAdapter.DeleteExpense.GetInformation", ex);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        try {
            // The recorded row is deleted before its addresses. An SQLException here skips the
            // address deletions.
            dbh.Delete("TBLRECORDEDEXPENSE", "internalitem_id =  %1$d", internalItemID);

            if (startAddressID != null) {
                RecordedExpenseAddressAdapter.DeleteAddressByInternalID(startAddressID);
            }

            if (endAddressID != null) {
                RecordedExpenseAddressAdapter.DeleteAddressByInternalID(endAddressID);
            }

        } catch (SQLException ex) {
            AppCenterUtils.InformException("ExpenseAdapter.DeleteExpense.Delete", ex);
        }

        // This runs after both try blocks, so the sync action is queued even when one of them
        // logged an SQLException.
        new SyncAdapter(context).AddRecordedExpenseAction(internalItemID, expense_id, 12);

    }

    // quotes a value as SQL string literal
    private static String surround(String string) {
        // Doubling single quotes keeps the value one SQL literal. For example, it's becomes
        // 'it''s' and 120 becomes '120'.
        return "'" + string.replace("'", "''") + "'";
    }

    /**
     * Returns true as soon as any given date has an open registration for the contract. An empty
     * list or any exception yields false.
     */
    public static boolean hasOpenKMRegistration(Context context, int contractId, List<Date> overviewDates) {
        boolean openKM = false;
        Cursor cursor = null;
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        try{
            for(int i = 0; i < overviewDates.size(); i++){
                // The previous iteration's cursor is closed before a new query replaces it, and
                // the last one is closed in finally.
                if(cursor != null){
                    cursor.close();
                }
                // The date column is compared by exact text equality with the FormatDateTime
                // output, the same format startKM stores. Only an identical date-time matches,
                // unlike the day-level date() comparisons used elsewhere.
                cursor = dbh.Select(String.format("SELECT 1 FROM TBLOPENKMREGISTRATION WHERE employeecontract_id = %1$d and date = '%2$s' ORDER BY date DESC", contractId , DateTime.FormatDateTime(overviewDates.get(i))));
                if(cursor.moveToFirst()) {
                            openKM = true;
                            break;
                }
            }
        } catch (Exception e){
        } finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return openKM;
    }
}

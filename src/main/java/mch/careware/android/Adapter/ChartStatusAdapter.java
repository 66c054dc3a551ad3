/*
 * Reads and writes per-day chart status mnemonics in TBLCHARTSTATUS, keyed by employee contract
 * id, chart type id and day. Lookups go through getChartStatus, which returns a ChartStatus
 * holding the stored mnemonic, or null. dayIsNotLocked and dayIsRecoverable turn that mnemonic
 * into a yes/no answer. StoreWeeks replaces a date range inside one transaction, expanding each
 * week into seven daily rows, while StoreDay replaces one day by delete then insert.
 * canDayBeSubmitted and canDayBeRetrieved apply the same mnemonic rules to a value the caller
 * already holds, with no lookup.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.Collection;
import java.util.Date;

import mch.careware.android.Classes.ChartStatus;
import mch.careware.android.Classes.OverviewStatusItem;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.Date.DateTime;

public class ChartStatusAdapter {
	
	private static final String tableName="TBLCHARTSTATUS";
	private static final String fieldDate="chartstatus_date";
	private static final String fieldTypeMnemonic="chartstatustype_mnemonic";
	
	/**
	 * %1$s takes the employee contract id as text and %2$d needs an int. Wrapping both sides in date()
	 * matches on the day alone, whatever the time part.
	 */
	private static final String getChartStatus="SELECT chartstatustype_mnemonic FROM TBLCHARTSTATUS "+
			"WHERE employeecontract_id = %1$s AND charttype_id = %2$d "+
			"AND date(chartstatus_date) = date(%3$s)";

	/**
	 * Uses the same numbered format placeholders as getChartStatus; %1$d and %4$d need ints, and
	 * date() on every side makes the range inclusive by whole days.
	 */
	private static final String CHARTSTATUSPERIODDELETE="employeecontract_id = %1$d AND "+
			"date(chartstatus_date) BETWEEN date(%2$s) AND date(%3$s) AND charttype_id = %4$d";
	
	
    public static Boolean dayIsNotLocked(Date day, int employeeContractId, int chartTypeId){
        return dayIsNotLocked(day, Integer.toString(employeeContractId), chartTypeId, Global.getGlobalApplicationContext());
    }

    public static Boolean dayIsNotLocked(Date day, int employeeContractId, int chartTypeId, Context context){
        return dayIsNotLocked(day, Integer.toString(employeeContractId), chartTypeId, context);
    }

	/**
	 * Returns true only when a row exists for the day and its mnemonic is NI or GN, compared
	 * case-insensitively. A missing row, a null mnemonic or a failed query all give false, because
	 * getChartStatus returns null on any exception.
	 */
	public static Boolean dayIsNotLocked(Date day, String employeeContractId, int chartTypeId, Context context){
		
		ChartStatus mCS = getChartStatus(DateTime.getDate(day), employeeContractId, context, chartTypeId);

		if (mCS == null) {
			return false;
		}
		
		String mCode = mCS.getCode();
		
		if(mCode == null) return false;
		
		return (mCode.equalsIgnoreCase("NI") || mCode.equalsIgnoreCase("GN"));
	}
	/**
	 * Only the first matching row is read. Any exception is caught and gives null, so callers
	 * cannot tell an empty result from a failed query; the cursor is closed in every case.
	 */
	private static ChartStatus getChartStatus(Date day, String employeeContractId, Context context, int chartTypeId)  {
		Cursor mCursor = null;
		ChartStatus mReturnObj = null;
		try { 
			DatabaseHelper mDH = DatabaseHelper.getInstance(context);
			mCursor = mDH.Select(getChartStatus, employeeContractId, chartTypeId, DateTime.FormatDateTimeDay(day));
			if(mCursor.moveToNext()){
				mReturnObj = new ChartStatus();
				mReturnObj.setCode(mCursor.getString(0));
			}
		}
		catch (Exception e) {
		}
		finally{
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return mReturnObj;
	}

	public static Boolean dayIsRecoverable(Date day, String employeeContractId, int chartTypeId, Context context) {
		ChartStatus mCS = getChartStatus(day, employeeContractId, context, chartTypeId);

		if (mCS == null) {
			return false;
		}

		return (mCS.getCode().equals("I") || mCS.getCode().equals("A"));
	}
	
	/**
	 * NI always allows submission, but GN only when daysLocked is true; for example ("GN", false)
	 * gives false.
	 */
	public static boolean canDayBeSubmitted(String mnemonic, Boolean daysLocked) {

		return (mnemonic.equals("NI") || (mnemonic.equals("GN") && daysLocked)) ;
	}

	public static boolean canDayBeRetrieved(String mnemonic) {
		return (mnemonic.equals("I") || mnemonic.equals("A")) ;
	}

	/**
	 * Deletes every row for this contract and chart type between dateFrom and dateTo, then inserts
	 * seven rows per week. One ContentValues is reused, so each insert changes only the date and
	 * mnemonic. Each week's status list must hold at least seven entries. TransactionComplete is
	 * reached only when weeks holds items, and EndTransaction runs in every case.
	 */
	public static void StoreWeeks(Context mContext, int employeeContractId,
								  Collection<OverviewStatusItem> weeks, int chartTypeId, Date dateFrom, Date dateTo) {

		DatabaseHelper mDH = null;
		try {
			mDH = DatabaseHelper.getInstance(mContext);
			ContentValues mValues = new ContentValues();

			mValues.put("employeecontract_id", employeeContractId);
			mValues.put("charttype_id", chartTypeId);

			mDH.BeginTransaction();

			mDH.Delete(tableName, CHARTSTATUSPERIODDELETE,employeeContractId,DateTime.FormatDateTime(dateFrom), DateTime.FormatDateTime(dateTo),chartTypeId);
			if(weeks != null && weeks.size() != 0){
				for(OverviewStatusItem mWeek : weeks){
					Date mDate = mWeek.getStartDate();
					for(int i=0; i<7; i++){
						// Day i is the start date plus i days, so a week starting on a Monday
						// fills Monday (i=0) through Sunday (i=6), with status i for each.
						mValues.put("chartstatus_date", DateTime.FormatDateTime(DateTime.AddDays(mDate, i)));
						mValues.put("chartstatustype_mnemonic", mWeek.getStatuses().get(i));
						mDH.Insert(tableName, mValues);
					}
				}
				mDH.TransactionComplete();
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			mDH.EndTransaction();
		}
	}

	/**
	 * Argument order is chart type, then contract, then day, and StoreDay passes them in that
	 * order.
	 */
	private static final String deleteChartStatusWhereStatement = "charttype_id = %1$d AND employeecontract_id = %2$d AND date(chartstatus_date) = date(%3$s)";

	/**
	 * Any SQLiteException from the delete or the insert is caught and dropped, so the caller gets
	 * no sign of failure.
	 */
	public static void StoreDay(Date day, int employeeContractId, int chartTypeId, String statusMnemonic, Context context){

		try {
			DatabaseHelper mDH;
			mDH = DatabaseHelper.getInstance(context);
			// Deleting first keeps at most one row per day for this employee contract and chart type.
			mDH.Delete(tableName, deleteChartStatusWhereStatement, chartTypeId, employeeContractId, DateTime.FormatDateTimeDay(day));

			ContentValues mValues = new ContentValues();
			mValues.put("employeecontract_id", employeeContractId);
			// Stored with FormatDateTimeDay, while StoreWeeks uses FormatDateTime; the date()
			// comparisons in every query match both forms by day.
			mValues.put("chartstatus_date", DateTime.FormatDateTimeDay(day));
			mValues.put("charttype_id", chartTypeId);
			mValues.put("chartstatustype_mnemonic", statusMnemonic);

			mDH.Insert("TBLCHARTSTATUS", mValues);
		} catch(SQLiteException sqle){
		}
	}


}

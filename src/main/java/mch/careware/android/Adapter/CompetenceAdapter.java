/*
 * Loads competences from TBLCOMPETENCE, either one by id or as a list from a comma-separated id
 * string. The list keeps only rows valid on a check date, sorted by name. Both paths fall back to
 * DateTime.MinDate and MaxDate when a valid-from or valid-to value fails to parse. A list can be
 * turned into display strings of mnemonic and name.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import mch.careware.android.Classes.Competence;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;

public class CompetenceAdapter
{
	/**
	 * %1$s receives one ? per id, and the last ? is the check date, so the ids come first in the
	 * argument array. A null valid_to counts as open-ended through IFNULL, and GROUP BY folds
	 * identical rows into one.
	 */
	private static final String get_competences="SELECT competence_id, competence_name, competence_mnemonic, competence_valid_from, competence_valid_to FROM TBLCOMPETENCE "+
												"WHERE competence_id IN (%1$s) AND "+
												"DATE(?) BETWEEN DATE(competence_valid_from) AND DATE(IFNULL(competence_valid_to, '2099-12-31')) "+
												"GROUP BY competence_id, competence_name, competence_mnemonic, competence_valid_from, competence_valid_to "+
												"ORDER BY competence_name";
	
	private static final String get_competence="SELECT competence_id, competence_name, competence_mnemonic, competence_valid_from, competence_valid_to FROM TBLCOMPETENCE "+
												"WHERE competence_id = %d";
	
	/**
	 * Always returns a Competence object. When no row matches or the query throws, it is a freshly
	 * built one with no fields set. The id is put into the SQL directly through %d.
	 */
	public static Competence getCompetence(Context mContext, int competenceId) {
        Competence mCompetence = new Competence();
    	SQLiteDatabase mDB = DatabaseHelper.getInstance(mContext).getDatabase();
        String sql = String.format(get_competence, competenceId); 
    	Cursor mCursor = null;
		try {
			mCursor = mDB.rawQuery(sql, null);
		} catch (SQLException e) {
		}
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				mCompetence.setID(mCursor.getInt(0));
				mCompetence.setName(mCursor.getString(1));
				mCompetence.setMnemonic(mCursor.getString(2));
				try{
					mCompetence.setValidFrom(DateTime.ParseDateTime(mCursor.getString(3)));
				}
				catch (Exception ex) {
					mCompetence.setValidFrom(DateTime.MinDate());
				}
				
				try{
					mCompetence.setValidTo(DateTime.ParseDateTime(mCursor.getString(4)));
				}
				catch (Exception ex) {
					mCompetence.setValidTo(DateTime.MaxDate());
				}
			}
			mCursor.close();
		}
		return mCompetence;
	}

    public static ArrayList<String> GetCompetencesString(String competenceIds){
        return GetCompetencesString(GetCompetences(competenceIds));
    }

    /**
     * Get a string of competences in the form MNEMONIC | NAME
     */
    public static ArrayList<String> GetCompetencesString(ArrayList<Competence> competences){
        ArrayList<String> mCompetenceStrings = new ArrayList<String>();
        if (competences != null && competences.size() != 0) {
            for(Competence mCompetence : competences){
                mCompetenceStrings.add(mCompetence.getMnemonic() + " | " + mCompetence.getName());
            }
        }

        return mCompetenceStrings;
    }

	public static ArrayList<Competence> GetCompetences(String competenceIds) {
		return GetCompetences(competenceIds, DateTime.Today());
	}

	/**
	 * Gets the database through the global application context and closes it in finally. An
	 * SQLException is logged and gives an empty list.
	 */
	public static ArrayList<Competence> GetCompetences(String competenceIds, Date checkDate) {
		SQLiteDatabase mDB = null;
		try{
			mDB = DatabaseHelper.getInstance(Global.getGlobalApplicationContext()).getDatabase();
			return GetCompetences(competenceIds, checkDate, mDB);
			
		}catch(SQLException ex){
			LogUtils.LogError("GetCompetences", ex);
		}
		finally{
			if (mDB != null) {
				mDB.close();
			}
		}
		
		return new ArrayList<Competence>();

	}

	/**
	 * Splits on commas, trims each piece and skips empty ones. For example, "3, 7,,12" builds
	 * "?,?,?" with the arguments 3, 7 and 12. With no usable ids it returns an empty list before
	 * any query. The passed database is left open.
	 */
	public static ArrayList<Competence> GetCompetences(String competenceIds, Date checkDate, SQLiteDatabase mDB) {
		
		ArrayList<Competence> mCompetences = new ArrayList<Competence>();
		ArrayList<String> mArgs = new ArrayList<String>();
		StringBuilder mPlaceholders = new StringBuilder();
		if (competenceIds != null) {
			for (String mId : competenceIds.split(",")) {
				String mTrimmed = mId.trim();
				if (mTrimmed.length() == 0) {
					continue;
				}
				if (mPlaceholders.length() > 0) {
					mPlaceholders.append(",");
				}
				mPlaceholders.append("?");
				mArgs.add(mTrimmed);
			}
		}
		if (mArgs.isEmpty()) {
			return mCompetences;
		}
		// Appended after the ids to match the final ? in get_competences.
		mArgs.add(DateTime.FormatDateTime(checkDate));
		Cursor mCursor = null;
		try{
			mCursor = mDB.rawQuery(String.format(CompetenceAdapter.get_competences, mPlaceholders.toString()), mArgs.toArray(new String[0]));
			
			while (mCursor != null && mCursor.moveToNext()) {
				Competence mCompetence = new Competence();  
				mCompetence.setID(mCursor.getInt(0));
				mCompetence.setName(mCursor.getString(1));
				mCompetence.setMnemonic(mCursor.getString(2));
				// If parsing throws, valid-from falls back to MinDate and valid-to to MaxDate, so
				// a bad value never drops the row.
				try{
					mCompetence.setValidFrom(DateTime.ParseDateTime(mCursor.getString(3)));
				}
				catch (Exception ex) {
					mCompetence.setValidFrom(DateTime.MinDate());
				}
				
				try{
					mCompetence.setValidTo(DateTime.ParseDateTime(mCursor.getString(4)));
				}
				catch (Exception ex) {
					mCompetence.setValidTo(DateTime.MaxDate());
				}
					
				mCompetences.add(mCompetence);
			}
			
		}catch(SQLException ex){
			LogUtils.LogError("GetCompetences", ex);

		}
		finally{
			if (mCursor != null) {
				mCursor.close();
			}
		}
		
		return mCompetences;
	}
}

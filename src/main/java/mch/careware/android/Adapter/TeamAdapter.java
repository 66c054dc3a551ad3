/*
 * Loads teams from the local database and chooses the teams an employee may record work on. Single
 * teams come from TBLTEAM by id, and team lists come from the user's right scopes. GetTeamType
 * picks activity or specification mode from the current team or from a configuration value. The
 * recording helpers resolve appointment, client or schedule data to team ids and then fetch the
 * Team objects. Overloads without a Context use the global application context.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.Team;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;

public class TeamAdapter {

	private final static String SELECTTEAMS = "SELECT t.team_id, t.team_mnemonic, t.team_name, t.team_setting_register, " +
		"t.team_valid_from, t.team_valid_to " +
		"FROM TBLTEAM as t WHERE t.team_id IN (%1$s)";
	
	/**
	 * Lists the teams in which the user holds the named right through TBLUSERRIGHTSCOPETEAM,
	 * leaving out the team ids passed as the third argument.
	 */
	private final static String SELECTTEAMSFROMRIGHT = "SELECT t.team_id, t.team_mnemonic, t.team_name, t.team_setting_register, " +
					"t.team_valid_from, t.team_valid_to " +
					"FROM TBLRIGHT as r " +
					"INNER JOIN TBLUSERRIGHTSCOPETEAM as urst on r.right_id = urst.right_id " +
					"INNER JOIN TBLTEAM as t on t.team_id = urst.team_id " +
					"WHERE urst.user_id = %1$d AND r.right_name = %2$s AND t.team_id NOT IN ( " +
					"SELECT team_id FROM TBLTEAM WHERE team_id IN ( %3$s))";
	
	public static Team GetTeam(int TeamId) {
		return GetTeam(Global.getGlobalApplicationContext(), TeamId);
	}
	
	public static Team GetTeam(Context context, int TeamId) {
		DatabaseHelper instance = DatabaseHelper.getInstance(context);
		
		Cursor cursor = null;
		Team toReturn = null;
		
		try {
			// The IN list gets a single id. If several rows match, the loop keeps the last one; if
			// none match, null is returned.
			cursor = instance.Select(SELECTTEAMS, TeamId);

			while (cursor.moveToNext()) {
				toReturn = new Team();
				toReturn.setID(cursor.getInt(0));
				toReturn.setMnemonic(cursor.getString(1));
        		toReturn.setName(cursor.getString(2));
        		// The register mode is the first character of the stored setting, or a space when
        		// the column is null.
        		toReturn.setTeamRegisterMode(cursor.getString(3) == null ? ' ' : 
                        cursor.getString(3).toCharArray()[0]);
        		// When a parsed date comes back null, the minimum or maximum date stands in, which
        		// leaves the validity range open on that side.
        		toReturn.setValidFrom(Coalescer.Coalesce(DateTime.ParseDateTime(cursor.getString(4)), DateTime.MinDate()));
        		toReturn.setValidTo(Coalescer.Coalesce(DateTime.ParseDateTime(cursor.getString(5)), DateTime.MaxDate()));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}			
		
		return toReturn;
	}
	
	public static List<Team> GetTeams(int employeeId, String rightMnemonic) {
		return GetTeams(Global.getGlobalApplicationContext(), employeeId, rightMnemonic, null);
	}
	
	public static List<Team> GetTeams(int employeeId, String rightMnemonic, int exceptTeamId) {
		return GetTeams(Global.getGlobalApplicationContext(), employeeId, rightMnemonic, new int[] { exceptTeamId });
	}
	
	public static List<Team> GetTeams(Context context, int employeeId, String rightMnemonic) {
		return GetTeams(context, employeeId, rightMnemonic, null);
	}
	
	public static List<Team> GetTeams(Context context, int employeeId, String rightMnemonic, int exceptTeamId) {
		return GetTeams(context, employeeId, rightMnemonic, new int[] { exceptTeamId });
	}
	
	public static List<Team> GetTeams(int employeeId, String rightMnemonic, int[] exceptTeamIds) {
		return GetTeams(Global.getGlobalApplicationContext(), employeeId, rightMnemonic, exceptTeamIds);
	}
	
	public static List<Team> GetTeams(Context context, int employeeId, String rightMnemonic, int[] exceptTeamIds) {
	
		List<Team> teams = new ArrayList<Team>();
		DatabaseHelper instance = DatabaseHelper.getInstance(context);
		
		Cursor cursor = null;
		// Keying by team id keeps one Team per id when the join returns a team more than once. As
		// a result, the final order follows the HashMap rather than the query.
		HashMap<Integer, Team> teamMap = new HashMap<Integer, Team>();
			
		try {
			cursor = instance.Select(SELECTTEAMSFROMRIGHT, employeeId, rightMnemonic, exceptTeamIds);

			while (cursor.moveToNext()) {
				Team team = new Team();
				team.setID(cursor.getInt(0));
				team.setMnemonic(cursor.getString(1));
        		team.setName(cursor.getString(2));
        		team.setTeamRegisterMode(cursor.getString(3) == null ? ' ' : 
                        cursor.getString(3).toCharArray()[0]);
        		team.setValidFrom(DateTime.TryParseDateTime(cursor.getString(4), DateTime.MinDate()));
        		team.setValidTo(DateTime.TryParseDateTime(cursor.getString(5), DateTime.MaxDate()));
        		teamMap.put(team.getID(), team);
			}
			Global g = (Global)context.getApplicationContext();
			// The current contract's original team goes first, unless it is excluded or the query
			// already returned it. Any failure here, such as a missing employee, is swallowed, and
			// the teams read so far are still returned.
			Team originalTeam = g.getEmployee().getCurrentContract().getOriginalTeam();
			if (originalTeam != null) {
				Boolean okay = true;
				if (exceptTeamIds == null) { exceptTeamIds = new int[0]; }
				for (int i = 0; i < exceptTeamIds.length; i++) {
					if (exceptTeamIds[i] == originalTeam.getID()) { okay = false; }
				}
				
				if (okay && !teamMap.containsKey(originalTeam.getID())) {
					if (originalTeam != null) {
						teams.add(0, originalTeam);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}			
		
		teams.addAll(teamMap.values());
		
		return teams;
	}

	/**
	 * Returns the given team first, followed by the teams from GetTeams with that team removed;
	 * team must not be null. Example: teams A, B, C with team B give a four-slot array B, A, C,
	 * null, which is trimmed to B, A, C. Team D, which is not listed, gives D, A, B, C.
	 */
	public static Team[] getTeamsArray(Context context, int employeeId, String rightMnemonic, Team team, Team otherTeam) {
		List<Team> teams = GetTeams(context, employeeId, rightMnemonic, null);
		Team[] teamArray = new Team[teams.size()+1];
		boolean teamIsListed = false;
		teamArray[0] = team;
		
		int i = 0;
		for (Team listedTeam : teams) {
			if (team.getID() == listedTeam.getID()) {
				teamIsListed = true;
			} else {
				teamArray[i+1] = listedTeam;
				i++;
			}
		}
		if (teamIsListed)
		{
			Team[] trimmedArray = new Team[teams.size()];
			for (int j=0; j<trimmedArray.length;j++)
				trimmedArray[j]=teamArray[j];		
			
			teamArray = trimmedArray.clone();
		}
		return teamArray;
	}
	
	private final static String GETTEAM = new StringBuilder("SELECT team_id, team_parent, team_mnemonic, " )
			.append( "team_name, team_setting_register, team_valid_from, " )
			.append( "team_valid_to FROM TBLTEAM WHERE team_id = " ).toString( );
	/**
	 * Unlike GetTeam, this also reads team_parent and runs the query directly on the database,
	 * with the id appended to the SQL text.
	 */
	public static Team getTeam(int iTeamID, Context context) {
		DatabaseHelper helper = DatabaseHelper.getInstance( context );
		SQLiteDatabase database = helper.getDatabase( );

		String sReq = GETTEAM + Integer.toString( iTeamID );
		Cursor cursor = database.rawQuery(sReq, null);

		Team team = null;
		if (cursor.moveToFirst()) {
			team = new Team();
			team.setID(cursor.getInt(0));
			team.setParent(cursor.getInt(1));
			team.setMnemonic(cursor.getString(2));
			team.setName(cursor.getString(3));
			team.setTeamRegisterMode(cursor.getString(4) == null ? ' ' : 
                cursor.getString(4).toCharArray()[0]);
			// Null date columns take the minimum and maximum date. Both setters share this try
			// block, so a parse failure on the start date also leaves the end date unset.
			try {
			team.setValidFrom(cursor.getString(5) == null ? DateTime.MinDate() : DateTime.ParseDateTime(cursor.getString(5)));
			team.setValidTo(cursor.getString(6) == null ? DateTime.MaxDate() : DateTime.ParseDateTime(cursor.getString(6)));
			} catch (ParseException e) { }
		}
		
		cursor.close();
		return team;
	}
	
	// Returns 1 for activity teams, 2 for specification teams
	public static int GetTeamType(Context context) {		
		// The current team's register mode decides first: 'A' in either case means activity (1),
		// and any other non-blank character means specification (2). Only a null or space mode
		// falls back to configuration value C33, where a trimmed, case-insensitive "a" again means
		// 1.
		Character teamMode = ((Global) context.getApplicationContext()).
			getEmployee().getCurrentContract().
			getCurrentTeam().getTeamRegisterMode();
		int teamType;

		if (teamMode != null && teamMode != ' ') {
			if (Character.valueOf('A').equals(Character.toUpperCase(teamMode))) {
				teamType = 1;
			} else {
				teamType = 2;
			}	
		} else { 
			ConfigAdapter conf = new ConfigAdapter(context);
			String teamModeStr = conf.getConfigurationValue("C33");
			if (teamModeStr.trim().toLowerCase().equals("a")) {
				teamType = 1;
			} else {
				teamType = 2;
			}
		}
		
		return teamType;
	}
	
	public static Team getTeamToRecordOn(int appointmentTeamId, int autoTeamId, Context context) {

		Team teamToRecord = new Team();
		int teamType = GetTeamType(context);
		// Specification teams record on the automatically chosen team, and activity teams on the
		// appointment's team. The Team created above is always replaced, and becomes null when the
		// id has no row.
		if (teamType == 2) {
			teamToRecord = getTeam(autoTeamId, context);
		} else {
			teamToRecord = getTeam(appointmentTeamId, context);
		}
		return teamToRecord;
	}

	/**
	 * The appointment takes precedence over recorded and is used only when it has exactly one resource.
	 * Returns 0 when no positive team id is found.
	 */
	public static int getRecTeamID( Context context, Recorded recorded, Appointment appointment)
	{
		int recTeamID = 0;
		
		if ( appointment != null)
		{
			if(appointment.getAppointmentResources().size()==1 && appointment.getAppointmentResources().get(0).getRecorded() != null)
			{
				if(appointment.getAppointmentResources().get(0).getRecorded().getTeam_id()>0)
					recTeamID = appointment.getAppointmentResources().get(0).getRecorded().getTeam_id();
			}
		}
		else
		{
			if(recorded != null)
			{			
				if(recorded.getTeam_id()>0)
					recTeamID = recorded.getTeam_id();
			}
		}
		return recTeamID;
	}
	
	public static int getZopTeamID(Context context, Recorded recorded, Appointment appointment)
	{
		int zopID = 0;
		ServiceSchedule ss = null;
		
		if ( appointment != null)
		{
			// Only a single client resource is resolved: a care schedule, a service schedule
			// moment or a ZOP activity. For a ZOP activity, the resource id itself is kept as
			// zopID.
			if(appointment.getAppointmentResources().size()==1 && ResourceTypeAdapter.IsClient(appointment.getAppointmentResources().get(0).getResourceType()))
			{
				zopID = appointment.getAppointmentResources().get(0).getResource_id();
				
				if(appointment.getAppointmentResources().get(0).getResourceType() == ResourceTypeAdapter.RESOURCETYPE_CARESCHEDULE)
				{
					// A care schedule is replaced by its ZOP product id, and a service schedule
					// moment by its schedule's product. When that schedule has no product, zopID
					// keeps the moment's resource id.
					zopID = CarescheduleAdapter.getCareschedule(context, zopID).getZopproductID();
				}
				else if(appointment.getAppointmentResources().get(0).getResourceType() == ResourceTypeAdapter.RESOURCETYPE_SERVICESCHEDULEMOMENT)
				{
					ss = ServiceScheduleAdapter.getServiceScheduleFromMoment(context, zopID);
					if(ss != null && ss.getZopproductID() != null)
						zopID = ss.getZopproductID();
				}
			}
		}
		else
		{
			if( recorded != null && ResourceTypeAdapter.IsClient(recorded.getResourcetype_id()))
			{
				zopID = recorded.getResource_id();
				
				if(recorded.getResourcetype_id() == ResourceTypeAdapter.RESOURCETYPE_CARESCHEDULE)
				{
					zopID = CarescheduleAdapter.getCareschedule(context, zopID).getZopproductID();
				}
				else if(recorded.getResourcetype_id() == ResourceTypeAdapter.RESOURCETYPE_SERVICESCHEDULEMOMENT)
				{
					ss = ServiceScheduleAdapter.getServiceScheduleFromMoment(context, zopID);
					if(ss != null && ss.getZopproductID() != null)
						zopID = ss.getZopproductID();
				}
			}
		}
		
		// A team set on the service schedule wins. Otherwise the product id is mapped to its ZOP
		// through the other adapters, and that ZOP's team id is returned. With neither, the result
		// is 0.
		if(ss != null && ss.getTeamID()>0)		
			return GetTeam(context, ss.getTeamID()).getID();
		if(zopID>0)
			return GetTeam(context, ZopAdapter.getZop(context, ZopProductAdapter.getZopID(context, zopID)).getTeamID()).getID();
			
		return 0;
	}

	/**
	 * Builds the ordered candidate list: the first team, then the other explicit teams without
	 * repeats, then the teams of the "2T" right. All three ids are passed as exclusions, so listed
	 * teams do not appear twice. Example: first 5, second 7, appointment 9 gives 5, 7, 9 in
	 * specification mode, and 5, 9, 7 in activity mode.
	 */
	public static List<Team> getTeamsToRecordOn(Context context, int appointmentTeamId, int employeeId, int firstTeamId, int secondTeamId) {
		List<Team> toReturn = new ArrayList<Team>();
		if (firstTeamId> 0) {
			toReturn.add(GetTeam(context, firstTeamId));
		}
		
		// In specification mode with a positive second team, that team comes before the
		// appointment team. Otherwise the appointment team follows the first team whenever its id
		// differs.
		if (GetTeamType(context) == 2 && secondTeamId > 0) {
			if (secondTeamId != firstTeamId) {
				toReturn.add(GetTeam(context, secondTeamId));
			}
			if (appointmentTeamId != firstTeamId && appointmentTeamId != secondTeamId) {
				toReturn.add(GetTeam(context, appointmentTeamId));
			}
		} else {
			if (appointmentTeamId != firstTeamId) {
				toReturn.add(GetTeam(context, appointmentTeamId));
			}
			if (secondTeamId > 0 && secondTeamId != firstTeamId && secondTeamId != appointmentTeamId) {
				toReturn.add(GetTeam(context, secondTeamId));
			}
		}
		
		toReturn.addAll(GetTeams(context, employeeId, "2T", new int[] { firstTeamId, secondTeamId, appointmentTeamId }));

		return toReturn;
	}
}

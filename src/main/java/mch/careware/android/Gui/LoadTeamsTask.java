package mch.careware.android.Gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.Team;
import mch.careware.android.Global;
import mch.careware.android.Task;
import mch.careware.android.Utils.Date.DateTime;

/**
 * The teams expenses can be entered for on a date. With right "2T.1" these are all teams of right
 * "2T" that are valid on the date; otherwise only the current team of the employee's contract.
 */
public final class LoadTeamsTask extends Task<Collection<Team>> {

	private final Date date;

	public LoadTeamsTask(Date date) {
		this.date = date;
	}

	@Override
	protected Collection<Team> StartTask() {
		Global global = Global.getGlobalApplicationContext();
		int userID = global.getCurrentUser().getID();
		Collection<Team> teams = new ArrayList<Team>();

		if (UserRightAdapter.hasUserRight(global, userID, "2T.1")) {
			DateTime dt = DateTime.ValueOf(date);
			for (Team team : TeamAdapter.GetTeams(userID, "2T")) {
				if (team.IsValidAt(dt)) {
					teams.add(team);
				}
			}
		} else {
			Team team = TeamAdapter.GetTeam(global.getEmployee().getCurrentContract().getCurrentTeamID());
			if (team != null) {
				teams.add(team);
			}
		}

		return teams;
	}
}

package mch.careware.android.Gui;

import java.util.Collection;

import mch.careware.android.Classes.Team;
import mch.careware.android.ITaskListener;
import mch.careware.android.Task;

/**
 * Hands the loaded teams to the wizard on its UI thread. A cancelled or failed load passes null,
 * so the wizard falls back to the contract's current team.
 */
public final class LoadTeamsTaskListener implements ITaskListener<Collection<Team>> {

	private final frmGenerateKMCalculateWizard owner;

	public LoadTeamsTaskListener(frmGenerateKMCalculateWizard owner) {
		this.owner = owner;
	}

	@Override
	public void Completed(Task<Collection<Team>> task, final Collection<Team> result) {
		SetTeams(result);
	}

	@Override
	public void Canceled(Task<Collection<Team>> task) {
		SetTeams(null);
	}

	@Override
	public void Faulted(Task<Collection<Team>> task, Exception e) {
		SetTeams(null);
	}

	private void SetTeams(final Collection<Team> teams) {
		owner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				owner.SetTeams(teams);
			}
		});
	}
}

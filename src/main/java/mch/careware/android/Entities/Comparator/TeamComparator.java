/*
 * Orders teams by mnemonic ignoring case, with the team whose ID equals the constructor's teamID
 * placed first. The default constructor uses 0, and null disables that rule.
 */
package mch.careware.android.Entities.Comparator;

import java.util.Comparator;

import mch.careware.android.Classes.Team;

public class TeamComparator
  implements Comparator<Team>
{
  Integer teamID = 0;

  public TeamComparator()
  {
  }

  public TeamComparator(Integer teamid)
  {
    teamID = teamid;
  }

  public int compare(Team Team1, Team Team2)
  {
    if (Team1 == null) { return -1; }
    if (Team2 == null) { return 1; }

    // The given team always sorts first
    if (teamID != null)
    {
      if (Team1.getID() == teamID)
        return -1;
      else if (Team2.getID() == teamID)
        return 1;
    }

    // Teams with no mnemonic sort before those with one, and two teams without a mnemonic compare
    // equal.
    if (Team1.getMnemonic() == null && Team2.getMnemonic() == null)
    {
      return 0;
    }
    else if (Team1.getMnemonic() != null && Team2.getMnemonic() != null)
    {
      return String.CASE_INSENSITIVE_ORDER.compare(Team1.getMnemonic(), Team2.getMnemonic());
    }
    else if (Team1.getMnemonic() != null)
    {
      return 1;
    }
    else if (Team2.getMnemonic() != null)
    {
      return -1;
    }
    else
    {
      return 0;
    }
  }
}

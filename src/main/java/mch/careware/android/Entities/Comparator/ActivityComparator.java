package mch.careware.android.Entities.Comparator;

import java.util.Comparator;

import mch.careware.android.Classes.Activity;

public class ActivityComparator
  implements Comparator<Activity>
{
  /**
   * Orders by mnemonic, ignoring case. Activities whose mnemonics are equal ignoring case are then
   * ordered by name, also ignoring case.
   */
  public int compare(Activity aParam1, Activity aParam2)
  {
    if (aParam1 == null) { return -1; }
    if (aParam2 == null) { return 1; }
    if (String.CASE_INSENSITIVE_ORDER.compare(aParam1.getMnemonic(), aParam2.getMnemonic()) == 0)
    {
      return String.CASE_INSENSITIVE_ORDER.compare(aParam1.getName(), aParam2.getName());
    }
    else
    {
      return String.CASE_INSENSITIVE_ORDER.compare(aParam1.getMnemonic(), aParam2.getMnemonic());
    }
  }
}

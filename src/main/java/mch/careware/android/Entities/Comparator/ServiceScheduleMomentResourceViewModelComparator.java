/*
 * Orders schedule moment resources so entries whose IsMatchId is true come before those where it
 * is false. Ties are then broken by the resource's start, preferred start, end and preferred end
 * in turn, each compared with its own compareTo, and finally by title ignoring case.
 */
package mch.careware.android.Entities.Comparator;

import java.util.Comparator;

import mch.careware.android.ViewModels.ServiceScheduleMomentResourceViewModel;

public class ServiceScheduleMomentResourceViewModelComparator
  implements Comparator<ServiceScheduleMomentResourceViewModel>
{
  public int compare(ServiceScheduleMomentResourceViewModel entry1, ServiceScheduleMomentResourceViewModel entry2)
  {
    int lReturnValue = 0;

    if (entry1.IsMatchId() && !entry2.IsMatchId())
    {
      return -1;
    }
    if (!entry1.IsMatchId() && entry2.IsMatchId())
    {
      return 1;
    }

    // Each later key is consulted only when every earlier one ties; for example, two matching
    // entries with equal starts fall through to preferred start.
    lReturnValue = entry1.getResource().getStart2().compareTo(entry2.getResource().getStart2());

    if (lReturnValue != 0)
    {
      return lReturnValue;
    }
    else
    {
      lReturnValue = entry1.getResource().getPreferredStart2().compareTo(entry2.getResource().getPreferredStart2());

      if (lReturnValue != 0)
      {
        return lReturnValue;
      }
      else
      {
        lReturnValue = entry1.getResource().getEnd2().compareTo(entry2.getResource().getEnd2());

        if (lReturnValue != 0)
        {
          return lReturnValue;
        }
        else
        {
          lReturnValue = entry1.getResource().getPreferredEnd2().compareTo(entry2.getResource().getPreferredEnd2());

          if (lReturnValue != 0)
          {
            return lReturnValue;
          }
          else
          {
            return entry1.getTitle().compareToIgnoreCase(entry2.getTitle());
          }
        }
      }
    }
  }
}

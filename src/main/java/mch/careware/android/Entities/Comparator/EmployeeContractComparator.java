/*
 * Orders employee contracts by contract number ignoring case, after moving the contract whose ID
 * equals the one given at construction to the front. The no-argument constructor uses 0, and
 * passing null turns the front rule off.
 */
package mch.careware.android.Entities.Comparator;

import java.util.Comparator;

import mch.careware.android.Classes.EmployeeContract;

public class EmployeeContractComparator
  implements Comparator<EmployeeContract>
{
  Integer currentContract = 0;

  public EmployeeContractComparator()
  {
  }

  public EmployeeContractComparator(Integer contract)
  {
    currentContract = contract;
  }

  public int compare(EmployeeContract entry1, EmployeeContract entry2)
  {
    if (entry1 == null) { return -1; }
    if (entry2 == null) { return 1; }

    // The current contract always sorts first
    if (currentContract != null)
    {
      if (entry1.getID() == currentContract)
        return -1;
      else if (entry2.getID() == currentContract)
        return 1;
    }

    return String.CASE_INSENSITIVE_ORDER.compare(entry1.getNumber(), entry2.getNumber());
  }
}

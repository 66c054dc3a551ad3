/*
 * Collects the distinct ids of a list of forms, keeping the order in which each id first appears.
 */
package HelpLine.Forms;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Classes.Forms.Form;
import mch.careware.android.Classes.Forms.RecordedForm;

public class FormsCollectionHelper
{
    public static List<UUID> GetFormIds(List<? extends Form> forms)
    {
        List<UUID> ids = new ArrayList<>();

        for (Form f : forms)
        {
            // The contains check scans the list each time, so duplicates are skipped at quadratic
            // cost. For example, ids A, B, A give [A, B].
            if (!ids.contains(f.getId()))
                ids.add(f.getId());
        }

        return ids;
    }

    public static List<UUID> GetRecordedFormIds(List<? extends RecordedForm> forms)
    {
        List<UUID> ids = new ArrayList<>();

        for (RecordedForm f : forms)
        {
            if (!ids.contains(f.getId()))
                ids.add(f.getId());
        }

        return ids;
    }
}

/*
 * Compares an edited ExternalTaskViewModel against its original copy and records the differences
 * in an ExternalTaskUpdateModel. GetUpdateModel first asks HasChanged, then runs one check per
 * field and copies only changed values, setting each Supplied flag. Start, end and effort all
 * derive from the registered start and end Nullables, with a missing or empty Nullable treated as
 * null. As a result, effort changes whenever a start or end change alters the minute difference.
 */
package mch.careware.android.Utils.ExternalTasks;

import java.util.Date;

import mch.careware.android.Classes.ExternalTasks.ExternalTaskUpdateModel;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ExternalTaskHelper;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.ExternalTaskViewModel;

/**
 * Helper class for ExternalTask update actions like Identifying changes.
 */
public class ExternalTaskUpdateHelper {

    /**
     * Gets the new update model for this externalTaskViewModel vs originalExternalTaskViewModel.
     *
     * @param externalTaskViewModel         ExternalTaskViewModel
     * @param originalExternalTaskViewModel Original ExternalTaskViewModel
     * @return ExternalTaskUpdateModel with the new data.
     */
    public static ExternalTaskUpdateModel GetUpdateModel(ExternalTaskViewModel externalTaskViewModel, ExternalTaskViewModel originalExternalTaskViewModel) {
        // When nothing changed, or either view model is null, the freshly constructed model is
        // returned with nothing set by this method.
        ExternalTaskUpdateModel data = new ExternalTaskUpdateModel();
        // HasChanged looks only at state, start, end and result, so fulfilment and effort are
        // evaluated only after one of those four differs. Fulfilment follows from state and effort
        // from start and end, so neither can differ alone.
        if (!HasChanged(externalTaskViewModel, originalExternalTaskViewModel)) {
            // Both models are equal. So no Update Required
            return data;
        }
        // Status
        if (StateHasChanged(externalTaskViewModel, originalExternalTaskViewModel)) {
            data.setStateSupplied(true);
            data.setNewState(externalTaskViewModel.getState());
        }

        // START
        // Check if there is a change in the start.
        if (StartHasChanged(externalTaskViewModel, originalExternalTaskViewModel)) {
            data.setStartSupplied(true);
            // A cleared start is sent as a supplied null. For example, an original start of 09:00
            // and an empty new start give StartSupplied true with start null.
            if (externalTaskViewModel.getRegisteredStart() == null || !externalTaskViewModel.getRegisteredStart().hasValue())
                data.setStart(null);
            else data.setStart(externalTaskViewModel.getRegisteredStart().getValue());
        }


        // END
        // Check if there is a change in the end.
        if (EndHasChanged(externalTaskViewModel, originalExternalTaskViewModel)) {
            data.setEndSupplied(true);
            if (externalTaskViewModel.getRegisteredEnd() == null || !externalTaskViewModel.getRegisteredEnd().hasValue())
                data.setEnd(null);
            else data.setEnd(externalTaskViewModel.getRegisteredEnd().getValue());
        }

        // RESULT
        // Check if there is a change in the result.
        if (ResultHasChanged(externalTaskViewModel, originalExternalTaskViewModel)) {
            data.setResultSupplied(true);
            data.setResult(externalTaskViewModel.getResult());
        }

        // FULLFILMENT %
        // Check if fulfilment needs to be updated.
        if (FullfilmentHasChanged(externalTaskViewModel, originalExternalTaskViewModel)) {
            // Fulfilment is derived from the state rather than read from the view model. Moving
            // into a closed state sends 100, moving out of one sends null, and both set the
            // Supplied flag.
            Integer fulfilment = (ExternalTaskHelper.IsAppointmentClosed(externalTaskViewModel.getState())) ? Integer.valueOf(100) : null;
            data.setFullfilment(fulfilment);
            data.setFullfilmentSupplied(true);
        }

        // DURATION
        // Check if there is a change in the duration.
        if (MinutesEffortHasChanged(externalTaskViewModel, originalExternalTaskViewModel)) {
            data.setMinutesEffortSupplied(true);
            // Effort is recomputed from the edited start and end. If either is missing it is null,
            // which still counts as a change when the original had both dates.
            data.setMinutesEffort(GetNewMinutesEffort(externalTaskViewModel));
        }

        return data;
    }

    /**
     * Checks if this ExternalTaskViewModel vs originalExternalTaskViewModel has changes that needs to be sent to the server.
     *
     * @param externalTaskViewModel         ExternalTaskViewModel
     * @param originalExternalTaskViewModel Original ExternalTaskViewModel
     * @return True if there are changes; False if nothing has changed.
     */
    public static boolean HasChanged(ExternalTaskViewModel externalTaskViewModel, ExternalTaskViewModel originalExternalTaskViewModel) {
        // A null on either side reports no change, so GetUpdateModel returns without filling any
        // field.
        if (externalTaskViewModel == null || originalExternalTaskViewModel == null) return false;
        return StateHasChanged(externalTaskViewModel, originalExternalTaskViewModel) ||
                StartHasChanged(externalTaskViewModel, originalExternalTaskViewModel) ||
                EndHasChanged(externalTaskViewModel, originalExternalTaskViewModel) ||
                ResultHasChanged(externalTaskViewModel, originalExternalTaskViewModel);
    }

    /**
     * States are compared by their integer value, which requires both getState() results to be
     * non-null.
     */
    private static boolean StateHasChanged(ExternalTaskViewModel externalTaskViewModel, ExternalTaskViewModel originalExternalTaskViewModel) {
        // Check if the states differ
        return (externalTaskViewModel.getState().getValue() != originalExternalTaskViewModel.getState().getValue());
    }

    /**
     * A missing or empty Nullable counts as null. Both null means unchanged and exactly one null
     * means changed; otherwise Date.compareTo decides, so equal instants held in distinct objects
     * count as unchanged.
     */
    private static boolean StartHasChanged(ExternalTaskViewModel externalTaskViewModel, ExternalTaskViewModel originalExternalTaskViewModel) {
        Date originalStart = GetOriginalStartTime(originalExternalTaskViewModel);
        Date start = GetNewStartTime(externalTaskViewModel);
        if (originalStart == null && start == null) return false;
        if (originalStart != null && start == null) return true;
        else if (originalStart == null && start != null) return true;
        else if (start.compareTo(originalStart) != 0) return true;
        else return false;
    }

    private static Date GetOriginalStartTime(ExternalTaskViewModel originalExternalTaskViewModel) {
        return (originalExternalTaskViewModel.getRegisteredStart() != null && originalExternalTaskViewModel.getRegisteredStart().hasValue()) ? originalExternalTaskViewModel.getRegisteredStart().getValue() : null;
    }

    private static Date GetNewStartTime(ExternalTaskViewModel externalTaskViewModel) {
        return (externalTaskViewModel.getRegisteredStart() != null && externalTaskViewModel.getRegisteredStart().hasValue()) ? externalTaskViewModel.getRegisteredStart().getValue() : null;
    }

    /**
     * Applies the same rules as the start check to the registered end.
     */
    private static boolean EndHasChanged(ExternalTaskViewModel externalTaskViewModel, ExternalTaskViewModel originalExternalTaskViewModel) {
        Date originalEnd = GetOriginalEndTime(originalExternalTaskViewModel);
        Date end = GetNewEndTime(externalTaskViewModel);
        if (originalEnd == null && end == null) return false;
        if (originalEnd != null && end == null) return true;
        else if (originalEnd == null && end != null) return true;
        else if (end.compareTo(originalEnd) != 0) return true;
        else return false;
    }

    private static Date GetOriginalEndTime(ExternalTaskViewModel originalExternalTaskViewModel) {
        return (originalExternalTaskViewModel.getRegisteredEnd() != null && originalExternalTaskViewModel.getRegisteredEnd().hasValue()) ? originalExternalTaskViewModel.getRegisteredEnd().getValue() : null;
    }

    private static Date GetNewEndTime(ExternalTaskViewModel externalTaskViewModel) {
        return (externalTaskViewModel.getRegisteredEnd() != null && externalTaskViewModel.getRegisteredEnd().hasValue()) ? externalTaskViewModel.getRegisteredEnd().getValue() : null;
    }

    /**
     * Results that are both null or whitespace-only count as unchanged, for example null versus "
     * ". Otherwise a newly filled result, a cleared one, or differing text reports a change, and
     * the equals comparison is case-sensitive.
     */
    private static boolean ResultHasChanged(ExternalTaskViewModel externalTaskViewModel, ExternalTaskViewModel originalExternalTaskViewModel) {
        if (StringUtils.IsNullOrWhiteSpace(externalTaskViewModel.getResult()) && StringUtils.IsNullOrWhiteSpace(originalExternalTaskViewModel.getResult()))
            return false;
        return ((originalExternalTaskViewModel.getResult() == null && !StringUtils.IsNullOrEmpty(externalTaskViewModel.getResult()))
                || (originalExternalTaskViewModel.getResult() != null && externalTaskViewModel.getResult() == null)
                || (!externalTaskViewModel.getResult().equals(originalExternalTaskViewModel.getResult())));
    }

    /**
     * Only a change in closed status counts. Each state is tested with IsAppointmentClosed, and
     * the result is true when exactly one of them is closed, so moving between two closed states
     * reports no change.
     */
    private static boolean FullfilmentHasChanged(ExternalTaskViewModel externalTaskViewModel, ExternalTaskViewModel originalExternalTaskViewModel) {
        return ((!ExternalTaskHelper.IsAppointmentClosed(originalExternalTaskViewModel.getState()) && ExternalTaskHelper.IsAppointmentClosed(externalTaskViewModel.getState()))
                || (ExternalTaskHelper.IsAppointmentClosed(originalExternalTaskViewModel.getState()) && !ExternalTaskHelper.IsAppointmentClosed(externalTaskViewModel.getState())));
    }

    /**
     * Compares the effort in minutes derived from each model's start and end, using the same null
     * rules as the date checks.
     */
    private static boolean MinutesEffortHasChanged(ExternalTaskViewModel externalTaskViewModel, ExternalTaskViewModel originalExternalTaskViewModel) {
        Integer originalEndTime = GetOriginalMinutesEffort(originalExternalTaskViewModel);
        Integer endTime = GetNewMinutesEffort(externalTaskViewModel);
        if (endTime == null && originalEndTime == null) return false;
        if (endTime == null && originalEndTime != null) return true;
        else if (endTime != null && originalEndTime == null) return true;
        else if (endTime.compareTo(originalEndTime) != 0) return true;
        else return false;
    }

    /**
     * Returns the minute difference between end and start via DateTime.getMinuteDifferenceAsInt,
     * or null unless both registered dates have a value.
     */
    private static Integer GetOriginalMinutesEffort(ExternalTaskViewModel originalExternalTaskViewModel) {
        Date start = (originalExternalTaskViewModel.getRegisteredStart() != null && originalExternalTaskViewModel.getRegisteredStart().hasValue()) ? originalExternalTaskViewModel.getRegisteredStart().getValue() : null;
        Date end = (originalExternalTaskViewModel.getRegisteredEnd() != null && originalExternalTaskViewModel.getRegisteredEnd().hasValue()) ? originalExternalTaskViewModel.getRegisteredEnd().getValue() : null;
        if (start != null && end != null) {
            return DateTime.getMinuteDifferenceAsInt(end, start);
        } else return null;
    }

    /**
     * Mirrors GetOriginalMinutesEffort for the edited model. GetUpdateModel also uses it for the
     * effort value it sends.
     */
    private static Integer GetNewMinutesEffort(ExternalTaskViewModel externalTaskViewModel) {
        Date start = (externalTaskViewModel.getRegisteredStart() != null && externalTaskViewModel.getRegisteredStart().hasValue()) ? externalTaskViewModel.getRegisteredStart().getValue() : null;
        Date end = (externalTaskViewModel.getRegisteredEnd() != null && externalTaskViewModel.getRegisteredEnd().hasValue()) ? externalTaskViewModel.getRegisteredEnd().getValue() : null;
        if (start != null && end != null) {
            return DateTime.getMinuteDifferenceAsInt(end, start);
        } else return null;
    }
}

/*
 * Maps an ExternalTaskState to the list of state choices offered for it, each wrapped in an
 * ExternalTaskStateViewModel that carries a localized label. GetStates sorts the seven listed
 * states into three groups and picks one option builder per group. Every builder calls
 * GetViewModel, which applies the same grouping to choose the label's string resource.
 */
package mch.careware.android.Utils.ExternalTasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;
import mch.careware.android.R;
import mch.careware.android.ViewModels.ExternalTaskStateViewModel;

/**
 * Class for the helper methods for ExternalTask States.
 */
public class ExternalTaskStateHelper {

    /**
     * Gets the available states for this current state.
     *
     * @param context Context
     * @param state   State
     * @return List of ExternalTaskStateViewModels
     */
    public static List<ExternalTaskStateViewModel> GetStates(Context context, ExternalTaskState state) {
        // The cases fall into three groups. Any enum value not listed returns null rather than an
        // empty list, so callers must check for null.
        switch (state) {
            case Created:
            case Arrived:
                return GetReadyOptions(context, state);
            case Assigned:
            case InProgress:
            case Completed:
                return GetReservedOptions(context, state);
            case Done:
            case Failed:
                return GetCompletedOptions(context, state);
            default:
                return null;
        }
    }

    /**
     * Ready states offer only the current state itself, so no transition is listed.
     */
    private static List<ExternalTaskStateViewModel> GetReadyOptions(Context context, ExternalTaskState state) {
        List<ExternalTaskStateViewModel> availableStates = new ArrayList<>();
        availableStates.add(GetViewModel(context, state));
        return availableStates;
    }

    /**
     * Reserved states offer two choices: the current state, then Done. For example, a task in
     * Assigned yields the reserved label followed by the completed label.
     */
    private static List<ExternalTaskStateViewModel> GetReservedOptions(Context context, ExternalTaskState state) {
        List<ExternalTaskStateViewModel> availableStates = new ArrayList<>();
        availableStates.add(GetViewModel(context, state));
        availableStates.add(GetViewModel(context, ExternalTaskState.Done));
        return availableStates;
    }

    private static List<ExternalTaskStateViewModel> GetCompletedOptions(Context context, ExternalTaskState state) {
        List<ExternalTaskStateViewModel> availableStates = new ArrayList<>();
        availableStates.add(GetViewModel(context, state));
        return availableStates;
    }

    private static ExternalTaskStateViewModel GetViewModel(Context context, ExternalTaskState state) {

        // Several enum values share one label; for example, both Done and Failed show the
        // completed text. An unlisted value gets the literal "?" instead of a resource string.
        switch (state) {
            case Created:
            case Arrived:
                return new ExternalTaskStateViewModel(state, context.getString(R.string.externaltask_state_ready));
            case Assigned:
            case InProgress:
            case Completed:
                return new ExternalTaskStateViewModel(state, context.getString(R.string.externaltask_state_reserved));
            case Done:
            case Failed:
                return new ExternalTaskStateViewModel(state, context.getString(R.string.externaltask_state_completed));
            default:
                return new ExternalTaskStateViewModel(state, "?");
        }

    }
}

package mch.careware.android.Utils;

import java.util.Date;

import mch.careware.android.Classes.ExternalTasks.ExternalTaskAction;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;

/**
 * Maps a task's state and dates to the next action to offer. Each Should* check is a precondition
 * for the next one.
 */
public class ExternalTaskHelper
{
    /**
     * Get appointment action based on state and given dates.
     * @param state
     * @param appointmentDate
     * @param endDate
     */
    public static ExternalTaskAction GetAction(ExternalTaskState state,
                                               Nullable<Date> appointmentDate,
                                               Nullable<Date> endDate)
    {
        // Reserve is checked before Start. A Created task with a date is reserved, and a Created
        // task without a date is started.
        if (ShouldReserveAppointment(state, appointmentDate))
        {
            return ExternalTaskAction.Reserve;
        }

        if (ShouldStartAppointment(state, appointmentDate))
        {
            return ExternalTaskAction.Start;
        }

        // Stop and Close differ only in whether endDate has a value, so at most one of them
        // matches.
        if (ShouldStopAppointment(state, appointmentDate, endDate))
        {
            return ExternalTaskAction.Stop;
        }

        if (ShouldCloseAppointment(state, appointmentDate, endDate))
        {
            return ExternalTaskAction.Close;
        }

        // Open covers everything else. For example, InProgress or Completed without an appointment
        // date, or any Done task.
        return ExternalTaskAction.Open;
    }

    /**
     * Returns true when appointment should be started, based on the given state and date.
     *
     * @param state
     * @param appointmentDate
     */
    public static boolean ShouldStartAppointment(ExternalTaskState state, Nullable<Date> appointmentDate )
    {
        // Only Created, Assigned or Arrived tasks without an appointment date qualify. InProgress
        // and Completed never start.
        return
                (state == ExternalTaskState.Created ||
                        state == ExternalTaskState.Assigned ||
                        state == ExternalTaskState.Arrived) &&
                        !HasValue(appointmentDate);
    }

    /**
     * Returns true when appointment should be reserved with the given start moment.
     *
     * @param state
     * @param startMoment
     */
    public static boolean ShouldReserveAppointment(ExternalTaskState state, Nullable<Date> startMoment )
    {
        // Requires state Created and a start moment.
        return IsStateReady(state) &&
                HasValue(startMoment);
    }

    /**
     * Returns true when appointment should be stopped based on given state and start/end dates.
     *
     * @param state
     * @param startDate
     * @param endDate
     */
    public static boolean ShouldStopAppointment(ExternalTaskState state, Nullable<Date> startDate, Nullable<Date> endDate)
    {
        // Requires state Assigned, Arrived, InProgress or Completed, with a start date and no end
        // date yet.
        return IsStateReserved(state) &&
                HasValue(startDate) &&
                !HasValue(endDate);
    }

    /**
     * Returns true when appointment should be closed based on given state and start/end dates.
     *
     * @param state
     * @param startDate
     * @param endDate
     */
    public static boolean ShouldCloseAppointment(ExternalTaskState state, Nullable<Date> startDate, Nullable<Date> endDate)
    {
        return IsStateReserved(state) &&
                HasValue(startDate) &&
                HasValue(endDate);
    }

    /**
     * Returns true when state is regarding a closed appointment.
     *
     * @param state
     * @return true when state is 'closed'.
     */
    public static boolean IsAppointmentClosed(ExternalTaskState state)
    {
        return IsStateCompleted(state);
    }

    public static boolean IsStateReady(ExternalTaskState state)
    {
        return state == ExternalTaskState.Created;
    }

    /**
     * Completed counts as reserved, but Done does not.
     */
    public static boolean IsStateReserved(ExternalTaskState state)
    {
        return state == ExternalTaskState.Assigned || state == ExternalTaskState.Arrived || state == ExternalTaskState.InProgress || state == ExternalTaskState.Completed;
    }

    public static boolean IsStateCompleted(ExternalTaskState state)
    {
        return state == ExternalTaskState.Done;
    }

    /**
     * A null reference and an empty Nullable both count as having no value.
     */
    private static boolean HasValue(Nullable<Date> value)
    {
        return value != null && value.hasValue();
    }
}

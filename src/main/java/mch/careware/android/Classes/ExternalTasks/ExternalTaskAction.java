package mch.careware.android.Classes.ExternalTasks;

/**
 * The next action the user can take on an external task.
 */
public enum ExternalTaskAction
{
    Open,
    Start,
    Stop,
    Close,
    Reserve
}

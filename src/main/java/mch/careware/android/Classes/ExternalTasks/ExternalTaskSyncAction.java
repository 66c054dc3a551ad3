/*
 * Lists the synchronisation actions for a task, each paired with a fixed integer code. getValue
 * encodes an action and fromInteger decodes a code back.
 */
package mch.careware.android.Classes.ExternalTasks;

public enum ExternalTaskSyncAction
{

    Unknown(0),
    Reserve(1),
    Update(2),
    Complete(3),
    Release(4),
    AddComment(5),
    RemoveAttachment(6);

    private final int value;

    private ExternalTaskSyncAction(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static ExternalTaskSyncAction fromInteger(int value)
    {
        switch(value)
        {
            case 0:
                return Unknown;
            case 1:
                return Reserve;
            case 2:
                return Update;
            case 3:
                return Complete;
            case 4:
                return Release;
            case 5:
                return AddComment;
            case 6:
                return RemoveAttachment;
            // Codes outside 0 to 6 fall back to Unknown, the action that code 0 also maps to, so
            // decoding never throws.
            default:
                return Unknown;
        }
    }
}

/*
 * Maps each task lifecycle state to a fixed integer code and back, so a state can be stored or
 * sent as a number. getValue gives the code and fromInteger decodes it.
 */
package mch.careware.android.Classes.ExternalTasks;

public enum ExternalTaskState
{

        Created(0),
        Assigned(1),
        Arrived(2),
        InProgress(3),
        Completed(4),
        Done(5),
        Failed(6);

    private final int value;

    private ExternalTaskState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static ExternalTaskState fromInteger(int value)
        {
            switch(value)
            {
                case 0:
                    return Created;
                case 1:
                    return Assigned;
                case 2:
                    return Arrived;
                case 3:
                    return InProgress;
                case 4:
                    return Completed;
                case 5:
                    return Done;
                case 6:
                    return Failed;
                // Any code outside 0 to 6, such as 7 or -1, decodes to Done rather than throwing,
                // so a round trip is exact only for codes 0 to 6.
                default:
                    return Done;
            }
        }
}

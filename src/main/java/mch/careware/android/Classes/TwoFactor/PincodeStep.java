/*
 * Orders the steps of a PIN code flow as integer codes 0 to 4, with None at 100. fromInteger turns
 * a stored code back into a step.
 */
package mch.careware.android.Classes.TwoFactor;

public enum PincodeStep
{
    InitialSetup(0),
    Confirm(1),
    SignIn(2),
    Reactivated(3),
    FinishedSetup(4),
    None(100);

    private final int value;

    private PincodeStep(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static PincodeStep fromInteger(int value)
    {
        switch(value)
        {
            case 0:
                return InitialSetup;
            case 1:
                return Confirm;
            case 2:
                return SignIn;
            case 3:
                return Reactivated;
            case 4:
                return FinishedSetup;
            case 100:
                return None;
            // Codes other than 0 to 4 and 100, such as 5 or 99, decode to InitialSetup.
            default:
                return InitialSetup;
        }
    }
}

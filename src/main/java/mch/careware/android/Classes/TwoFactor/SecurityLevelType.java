/*
 * Distinguishes single-factor from two-factor authentication by the integer codes 0 and 1, encoded
 * by getValue and decoded by fromInteger.
 */
package mch.careware.android.Classes.TwoFactor;

public enum SecurityLevelType
{
    SingleFactorAuthentication(0),
    TwoFactorAuthentication(1);

    private final int value;

    private SecurityLevelType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static SecurityLevelType fromInteger(int value)
    {
        switch(value)
        {
            case 0:
                return SingleFactorAuthentication;
            case 1:
                return TwoFactorAuthentication;

            // Any unrecognised code, such as 2, decodes to single-factor authentication.
            default:
                return SingleFactorAuthentication;
        }
    }
}

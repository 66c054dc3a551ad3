/*
 * Tracks a two-factor authorization state as integer codes 0 to 2, encoded by getValue and decoded
 * by fromInteger.
 */
package mch.careware.android.Classes.TwoFactor;

public enum TwoFactorStatus
{
    UnAuthorized(0),
    Authorized(1),
    Revoked(2);

    private final int value;

    private TwoFactorStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static TwoFactorStatus fromInteger(int value)
    {
        switch(value)
        {
            case 0:
                return UnAuthorized;
            case 1:
                return Authorized;
            case 2:
                return Revoked;

            // Any other code, such as 3, decodes to UnAuthorized, the same as code 0.
            default:
                return UnAuthorized;
        }
    }
}

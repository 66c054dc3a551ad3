/*
 * Lists authorization outcomes with integer codes. Codes 0 to 9 run consecutively and
 * NotAuthorized uses 100; unlike the other enums here, there is no fromInteger decoder.
 */
package mch.careware.android.Classes.TwoFactor;

public enum AuthorizationStatus
{
    Unknown(0),
    TokenError(1),
    TokenReceived(2),
    Authorized(3),
    TwoFactorRequired(4),
    TwoFactorRevoked(5),
    TwoFactorActivationError(6),
    TwoFactorActivationSuccess(7),
    RefreshTokenExpired(8),
    ServerError(9),
    NotAuthorized(100);

    private final int value;

    private AuthorizationStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}

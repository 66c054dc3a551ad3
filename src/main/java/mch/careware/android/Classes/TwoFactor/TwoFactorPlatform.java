/*
 * Names client platforms with integer codes 0 to 3, encoded by getValue and decoded by
 * fromInteger.
 */
package mch.careware.android.Classes.TwoFactor;

public enum TwoFactorPlatform
{
    Unknown(0),
    Android(1),
    iOS(2),
    Windows(3);

    private final int value;

    private TwoFactorPlatform(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static TwoFactorPlatform fromInteger(int value)
    {
        switch(value)
        {
            case 0:
                return Unknown;
            case 1:
                return Android;
            case 2:
                return iOS;
            case 3:
                return Windows;
            // Codes outside 0 to 3, such as 4, decode to Unknown, the same as code 0.
            default:
                return Unknown;
        }
    }
}

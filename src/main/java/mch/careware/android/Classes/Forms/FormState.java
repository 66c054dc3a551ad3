/*
 * Encodes the three form states as integer codes 0 to 2, with getValue to encode and fromInteger
 * to decode.
 */
package mch.careware.android.Classes.Forms;

public enum FormState
{

    Draft(0),
    Final(1),
    Archived(2);

    private final int value;

    private FormState(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static FormState fromInteger(int value)
    {
        switch(value)
        {
            case 0:
                return Draft;
            case 1:
                return Final;
            case 2:
                return Archived;

            // Any other code decodes to Draft, the same state as code 0.
            default:
                return Draft;
        }
    }
}

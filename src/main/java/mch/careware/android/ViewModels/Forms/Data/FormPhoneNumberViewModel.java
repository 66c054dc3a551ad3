/*
 * Holds one phone number with its type, sequence and default flag, ordered the same way as the
 * email entries.
 */
package mch.careware.android.ViewModels.Forms.Data;

public class FormPhoneNumberViewModel implements Comparable<FormPhoneNumberViewModel> {
    public FormPhoneNumberTypeViewModel PhoneNumberType;
    public int Sequence;
    public boolean IsDefault;
    public String Number;

    @Override
    public int compareTo(FormPhoneNumberViewModel other) {
        // A default number sorts before a non-default one. Otherwise the lower Sequence wins, so
        // non-default 2 comes before non-default 5.
        if (this.IsDefault && !other.IsDefault) return -1;
        if (!this.IsDefault && other.IsDefault) return 1;
        return Integer.valueOf(this.Sequence).compareTo(other.Sequence);
    }
}

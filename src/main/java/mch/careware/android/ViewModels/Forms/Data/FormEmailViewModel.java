/*
 * Holds one email address with its type, sequence number and default flag, and sorts so that a
 * default address comes first.
 */
package mch.careware.android.ViewModels.Forms.Data;

public class FormEmailViewModel implements Comparable<FormEmailViewModel> {
    public FormEmailTypeViewModel EmailType;
    public int Sequence;
    public boolean IsDefault;
    public String Address;

    @Override
    public int compareTo(FormEmailViewModel other) {
        // Default addresses sort first. When the default flags are the same, the lower Sequence
        // comes first, for example 1 before 3.
        if (this.IsDefault && !other.IsDefault) return -1;
        if (!this.IsDefault && other.IsDefault) return 1;
        return Integer.valueOf(this.Sequence).compareTo(other.Sequence);
    }
}

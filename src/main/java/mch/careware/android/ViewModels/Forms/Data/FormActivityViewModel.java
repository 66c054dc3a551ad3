/*
 * Holds an activity's id, code and name, and orders and matches activities by code without regard
 * to case.
 */
package mch.careware.android.ViewModels.Forms.Data;

import android.support.annotation.Nullable;

public class FormActivityViewModel implements Comparable<FormActivityViewModel> {
    public int Id;
    public String Code;
    public String Name;

    @Override
    public int compareTo(FormActivityViewModel other) {
        // Null codes sort first, and "abc" and "ABC" compare as 0.
        if (this.Code == null && other.Code == null) return 0;
        if (this.Code == null) return -1;
        if (other.Code == null) return 1;
        return this.Code.compareToIgnoreCase(other.Code);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Two activities are equal unless both have codes and those codes differ ignoring case, so
        // a null code on either side matches any activity. Objects of other types fall back to
        // identity.
        if (obj instanceof FormActivityViewModel) {
            String otherCode = ((FormActivityViewModel) obj).Code;
            if (otherCode != null && this.Code != null && !this.Code.equalsIgnoreCase(otherCode)) {
                return false;
            }
            return true;
        }
        return super.equals(obj);
    }
}

/*
 * Wraps a value with a separate presence flag: the no-argument constructor starts empty, and any
 * setValue call, even with null, marks a value as present.
 */
package mch.careware.android.Utils;

public class Nullable<T> {
    private boolean hasValueIndicator = true;
    private T value;

    public Nullable() {
        reset();
    }

    public Nullable(T theValue) {
        setValue(theValue);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        hasValueIndicator = true;
    }

    /**
     * Clears only the flag; getValue still returns the last stored value.
     */
    public void reset(){
        hasValueIndicator = false;
    }

    public boolean hasValue(){
        return hasValueIndicator;
    }
}

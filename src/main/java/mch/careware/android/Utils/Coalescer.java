/*
 * Returns the first non-null argument, or null when every argument is null or the varargs array
 * itself is null. The two- and three-argument overloads give the same result without building an
 * array.
 */
package mch.careware.android.Utils;

public class Coalescer {

    public static <T> T Coalesce(T ... listOfValues) {
        if(listOfValues != null) {
            for(T val : listOfValues) {
                if(val != null)
                    return val;
            }
        }
        return null;
    }

    public static <T> T Coalesce(T first, T second) {
        return first == null ? second : first;
    }

    public static <T> T Coalesce(T first, T second, T third) {
        if(first == null) {
            if(second != null)
                first = second;
            else
                first = third;
        }
        return first;
    }
}

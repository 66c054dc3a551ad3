/*
 * Set-like helpers over UUID lists that keep the order and duplicates of the first list: Except
 * keeps elements absent from the second list, Intersect keeps those present.
 */
package HelpLine.Application.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CollectionUtils {
    public static List<UUID> Except(List<UUID> set, List<UUID> setToExcept) {
        List<UUID> except = new ArrayList<>();
        // Each element costs one linear contains scan of the other list, so the work is n times m
        // comparisons; a null list throws NullPointerException.
        for (UUID u : set)
        {
            if (!setToExcept.contains(u)){
                except.add(u);
            }
        }
        return except;
    }

    public static List<UUID> Intersect(List<UUID> set, List<UUID> setToExcept) {
        List<UUID> intersect = new ArrayList<>();
        for (UUID u : set)
        {
            if (setToExcept.contains(u)){
                intersect.add(u);
            }
        }
        return intersect;
    }
}

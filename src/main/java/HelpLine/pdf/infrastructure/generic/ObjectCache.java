/*
 * Static list that hands out indexes as handles: push appends and returns the new index, starting
 * at 0. get returns null for any out-of-range index.
 */
package HelpLine.pdf.infrastructure.generic;

import java.util.ArrayList;

public class ObjectCache {

    private static ArrayList<Object> objectList = new ArrayList<>();

    public static int push(Object object) {
        objectList.add(object);
        return objectList.size() - 1;
    }

    public static <T extends Object> T get(int objectGuid) {
        if (objectGuid < 0 || objectGuid >= objectList.size()) return null;
        return (T) objectList.get(objectGuid);
    }
}

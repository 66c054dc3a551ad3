package mch.careware.android.Utils;

import java.util.Collection;
import java.util.Iterator;

public final class CollectionUtils {

    /**
     * Prevent creating an object via private standard constructor.
     */
    private CollectionUtils() {

    }

    /**
     * @param collection
     * @param <T>
     * @return true if the Collection is null or empty.
     */
    public static <T> boolean IsNullOrEmpty(Collection<T> collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * Returns the first item of the Iterable.
     * @throws NullPointerException if `null` was passed instead of an Iterable.
     * @throws IndexOutOfBoundsException if the Iterable does not have any items.
     * @param iterable
     * @param <T>
     * @return
     */
    public static <T> T First(Iterable<T> iterable) {
        // Throws NullPointerException for a null iterable and IndexOutOfBoundsException when it is
        // empty.
        if(iterable == null)
            throw new NullPointerException();
        Iterator<T> iterator = iterable.iterator();
        if(iterator.hasNext())
            return iterator.next();
        else
            throw new IndexOutOfBoundsException("The Iterable does not have any items.");
    }

    /**
     * Returns the first item of an iterable. If there are no items or there is no iterable it returns null.
     *
     * @param iterable
     * @param <T>
     * @return
     */
    public static <T> T FirstOrDefault(Iterable<T> iterable) {
        // Calls iterator() twice, once for the check and once in First. The Iterable must
        // therefore support repeated iteration.
        if(iterable == null || ! iterable.iterator().hasNext())
            return null;
        else
            return First(iterable);
    }

    /**
     * Returns the last item of the Iterable. This is a method that may be slow or error prone, depending on the implementation.
     * @throws NullPointerException If `null` was passed instead of an Iterable,
     * @throws IndexOutOfBoundsException if there are no items in the Iterable.
     * @param iterable
     * @param <T>
     * @return
     */
    public static <T> T Last(Iterable<T> iterable) {
        if(iterable == null)
            throw new NullPointerException();
        Iterator<T> iterator = iterable.iterator();
        if(! iterator.hasNext())
            throw new IndexOutOfBoundsException("The Iterable does not have any items.");
        // Emptiness is already ruled out, so null is returned only if the last element itself is
        // null.
        T result = null;
        while(iterator.hasNext()) {
            result = iterator.next();
        }
        return result;
    }

    /**
     * Returns the last item of the iterable. Returns null if no items exist or the Iterable is null.
     * @param iterable
     * @param <T>
     * @return
     */
    public static <T> T LastOrDefault(Iterable<T> iterable) {
        // Like FirstOrDefault, this iterates more than once, which here means a full pass in Last.
        if(iterable == null || ! iterable.iterator().hasNext())
            return null;
        else
            return Last(iterable);
    }

    /**
     * Removes the last item of a collection.
     * @param collection
     * @param <T>
     * @return
     */
    public static <T> T RemoveLast(Collection<T> collection) {
        // "Last" means last in toArray() order, which is arbitrary for unordered collections. For
        // example [a,b,c] returns c and leaves [a,b].
        T lastElement = null;
        if(! IsNullOrEmpty(collection)) {
            Object[] array = collection.toArray();
            lastElement = (T) array[array.length - 1];
            // The collection is rebuilt by clearing it and re-adding all elements but the last. It
            // must therefore support clear and add, and this costs O(n).
            collection.clear();
            for(int i = 0; i < array.length - 1; i++) {
                collection.add((T) array[i]);
            }
        }

        // Returns null for a null or empty collection.
        return lastElement;
    }
}

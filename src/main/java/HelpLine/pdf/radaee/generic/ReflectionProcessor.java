/*
 * Reads and writes fields and calls methods by name through reflection, including private ones.
 * Each lookup starts at the object's superclass, not its runtime class. Field lookups then climb
 * the ancestor chain until a class with a matching field is found. The public methods work out the
 * class to search, and the private overloads scan one class's declared fields. All failures are
 * turned into a null result or a swallowed exception, never a thrown one.
 */
package HelpLine.pdf.radaee.generic;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionProcessor {
    /**
     *
     * @param object object to find fields
     * @param propertyName binded property name
     * @param <T> T type, field type
     * @return found field
     */
    public static <T> T getPrivateField(Object object, String propertyName) {
        // The search begins at the superclass, so fields declared by the runtime class itself are
        // never reached.
        Class<?> superClass = object.getClass().getSuperclass();
        T field = getPrivateField(superClass, object, propertyName);

        if (field != null)
            return field;

        // A matching field whose value is null counts as not found, so the climb goes on and may
        // return a same-named field from a further ancestor.
        while (superClass.getSuperclass() != null && field == null) {
            superClass = superClass.getSuperclass();
            field = getPrivateField(superClass, object, propertyName);
        }

        return field;
    }

    /**
     *
     * @param superclass object class
     * @param object object to execute
     * @param propertyName determines, a field, searched to get
     * @param <T> type of field
     * @return found field, when exception is thrown, returns null
     */
    private static <T> T getPrivateField(Class<?> superclass, Object object, String propertyName) {
        // Returns the value of the first declared field with the exact name. The cast to T is
        // unchecked, so a wrong type surfaces as ClassCastException where the caller assigns the
        // result.
        for (Field field : superclass.getDeclaredFields()) {
            if (!field.getName().equals(propertyName))
                continue;

            try {
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        return null;
    }

    /**
     *
     * @param object determines, executable object
     * @param methodName determines, called, method name
     * @param parameters determines, given method params */
    public static <T> T executePrivateMethod(
            Object object,
            String methodName,
            Object... parameters) {

        // Only methods declared directly by the superclass are searched, and no ancestor is tried.
        // Overloads with the same name are told apart only by whether invoke succeeds.
        Method[] methods = object.getClass().getSuperclass().getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(methodName))
                continue;

            // on failure, the next method with the same name is tried
            try {
                method.setAccessible(true);
                // For a void method, invoke yields null, so the caller gets the same result as
                // when nothing matched.
                return (T) method.invoke(object, parameters);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static <T> T setPrivateField(Object object, String propertyName, T value) {
        Class<?> superClass = object.getClass().getSuperclass();
        // Returns the passed value whether or not any field was set, so a caller can't tell
        // whether the write happened.
        boolean success = setPrivateField(superClass, object, propertyName, value);

        while (!success && superClass.getSuperclass() != null) {
            superClass = superClass.getSuperclass();
            success = setPrivateField(superClass, object, propertyName, value);
        }

        return value;
    }

    private static boolean setPrivateField(Class<?> superclass, Object object, String propertyName, Object value) {
        for (Field field : superclass.getDeclaredFields()) {
            if (!field.getName().equals(propertyName))
                continue;

            try {
                field.setAccessible(true);
                field.set(object, value);
                return true;
            } catch (IllegalAccessException e) { }
        }

        return false;
    }

    /**
     * The object only supplies the class where the search starts.
     */
    public static <T> T setPrivateStaticField(Object object, String propertyName, T value) {
        Class<?> superClass = object.getClass().getSuperclass();
        boolean success = setPrivateStaticField(superClass, propertyName, value);

        while (!success && superClass.getSuperclass() != null) {
            superClass = superClass.getSuperclass();
            success = setPrivateStaticField(superClass, propertyName, value);
        }

        return value;
    }

    private static boolean setPrivateStaticField(Class<?> superclass, String propertyName, Object value) {
        for (Field field : superclass.getDeclaredFields()) {
            if (!field.getName().equals(propertyName))
                continue;

            try {
                field.setAccessible(true);
                // A null receiver is used because the field is written as a static field.
                field.set(null, value);
                return true;
            } catch (IllegalAccessException e) { }
        }

        return false;
    }
}

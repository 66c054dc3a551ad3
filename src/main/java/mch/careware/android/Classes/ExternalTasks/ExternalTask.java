/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package mch.careware.android.Classes.ExternalTasks;

public class ExternalTask {

}

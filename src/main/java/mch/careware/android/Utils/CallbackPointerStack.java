package mch.careware.android.Utils;

import java.util.ArrayList;

/**
 * One static list for the whole process. Indices are never reused and the list never shrinks.
 */
public class CallbackPointerStack
{
    private static ArrayList<CallbackDelegate> callbackPointers = new ArrayList<CallbackDelegate>();

    /**
     * Callbackfuncktion auf den stack legen
     * @param pointerToCallback
     * @return Zeiger auf den Callbackaufruf
     */
    public static CallbackPointer CreatePointer(CallbackDelegate pointerToCallback)
    { 
    	callbackPointers.add(pointerToCallback);

        return new CallbackPointer(callbackPointers.size() - 1);
    }
    
    /**
     * Callbackfunktion vom stack freigeben
     * @param pointerToRemove
     */
    public static void FreePointer(CallbackPointer pointerToRemove)
    {
    	// Nulls the slot instead of removing it, so other pointers keep valid indices. getPointer
    	// then returns null for this index.
    	callbackPointers.set(pointerToRemove.getAddress(), null);
    }

    /**
     * CallbackDelegate bekommen
     * @param pointer
     * @return Delegate pointer
     */
    public static CallbackDelegate getPointer(int pointer)
    {
        return callbackPointers.get(pointer);
    }
}

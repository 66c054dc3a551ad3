/*
 * A Message subclass whose only constructor hands the Android context to Message.
 */
package mch.careware.android.Classes;

import android.content.Context;

public class EmployeeContractMessage extends Message{

	public EmployeeContractMessage(Context context){
		super(context);
	}
	
}

package mch.careware.android.Gui;

import android.app.Activity;

import java.io.Serializable;

/**
 * Any non-transient field that is not Serializable makes serialization of the manager fail.
 */
public interface IFlowManager extends Serializable 
{
	// THIS CLASS IS USED TO CONTROL THE FLOW/SCREENS THAT ARE USED BY A MODULE.
	// MAKE SURE EVERYTHING YOU DEFINE IS SERIALIZABLE!

	public void RegisterActivity(Activity activity);
	
	// USE THIS TO GO BACK
	public void GoBack(Activity source);
	
	// USE THIS TO GO TO THE NEXT STEP
	public void GoNext(Activity source, int stepNumber, Object data);
	
	// CALL START AFTER CREATING THE MANAGER
	public void Start();
}

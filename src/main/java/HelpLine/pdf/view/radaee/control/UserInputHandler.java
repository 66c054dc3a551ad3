/*
 * Declares a handler that receives an Intent with request and result codes.
 */
package HelpLine.pdf.view.radaee.control;

import android.content.Intent;

public interface UserInputHandler 
{
	void processUserInput(Intent data, int requestCode, int resultCode);
}

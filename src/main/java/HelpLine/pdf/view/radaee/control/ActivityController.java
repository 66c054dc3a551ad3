/*
 * Lets an activity register user input handlers and list those registered.
 */
package HelpLine.pdf.view.radaee.control;

import java.util.ArrayList;

public interface ActivityController {
    void addUserInputHandler(UserInputHandler handler);
    ArrayList<UserInputHandler>getUserInputHandlers();
}

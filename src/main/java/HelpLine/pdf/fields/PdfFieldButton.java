/*
 * String-valued button field that always passes validation and declares setting and executing an
 * Action command.
 */
package HelpLine.pdf.fields;

import HelpLine.pdf.generic.Action;

public abstract class PdfFieldButton extends PdfField<String> {

    @Override
    public boolean Validate() {
        return true;
	}

    public abstract void setCommand(Action command);
    public abstract void executeCommand();
}

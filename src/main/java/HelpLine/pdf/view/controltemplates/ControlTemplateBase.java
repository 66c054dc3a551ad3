/*
 * Holds a host view or activity, a data object and a command, where setData stores the data and
 * then calls the applyData hook so subclasses can render it.
 */
package HelpLine.pdf.view.controltemplates;

import HelpLine.pdf.infrastructure.ActivityBase;
import HelpLine.pdf.view.commands.CommandBase;

import android.view.View;

public class ControlTemplateBase {
    private Object context;
    private Object data;
    private CommandBase command;

    public ControlTemplateBase(View context) {
        super();
        this.context = context;
    }

    public ControlTemplateBase(ActivityBase context) {
        super();
        this.context = context;
    }

    /**
     * Casts the stored context to whatever type the caller expects, so a mismatched type fails
     * with ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T getElement()
    {
        return ( T ) context;

    }

    public void setData(Object data)
    {
        this.data = data;
        applyData();
    }

    public Object getData()
    {
        return data;
    }

    public void applyCommand(CommandBase command)
    {
        this.command = command;
    }

    public void applyData()
    {

    }

}

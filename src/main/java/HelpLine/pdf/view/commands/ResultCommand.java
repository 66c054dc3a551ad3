/*
 * Command that also exposes a value produced by its action through getResult.
 */
package HelpLine.pdf.view.commands;

import HelpLine.pdf.infrastructure.ActivityBase;

public abstract class ResultCommand extends CommandBase {

    public ResultCommand(ActivityBase context)
    {
        super(context);
    }
    public abstract Object getResult();
}

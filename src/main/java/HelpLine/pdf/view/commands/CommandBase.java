/*
 * Click listener base that holds the activity it acts on. Its onClick does nothing, so subclasses
 * override it to do the work.
 */
package HelpLine.pdf.view.commands;

import HelpLine.pdf.infrastructure.ActivityBase;

import android.view.View;

public class CommandBase implements View.OnClickListener {
    private ActivityBase context;

    public ActivityBase getContext() { return context; }
    public void setContext(ActivityBase context) { this.context = context; }

    public CommandBase(ActivityBase context) {
        setContext(context);
    }

    @Override
    public void onClick(View view) { }
}

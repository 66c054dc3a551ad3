/*
 * Wraps either an attachment or a form so both can share one titled, sortable list. Each
 * constructor sets just one of the two fields, and GetTitle and compareTo decide which one is
 * used.
 */
package HelpLine.Forms.ViewModels;

import mch.careware.android.Classes.Attachment;
import mch.careware.android.ViewModels.Forms.InternalFormModel;

/**
 * Form in flow view model
 */
public class FormInFlowViewModel implements Comparable<FormInFlowViewModel>
{
    public Attachment Attachment;
    public InternalFormModel Form;

    public FormInFlowViewModel(Attachment attachment)
    {
        Attachment = attachment;
    }

    public FormInFlowViewModel(InternalFormModel form)
    {
        Form = form;
    }

    /**
     * If both are set, the attachment wins; "?" is returned only when neither is set, and a null
     * name from either is passed on as null.
     */
    public String GetTitle()
    {
        if (Attachment != null)
            return Attachment.getFileName();
        else if (Form != null)
            return Form.getName();
        return "?";
    }

    /**
     * Orders by title, ignoring case, with null titles first; for example "apple" sorts before
     * "Banana", and any item sorts after a null other item.
     */
    @Override
    public int compareTo(FormInFlowViewModel another)
    {
        if (another == null)
            return 1;

        if (GetTitle() == null && another.GetTitle() == null)
            return 0;

        if (GetTitle() == null)
            return -1;

        if (another.GetTitle() == null)
            return 1;

        return GetTitle().compareToIgnoreCase(another.GetTitle());
    }
}

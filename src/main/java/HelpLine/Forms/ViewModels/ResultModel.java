/*
 * Holds an operation's outcome. The no-argument constructor means success, and the two-string
 * constructor always marks failure and stores a title and message.
 */
package HelpLine.Forms.ViewModels;

/**
 * Result model
 */
public class ResultModel
{
    public boolean Success;
    public String ErrorTitle;
    public String ErrorMessage;

    public ResultModel()
    {
        this(true);
    }

    /**
     * Leaves both error strings null, whichever flag is passed.
     */
    public ResultModel(boolean success)
    {
        Success = success;
    }

    public ResultModel(String errorTitle, String errorMessage)
    {
        Success = false;
        ErrorTitle = errorTitle;
        ErrorMessage = errorMessage;
    }
}

package HelpLine.Forms.ViewModels;

/**
 * Checkbox options item view model
 */
public class CheckBoxItemViewModel
{
    public String Title;
    /**
     * Defaults to 0 until set.
     */
    public int Id;
}

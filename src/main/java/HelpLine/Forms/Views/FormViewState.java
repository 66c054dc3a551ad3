/*
 * Nullable hidden, read-only and required flags; null means not set.
 */
package HelpLine.Forms.Views;

public class FormViewState {
    public Boolean Hidden;
    public Boolean ReadOnly;
    public Boolean Required;
}

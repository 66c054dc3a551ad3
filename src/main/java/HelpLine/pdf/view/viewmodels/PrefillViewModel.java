/*
 * Adds no members, so all binding behaviour comes from ViewModelBase.
 */
package HelpLine.pdf.view.viewmodels;

public class PrefillViewModel extends ViewModelBase {
}

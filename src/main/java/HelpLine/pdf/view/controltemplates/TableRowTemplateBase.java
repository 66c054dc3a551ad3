/*
 * Narrows the base template so its context must be a table layout.
 */
package HelpLine.pdf.view.controltemplates;

import android.widget.TableLayout;

public class TableRowTemplateBase extends ControlTemplateBase {


    public TableRowTemplateBase(TableLayout template) {
        super(template);
    }
}

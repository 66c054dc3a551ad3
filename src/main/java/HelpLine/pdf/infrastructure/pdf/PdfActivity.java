/*
 * Provides an activity base whose only added step runs ApplicationBase.prepareActivityDependencies
 * before creation.
 */
package HelpLine.pdf.infrastructure.pdf;

import HelpLine.pdf.infrastructure.ActivityBase;
import HelpLine.pdf.infrastructure.generic.ApplicationBase;

public class PdfActivity extends ActivityBase {

    @Override
    protected void beforeOnCreate() {
        ApplicationBase.prepareActivityDependencies(this);
    }
}

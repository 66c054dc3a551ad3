/*
 * Contract a view model uses on its activity: model, layout id, and view values by element id.
 */
package HelpLine.pdf.infrastructure.generic;

import HelpLine.pdf.infrastructure.models.ModelBase;

public interface IContext {

    <T extends ModelBase> T getModel();

    void applyViewValue(Object value, int elementId);

    int getLayout();

    Object retrieveViewData(int elementId);
}

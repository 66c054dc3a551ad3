/*
 * Declares the abstract base for document models: each subclass returns a value for a named field.
 */
package HelpLine.pdf.infrastructure.pdf;

import HelpLine.pdf.infrastructure.models.ModelBase;

public abstract class DocumentModelBase extends ModelBase {

    public abstract Object getValueForField(String fieldName);
}

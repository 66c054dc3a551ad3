/*
 * Empty base type for models that ActivityBase passes through ObjectCache.
 */
package HelpLine.pdf.infrastructure.models;

public class ModelBase {
    
}

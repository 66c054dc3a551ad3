package HelpLine.Forms.Serialization;

/**
 * Defines a single rule schema.
 */
public class RuleSchema extends Property {
}

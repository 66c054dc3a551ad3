/*
 * One rule condition, giving its type, the data scope it reads and a schema of validation
 * constraints.
 */
package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

/**
 * Defines a single rule condition.
 */
public class RuleCondition {

    @SerializedName("type")
    public String Type;

    @SerializedName("scope")
    public String Scope;

    @SerializedName("schema")
    public RuleSchema Schema;
}

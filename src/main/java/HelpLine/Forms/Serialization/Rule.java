/*
 * A rule read from JSON, naming its effect and listing the conditions it depends on.
 */
package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Defines a single rule.
 */
public class Rule {

    @SerializedName("effect")
    public String Effect;

    @SerializedName("conditions")
    public List<RuleCondition> Conditions;
}

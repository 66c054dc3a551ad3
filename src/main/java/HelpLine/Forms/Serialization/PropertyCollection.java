/*
 * Adds collection settings to a validation property: per-code validations, a required type and a
 * uniqueness flag.
 */
package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Defines a single collection property.
 */
public class PropertyCollection extends Property {

    @SerializedName(value = "validations")
    public List<PropertyContainer> Validations;

    /**
     * Boxed types let an absent JSON value stay null instead of becoming zero or false.
     */
    @SerializedName(value = "requiredType")
    public Integer RequiredType;

    @SerializedName(value = "unique")
    public Boolean Unique;
}

package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Defines a single property.
 */
public class Property {

    /**
     * Gets or sets the type of the property.
     */
    @SerializedName("type")
    public String Type;

    /**
     * Gets or sets the value that the current value should equal.
     */
    @SerializedName("equals")
    public String Equals;

    /**
     * Gets or sets whether the current value is
     * equal or greater than the given value.
     */
    @SerializedName("minimum")
    public String Minimum;

    /**
     * Gets or sets whether the current value is
     * equal or less than the given value.
     */
    @SerializedName("maximum")
    public String Maximum;

    /**
     * Gets or sets the properties for a specified scope.
     */
    @SerializedName(value = "properties")
    public HashMap<String, Property> Properties;

    /**
     * Gets or sets whether the current value is
     * greater than the given value.
     */
    @SerializedName(value = "exclusiveminimum", alternate = {"exclusiveMinimum"})
    public String ExclusiveMinimum;

    /**
     * Gets or sets whether the current value is
     * less than the given value.
     */
    @SerializedName(value = "exclusivemaximum", alternate = {"exclusiveMaximum"})
    public String ExclusiveMaximum;

    /**
     * Gets or sets the default value for an element.
     */
    @SerializedName(value = "default")
    public String Default;

    /**
     * Gets or sets the amount of decimals that a number can have.
     */
    @SerializedName(value = "decimals")
    public String Decimals;

    /**
     * Gets or sets whether the current value is a multiple of
     * the given value.
     */
    @SerializedName(value = "multipleof", alternate = {"multipleOf", "mulitpleOf"})
    public String MultipleOf;

    /**
     * Gets or sets the minimum length for a string.
     */
    @SerializedName(value = "minlength", alternate = {"minLength"})
    public String MinLength;

    /**
     * Gets or sets the maximum length for a string.
     */
    @SerializedName(value = "maxlength", alternate = {"maxLength"})
    public String MaxLength;

    /**
     * Gets or sets the pattern for which the current string should
     * be compared to.
     */
    @SerializedName(value = "pattern")
    public String Pattern;

    /**
     * Gets or sets whether the current string should
     * start with the given value.
     */
    @SerializedName(value = "startswith", alternate = {"startsWith"})
    public String StartsWith;

    /**
     * Gets or sets whether the current value should end with
     * the given value.
     */
    @SerializedName(value = "endswith", alternate = {"endsWith"})
    public String EndsWith;

    /**
     * Gets or sets whether the current value should contain
     * the given value.
     */
    @SerializedName(value = "contains")
    public String Contains;

    /**
     * Gets or sets whether the current date element should
     * be before the given value.
     */
    @SerializedName(value = "before")
    public String Before;

    /**
     * Gets or sets whether the current date element should
     * be before or at the same moment of the given value.
     */
    @SerializedName(value = "beforeorequal", alternate = {"beforeOrEqual"})
    public String BeforeOrEqual;

    /**
     * Gets or sets whether the current date element should
     * be after the given value.
     */
    @SerializedName(value = "after")
    public String After;

    /**
     * Gets or sets whether the current date element should
     * be after or at the same moment of the given value.
     */
    @SerializedName(value = "afterorequal", alternate = {"afterOrEqual"})
    public String AfterOrEqual;

    /**
     * Gets or sets the collection properties of the property.
     */
    @SerializedName(value = "collection")
    public PropertyCollection Collection;

    /**
     * Gets or sets the map of error messages.
     */
    @SerializedName(value = "messages")
    public HashMap<String, String> Messages;
}

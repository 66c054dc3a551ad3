package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

/**
 * Defines a single property container.
 */
public class PropertyContainer {

    /**
     * Gets or sets the code of the property container.
     */
    @SerializedName(value = "code")
    public String Code;

    /**
     * Gets or sets the validation for the given code.
     */
    @SerializedName(value = "validation")
    public Property Validation;
}

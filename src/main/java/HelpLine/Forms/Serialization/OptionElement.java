package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

/**
 * Defines a single option element.
 */
public class OptionElement {

    /**
     * Gets or sets the value of the option element.
     */
    @SerializedName("value")
    public String Value;
}

package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

/**
 * Defines a single layout.
 */
public class Layout {

    /**
     * Gets or sets the type of the layout.
     */
    @SerializedName("type")
    public String Type;

    /**
     * Gets or sets the elements of the layout.
     */
    @SerializedName("elements")
    public Element[] Elements;
}

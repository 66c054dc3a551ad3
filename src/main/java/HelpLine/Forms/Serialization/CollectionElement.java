package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Defines the details of a collection element.
 */
public class CollectionElement {

    /**
     * Gets or sets the list of strings that will be excluded.
     */
    @SerializedName("excludeList")
    public List<String> ExcludeList;

    /**
     * Gets or sets the allowed input of the element.
     */
    @SerializedName("input")
    public String Input;

    /**
     * Gets or sets a value indicating whether the user is allowed
     * to add new values.
     */
    @SerializedName("allowAdd")
    public boolean AllowAdd;
}

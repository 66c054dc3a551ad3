package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Defines a single element.
 */
public class Element {

    /**
     * Gets or sets the type of the element.
     */
    @SerializedName("type")
    public String Type;

    /**
     * Gets or sets the label of the element.
     */
    @SerializedName("label")
    public String Label;

    /**
     * Gets or sets a value indicating whether the field should
     * be displayed for multiple lines.
     */
    @SerializedName("multiline")
    public boolean Multiline;

    /**
     * Gets or sets the scope name for the element data
     * on the data collection.
     */
    @SerializedName("scope")
    public String Scope;

    /**
     * Gets or sets the rules for the current element.
     */
    @SerializedName("rules")
    public List<Rule> Rules;

    /**
     * Gets or sets the elements that are part of the
     * current element.
     */
    @SerializedName("elements")
    public Element[] Elements;

    /**
     * Gets or sets the possible options for the current element.
     */
    @SerializedName("options")
    public List<OptionElement> Options;

    /**
     * Gets or sets the possible options for auto completion for
     * the current element.
     */
    @SerializedName("suggestions")
    public String[] Suggestions;

    /**
     * Gets or sets the symbology for the current element.
     */
    @SerializedName("symbology")
    public String Symbology;

    /**
     * Gets or sets the collection properties for the current element.
     */
    @SerializedName("collection")
    public CollectionElement Collection;

    /**
     * Gets or sets a value indicating whether the current element
     * is visible by default.
     */
    @SerializedName("visible")
    public boolean Visible;

    /**
     * Gets or sets a value indicating whether the value is required.
     */
    @SerializedName("required")
    public boolean Required;

    /**
     * Gets or sets a value indicating whether the value is readonly.
     */
    @SerializedName("readonly")
    public boolean ReadOnly;

    /**
     * Stays null when the JSON has no "tag".
     */
    @SerializedName("tag")
    public String Tag;

    /**
     * Creates a new instance of the Element class.
     */
    public Element() {
        // Gson keeps constructor values for keys absent from the JSON, so an element without
        // "visible" is shown.
        Visible = true;
    }

    /**
     * Checks whether the current field is of the given type.
     *
     * @param type The type to check.
     * @return True if the field is of the given type, false otherwise.
     */
    public boolean IsOfType(String type) {
        // Comparison ignores case; a null Type never matches, including a null argument.
        return Type != null && Type.equalsIgnoreCase(type);
    }
}

/*
 * Top-level form document read by Gson, holding the element layout, a free-form data map and the
 * validation properties.
 */
package HelpLine.Forms.Serialization;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Defines a form definition.
 */
public class FormDefinition {

    @SerializedName("layout")
    public Layout Layout;

    @SerializedName("data")
    public HashMap<String, Object> Data;

    @SerializedName("validation")
    public Property Validation;
}

/*
 * Builds Gson instances that all use the shared timestamp date pattern and differ only in null
 * handling and field selection.
 */
package HelpLine.Forms.Serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtils {

    /**
     * Writes null fields explicitly instead of leaving them out.
     */
    public static Gson BuildGson() {
        return new GsonBuilder()
                .setDateFormat(SerializationConstants.DateFormat)
                .serializeNulls()
                .create();
    }

    /**
     * Leaves null fields out of the output.
     */
    public static Gson BuildGsonNoNulls() {
        return new GsonBuilder()
                .setDateFormat(SerializationConstants.DateFormat)
                .create();
    }

    /**
     * Serializes only fields marked with the Expose annotation, nulls included.
     */
    public static Gson BuildGsonWithExpose(){
        return new GsonBuilder()
                .setDateFormat(SerializationConstants.DateFormat)
                .serializeNulls()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }
}

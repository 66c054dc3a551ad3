package HelpLine.pdf.documents;

import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldText;
import HelpLine.pdf.infrastructure.annotations.PdfFieldAnnotation;

import java.lang.reflect.Method;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes model values into form fields. A getter annotated with @PdfFieldAnnotation(name = "Text_Product")
 * feeds every field whose name starts with those two parts, ignoring case: "Text_Product",
 * "Text_Product_2", "Text_Product_2_P2". From a String[] a field with a line number takes that
 * line (1-based; "" past the end), and one without a line number takes all lines joined by ", ".
 * A null value clears the field.
 */
public class PdfDocumentModelAdapter {

    /**
     * fieldsToRefresh, when not null, limits the writing to these lowercase model names, e.g.
     * "date_recordedenddate". Returns the page numbers of the written fields, each once.
     */
    public ArrayList<Integer> WriteToDocument(ArrayList<Object> models, AbstractCollection<PdfFieldBase> fields, ArrayList<String> fieldsToRefresh) throws ReflectiveOperationException {
        ArrayList<Integer> pages = new ArrayList<Integer>();

        for (Object model : models) {
            HashMap<String, Method> getters = getAnnotatedGetters(model);

            for (PdfFieldBase field : fields) {
                if (field.getName() == null)
                    continue;
                String[] nameParts = field.getName().split("_");
                if (nameParts.length < 2)
                    continue;

                String modelName = (nameParts[0] + "_" + nameParts[1]).toLowerCase();
                Method getter = getters.get(modelName);
                if (getter == null || (fieldsToRefresh != null && !fieldsToRefresh.contains(modelName)))
                    continue;

                Object value = getter.invoke(model);
                if (value instanceof String[])
                    value = getLine((String[]) value, nameParts);
                // Text fields ignore null, so they are cleared with an empty text.
                if (value == null && field instanceof PdfFieldText)
                    value = "";
                field.setValue(value);

                if (!pages.contains(field.getPageNo()))
                    pages.add(field.getPageNo());
            }
        }
        return pages;
    }

    private HashMap<String, Method> getAnnotatedGetters(Object model) {
        HashMap<String, Method> getters = new HashMap<String, Method>();
        for (Method method : model.getClass().getMethods()) {
            PdfFieldAnnotation annotation = method.getAnnotation(PdfFieldAnnotation.class);
            // The setters carry the same annotation; only the getters take no parameter.
            if (annotation != null && method.getParameterTypes().length == 0)
                getters.put(annotation.name().toLowerCase(), method);
        }
        return getters;
    }

    private String getLine(String[] lines, String[] nameParts) {
        int lineNumber;
        try {
            lineNumber = Integer.parseInt(nameParts.length > 2 ? nameParts[2] : "");
        } catch (NumberFormatException e) {
            StringBuilder joined = new StringBuilder();
            for (String line : lines) {
                if (line == null)
                    continue;
                if (joined.length() > 0)
                    joined.append(", ");
                joined.append(line);
            }
            return joined.toString();
        }
        return lineNumber >= 1 && lineNumber <= lines.length ? lines[lineNumber - 1] : "";
    }
}

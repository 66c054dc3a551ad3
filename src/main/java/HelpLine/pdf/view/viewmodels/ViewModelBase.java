package HelpLine.pdf.view.viewmodels;

import HelpLine.pdf.infrastructure.annotations.ViewElementAnnotation;
import HelpLine.pdf.infrastructure.generic.IContext;
import HelpLine.pdf.infrastructure.models.ModelBase;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class that is dedicated to a Dialog view, like the Prefill dialog,
 * responsible for requesting values from the user, and returning results
 * onto the underlying model.
 * <p/>
 * <p/>
 * May parse Models and send its property values on the view using
 * ViewElementAnnotations that are applied on properties, indicating view element ids.
 * <p/>
 * <p/>
 * After setViewModelContext, connect() sends the model's annotated getter values into the view,
 * and parse() reads the view's inputs back onto the model's annotated setters.
 */
public abstract class ViewModelBase {

    private IContext context;
    private ModelBase model;
    private int layoutId;

    /**
     * Hand over context information about the view or activity that is requesting a data parsing
     * operation. Context will contain information about a bound model, as well as the layout
     * its view model should be parsed against.
     * <p/>
     * The Context also contains methods to read and write values from the layout
     *
     * @param context an implementation object of IContext
     */
    public void setViewModelContext(IContext context) {
        // Model and layout are copied once here; call this before parse() or connect(), which use
        // these copies.
        this.context = context;
        this.model = context.getModel();
        this.layoutId = context.getLayout();
    }

    /**
     * Sends one annotated getter's return value to the view element named by the annotation;
     * failures are only printed, so the remaining properties still transfer.
     */
    private void applyViewData(Method method, ViewElementAnnotation annotation) {
        try {
            context.applyViewValue(method.invoke(this.model), annotation.elementId());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse the present model, and pass view values into its annotated setters
     */
    public void parse() {
        // getMethods() yields public methods only, inherited ones included; a setter needs the
        // "set" prefix and an annotation for this layout.
        for (Method method : this.model.getClass().getMethods()) {
            if (method.getName().startsWith("set"))
                if (method.getAnnotations().length > 0)
                    for (Annotation annotation : method.getAnnotations())
                        if (annotation instanceof ViewElementAnnotation) {
                            ViewElementAnnotation viewAnnotation = (ViewElementAnnotation) annotation;
                            // Annotations for other layouts are skipped, so one model can carry
                            // bindings for several dialogs.
                            if (viewAnnotation.layout() == layoutId)
                                applyModelData(method, viewAnnotation);
                        }
        }
    }

    private void applyModelData(Method method, ViewElementAnnotation annotation) {
        try {

            Object value = context.retrieveViewData(annotation.elementId());

            // The setter's first parameter type decides both conversion and matching.
            Class parameter = method.getParameterTypes()[0];
            Class returnVal = value.getClass();

            // View text is converted to the setter's numeric type; empty text leaves the model unchanged
            if(parameter != returnVal && returnVal == String.class)
            {
                if ((parameter == Float.class || parameter == Integer.class) && value.equals(""))
                    return;

                // Only boxed Float and Integer are converted, e.g. "42" becomes Integer 42; a
                // setter taking primitive int or float never matches below.
                if(parameter == Float.class)
                    value = Float.parseFloat(value.toString());

                if(parameter == Integer.class)
                    value = Integer.parseInt(value.toString());
            }

            // The value's class must equal the parameter type exactly; otherwise the setter is
            // skipped without notice.
            if (parameter != value.getClass())
                return;

            if (value != null)
                method.invoke(this.model, value);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Actually invoke the connecting procedure, sending model data down into view.
     */
    public void connect() {
        transferFromModel();
    }

    protected void transferFromModel() {
        for (Method method : this.model.getClass().getMethods()) {
            // Only "get"-prefixed public getters annotated for this layout are sent; "is" getters
            // are ignored.
            if (method.getName().startsWith("get"))
                if (method.getAnnotations().length > 0)
                    for (Annotation annotation : method.getAnnotations())
                        if (annotation instanceof ViewElementAnnotation) {
                            ViewElementAnnotation viewAnnotation = (ViewElementAnnotation) annotation;
                            if (viewAnnotation.layout() == layoutId)
                                applyViewData(method, viewAnnotation);
                        }
        }
    }
}

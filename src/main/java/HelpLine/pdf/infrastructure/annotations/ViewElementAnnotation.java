/*
 * Runtime method annotation pairing a layout id with an element id, readable through reflection.
 */
package HelpLine.pdf.infrastructure.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewElementAnnotation {

    int layout();
    int elementId();

}

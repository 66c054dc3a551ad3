/*
 * Marks a method with a layout id and an element id, both kept at runtime for reflection.
 */
package HelpLine.pdf.infrastructure.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewElement {

    int layout();
    int elementId();
}

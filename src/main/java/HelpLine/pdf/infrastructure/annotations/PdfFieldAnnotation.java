/*
 * Marks a method with a name string, kept at runtime so reflection can read it.
 */
package HelpLine.pdf.infrastructure.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PdfFieldAnnotation {

    String name();
}

/*
 * Lets a page give its renderer to each library-backed field and read back that field's
 * annotation.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Page;

public interface RadaeePdfField {
	void setRenderer(RadaeePdfPage page, Renderer renderer);
	Page.Annotation GetAnnotation();
}

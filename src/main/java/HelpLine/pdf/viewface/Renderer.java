/*
 * Contract for rendering pages by index, removing or adding pages at a view size, and running
 * annotation JavaScript.
 */
package HelpLine.pdf.viewface;

import com.radaee.pdf.Page;

public interface Renderer {

    void Render(int index);
    void Render(int index, boolean correctContentSize);
    void RemovePage(int index);
    void AddNewPage(int pageIndex, int viewWidth, int viewHeight);
    void ExecuteAnnotJS(Page.Annotation annotation);
}

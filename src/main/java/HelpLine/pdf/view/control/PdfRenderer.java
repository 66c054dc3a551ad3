/*
 * Abstract contract for a PDF display component. It renders a document into a given view together
 * with a signature handler. It can re-render, add or remove pages by index, and move to a page. It
 * reports the current page and the page count, switches read-only mode, and releases its resources
 * through destroy.
 */
package HelpLine.pdf.view.control;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.generic.SignatureHandler;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class PdfRenderer {
    public abstract void RenderDocument(PdfDocument document, Activity context, SignatureHandler signatureHandler);
    public abstract void destroy();
    private boolean readonly;

    public boolean isReadonly() {
        return readonly;
    }

    public abstract void setReadonly(boolean readonly);

    public abstract void Rerender(int index);

    public abstract void RemovePage(int index);

    public abstract void AddNewPage(int pageIndex, int viewWidth, int viewHeight);

    public abstract void setView(ViewGroup scroll);

    public abstract void goToPage(int page);

    public abstract int getPageNumber();

    public abstract int getPageNumberCount();
}

/*
 * Iterator over PdfField that is always empty: hasNext returns false, next returns null, remove
 * does nothing.
 */
package HelpLine.pdf.fields;

import java.util.Iterator;

public class PdfFieldIterator implements Iterator<PdfField> {


    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public PdfField next() {
        return null;
    }

    @Override
    public void remove() {

    }
}

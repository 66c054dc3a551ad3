package HelpLine.pdf.documents;

import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldImage;

import android.graphics.Bitmap;

import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * One page of a PdfDocument and the fields placed on it. The field list is null until a subclass
 * sets it.
 */
public abstract class PdfPage {

	private ArrayList<PdfFieldBase> fields;

	public AbstractCollection<PdfFieldBase> getFields() {
		return fields;
	}

	public void setFields(ArrayList<PdfFieldBase> fields) {
		this.fields = fields;
	}

	public abstract PdfDocument getDocument();

	/** Returns the 0-based index of this page. */
	public abstract int getNumber();

	public abstract float GetWidth();

	public abstract float GetHeight();

	public abstract boolean isImagePage();

	public abstract PdfFieldImage addImage(Bitmap bmp, float[] rect);
}

/*
 * Wraps a PDF library page as the app's PdfPage, turning each annotation into a field object
 * through the shared RadaeePdfFieldFactory and keeping those fields in the inherited field list.
 * The constructor only installs an empty list. setPageMeta must supply the Document and page
 * number before GetWidth, GetHeight or renderBitmap are used, because they read the document
 * field. initialize then loads the page objects and builds the fields. A renderer reaches fields
 * either way: initialize hands the stored one to new fields, and setRenderer pushes it to fields
 * already loaded.
 */
package HelpLine.pdf.radaee.documents;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.documents.PdfPage;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldImage;
import HelpLine.pdf.radaee.fields.RadaeePdfField;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldFactory;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldLabel;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldSignature;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldText;
import HelpLine.pdf.viewface.Renderer;

import android.graphics.Bitmap;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import java.util.ArrayList;

public class RadaeePdfPage extends PdfPage {

	private final Page internalPage;
	private final RadaeePdfFieldFactory factory;
	private Document document;
	private PdfDocument pdfDocument;
	private int pageNumber;
	private Renderer renderer;

	public RadaeePdfPage(Page internalPage, RadaeePdfFieldFactory factory) {
		this.internalPage = internalPage;
		this.factory = factory;
		setFields(new ArrayList<PdfFieldBase>());
	}

	public void setPageMeta(PdfDocument pdfDocument, Document document, int pageNumber)
	{
		this.document = document;
		this.pdfDocument = pdfDocument;
		this.pageNumber = pageNumber;
	}

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	/**
	 * ObjsStart is called before the annotations are counted and read. Each index from 0 to
	 * count-1 is offered to the factory, and annotations it maps to null are skipped. Signature
	 * fields also get a back-reference to this page.
	 */
	public void initialize()
	{
		int annotCount;
		internalPage.ObjsStart();
		annotCount = internalPage.GetAnnotCount();
		for( int i = 0; i < annotCount; i++ )
		{
			PdfFieldBase f = prepareField(internalPage.GetAnnot(i));
			if(f != null )
			{
				// This is an exact class comparison, so a subclass of RadaeePdfFieldSignature
				// would not receive setPage.
				if(f.getClass() == RadaeePdfFieldSignature.class)
				{
					((RadaeePdfFieldSignature)f).setPage(this);
				}
				if(renderer != null ) {
					((RadaeePdfField) f).setRenderer(this, renderer);
				}
				getFields().add(f);
			}
		}
	}

	/**
	 * Stamps the field with the current page number, so the page number must be set before fields
	 * are built. A null from the factory passes straight through.
	 */
	private PdfFieldBase prepareField(Page.Annotation annotation)
	{
		PdfFieldBase f = factory.createField(annotation);
		if(f != null ) f.setPageNo(getPageNumber());
		return f;
	}

	public void setRenderer(Renderer renderer)
	{
		this.renderer = renderer;
		// The cast expects every stored field to implement RadaeePdfField, as the factory-made
		// fields here do.
		for (PdfFieldBase f : getFields())
		{
			((RadaeePdfField)f).setRenderer(this, renderer);
		}
	}

	public Page getInternalPage() {
		return internalPage;
	}

	public RadaeePdfFieldFactory getFactory()
	{
		return factory;
	}

	/**
	 * Turns bmp into a document image and stamps it into rect, returning null if the image cannot
	 * be created. The new annotation is then found by hit-testing one unit inside the rect's first
	 * corner, at (rect[0]+1, rect[1]+1). It is named "Img" plus the count after adding, so a page
	 * that already had two annotations gives "Img3".
	 */
	public Page.Annotation renderBitmap(Bitmap bmp, float[] rect)
	{
		Document.DocImage img = null;

		img = document.NewImage(bmp,true);
		if(img == null ) return null;
		internalPage.AddAnnotBitmap( img, rect);

		Page.Annotation a = internalPage.GetAnnotFromPoint(rect[0] + 1, rect[1] + 1);
		if(a != null ) a.SetName("Img" + internalPage.GetAnnotCount());
		return a;
	}

	@Override
	public float GetHeight() {
		return document.GetPageHeight(pageNumber);
	}

	@Override
	public float GetWidth() {
		return document.GetPageWidth(pageNumber);
	}

	/**
	 * The cast expects the factory to map the new bitmap annotation to a PdfFieldImage. The
	 * returned field is not added to getFields().
	 */
	@Override
	public PdfFieldImage addImage(Bitmap bmp, float[] rect)
	{
		Page.Annotation a = renderBitmap(bmp, rect);
		if(a == null )return null;
		return (PdfFieldImage) prepareField(a);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * The new annotation is taken to be the last one, at index count-1. Returns null when the
	 * library refuses to add it, and the field is not added to getFields().
	 */
	public RadaeePdfFieldLabel addLabel(float[] rect)
	{
		Page.Annotation a;
		if( internalPage.AddAnnotText(rect))
		{
			int annotCount = internalPage.GetAnnotCount();
			a = internalPage.GetAnnot(annotCount-1);
			return (RadaeePdfFieldLabel)prepareField(a);
		}
		else return null;
	}

	/**
	 * Same pattern as addLabel: the editbox annotation is read back at index count-1 and wrapped
	 * by the factory. Returns null if the library does not add it.
	 */
	public RadaeePdfFieldText addTextBox(float[] rect, int alignment, int max_len, int maxlines, float fontsize, int textColor)
	{
		Page.Annotation a;
		if( internalPage.AddAnnotEditbox(rect, alignment, max_len,maxlines, fontsize, textColor))
		{
			int annotCount = internalPage.GetAnnotCount();
			a = internalPage.GetAnnot(annotCount-1);
			return (RadaeePdfFieldText)prepareField(a);
		}
		else return null;
	}


	/**
	 * A page counts as an image page when its single annotation's name starts with "Img", the
	 * prefix renderBitmap assigns. Any page with more than one annotation is not an image page.
	 */
	@Override
	public boolean isImagePage()
	{
		if(getInternalPage().GetAnnotCount() > 1) return false;
		Page.Annotation a = getInternalPage().GetAnnot(0);
		if(a != null) return getFactory().getName(a).startsWith("Img");
		return false;
	}

	/**
	 * Needs setRenderer first, because renderer stays null until then.
	 */
	public void rerender()
	{
		renderer.Render(this.pageNumber);
	}

	public void Close()
	{
		internalPage.Close();
	}

	@Override
	public int getNumber() {
		return getPageNumber();
	}

	@Override
	public PdfDocument getDocument() {
		return pdfDocument;
	}
}

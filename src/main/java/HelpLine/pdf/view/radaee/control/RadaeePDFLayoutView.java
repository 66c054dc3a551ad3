/*
 * Extends the Radaee PDF layout view so that taps on form fields, signature images and buttons go
 * to the application's own field handlers and signature workflow. The base class keeps its state
 * in private fields, so this view reads and writes them by reflection, and it swaps in its own
 * gesture detector at construction. A tap reaches RadaeePdfGestureListener.onSingleTapUp, which
 * finds the annotation under the finger and passes the matching field to the first suitable
 * FieldHandler. PDFPerformAnnot hands signature fields to a SignatureHandler, and the drawn result
 * comes back through processSignature. applyHandler must supply the document before field taps are
 * handled, and setRenderer must be called before ReRender does anything.
 */
package HelpLine.pdf.view.radaee.control;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.documents.PdfDocumentFactory;
import HelpLine.pdf.documents.PdfDocumentQuery;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldButton;
import HelpLine.pdf.fields.PdfFieldSignature;
import HelpLine.pdf.generic.SignatureCallback;
import HelpLine.pdf.generic.SignatureHandler;
import HelpLine.pdf.infrastructure.generic.ApplicationBase;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldFactory;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldSignature;
import HelpLine.pdf.radaee.generic.ReflectionProcessor;
import HelpLine.pdf.view.radaee.fieldhandlers.BarCodeHandler;
import HelpLine.pdf.view.radaee.fieldhandlers.DateFieldHandler;
import HelpLine.pdf.view.radaee.fieldhandlers.DropdownFieldHandler;
import HelpLine.pdf.view.radaee.fieldhandlers.NumberFieldHandler;
import HelpLine.pdf.view.radaee.fieldhandlers.ReadOnlyFieldHandler;
import HelpLine.pdf.view.radaee.fieldhandlers.TextFieldHandler;
import HelpLine.pdf.view.radaee.fieldhandlers.TimeFieldHandler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Ink;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import java.util.ArrayList;
import java.util.Iterator;

import mch.careware.android.R;

public class RadaeePDFLayoutView extends PDFLayoutView implements SignatureCallback, PostUpdateHandler {
	/**
	 * Ordered list: getFieldHandlerFor returns the first handler whose isSuitableFor accepts the
	 * field, so registration order decides which handler wins. For a read-only document it is
	 * rebuilt to hold only a ReadOnlyFieldHandler on the first tap that hits an annotation.
	 */
	private ArrayList<FieldHandler> fieldHandlers = new ArrayList<FieldHandler>();
	/**
	 * Kept because OnPageChanged casts it to PDFLayoutListener, so the creating Context must
	 * implement that interface.
	 */
	private final Context context;
	private View signature;
	/**
	 * Set only by applyHandler; while null, processSignatureTo does nothing.
	 */
	private SignatureHandler handler;
	/**
	 * Set only by applyHandler; while null, PDFPerformAnnot stops before any field logic.
	 */
	private PdfDocument document;
	/**
	 * Null until setRenderer is called, and ReRender does nothing until then.
	 */
	private RadaeePdfRenderer renderer;
	private int pageNo;

	public RadaeePDFLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Replaces the base class's private gesture detector, so single taps, flings and the other
		// gestures reach RadaeePdfGestureListener instead of the library's own listener.
		ReflectionProcessor.setPrivateField(this, "m_gesture", new GestureDetector(context, new RadaeePdfGestureListener()));
		registerFieldHandlers();
	}

	public RadaeePDFLayoutView(Context context) {
		super(context);
		this.context = context;
		ReflectionProcessor.setPrivateField(this, "m_gesture", new GestureDetector(context, new RadaeePdfGestureListener()));
		// Only this constructor sets a background colour; the one taking attributes does not.
		this.setBackgroundColor(Color.WHITE);
		registerFieldHandlers();
	}

	/**
	 * ReadOnlyFieldHandler is registered last, so in an editable document it only receives fields
	 * that none of the earlier handlers accept.
	 */
	private void registerFieldHandlers() {
		registerFieldHandler(TextFieldHandler.class);
		registerFieldHandler(DateFieldHandler.class);
		registerFieldHandler(TimeFieldHandler.class);
		registerFieldHandler(DropdownFieldHandler.class);
		registerFieldHandler(NumberFieldHandler.class);
		registerFieldHandler(BarCodeHandler.class);
		registerFieldHandler(ReadOnlyFieldHandler.class);
	}
	/**
	 * Drags an annotation while the status is 100. On a move, the view rectangle is shifted by the
	 * finger's offset from the drag start. On release or cancel, the rectangle is converted to PDF
	 * coordinates and either applied on the same page or the annotation is moved to the page under
	 * the finger; PDFEndAnnot then ends the edit. Returns true for every event once the status is
	 * 100.
	 */
	public boolean onTouchAnnot(MotionEvent event)
	{
		final int m_status				= (Integer)ReflectionProcessor.getPrivateField(this, "m_status");
		final float[] m_annot_rect		= (float[])ReflectionProcessor.getPrivateField(this, "m_annot_rect");
		final float[] m_annot_rect0		= (float[])ReflectionProcessor.getPrivateField(this, "m_annot_rect0");
		final float m_annot_x0			= (Float)ReflectionProcessor.getPrivateField(this, "m_annot_x0");
		final float m_annot_y0			= (Float) ReflectionProcessor.getPrivateField(this, "m_annot_y0");final PDFLayout m_layout							= (PDFLayout) ReflectionProcessor.getPrivateField(this, "m_layout");
		final Document m_doc			= (Document)ReflectionProcessor.getPrivateField(getInstance(), "m_doc");
		final VPage m_annot_page		= (VPage) ReflectionProcessor.getPrivateField(getInstance(), "m_annot_page");final PDFLayoutListener m_listener				= (PDFLayoutListener)ReflectionProcessor.getPrivateField(getInstance(), "m_listener");
		// Only status 100 is handled here; any other status returns false and leaves the event to
		// the caller.
		final Page.Annotation m_annot	= (Page.Annotation)ReflectionProcessor.getPrivateField(getInstance(), "m_annot");if( m_status != 100 )
		return false;
		switch( event.getActionMasked() )
		{
		case MotionEvent.ACTION_DOWN:
		{
			float x = event.getX();
			float y = event.getY();
			if( m_annot_rect != null && x > m_annot_rect[0] && y > m_annot_rect[1] && x < m_annot_rect[2] && y < m_annot_rect[3] )
			{
				final float[] ox =
						{m_annot_rect[0],m_annot_rect[1],m_annot_rect[2],m_annot_rect[3]};
			}
		}
		break;
		case MotionEvent.ACTION_MOVE:
			// Without a start rectangle, moves leave the annotation rectangle unchanged.
			if( m_annot_rect0 != null )
			{
				final float x = event.getX();
				final float y = event.getY();
				// Example: start left 100, drag begun at x0 = 50, finger now at 80 gives left 100
				// + 80 - 50 = 130. All four edges shift by the same delta, so the size is kept.
				m_annot_rect[0] = m_annot_rect0[0] + x - m_annot_x0;
				m_annot_rect[1] = m_annot_rect0[1] + y - m_annot_y0;
				m_annot_rect[2] = m_annot_rect0[2] + x - m_annot_x0;
				m_annot_rect[3] = m_annot_rect0[3] + y - m_annot_y0;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		{
			if( m_annot_rect0 != null )
			{
				final float x = event.getX();
				final float y = event.getY();

				// The drop page is taken from the release point, not from the annotation's
				// rectangle.
				final PDFLayout.PDFPos pos = m_layout.vGetPos((int)x, (int)y);
				m_annot_rect[0] = m_annot_rect0[0] + x - m_annot_x0;
				m_annot_rect[1] = m_annot_rect0[1] + y - m_annot_y0;
				m_annot_rect[2] = m_annot_rect0[2] + x - m_annot_x0;
				m_annot_rect[3] = m_annot_rect0[3] + y - m_annot_y0;
				if( m_annot_page.GetPageNo() == pos.pageno )
				{
					// View y grows downward while PDF y grows upward, so the view bottom (index 3)
					// becomes the lower PDF y (index 1) and the view top becomes the upper one.
					// m_annot_rect0 is reused to hold the result.
					m_annot_rect0[0] = m_annot_page.ToPDFX(m_annot_rect[0], m_layout.vGetX());
					m_annot_rect0[1] = m_annot_page.ToPDFY(m_annot_rect[3], m_layout.vGetY());
					m_annot_rect0[2] = m_annot_page.ToPDFX(m_annot_rect[2], m_layout.vGetX());
					m_annot_rect0[3] = m_annot_page.ToPDFY(m_annot_rect[1], m_layout.vGetY());
					m_annot.SetRect(m_annot_rect0[0], m_annot_rect0[1], m_annot_rect0[2], m_annot_rect0[3]);
					m_layout.vRenderSync(m_annot_page);
					if( m_listener != null )
						m_listener.OnPDFPageModified(m_annot_page.GetPageNo());
				}
				else
				{
					// the annotation was dropped on another page: move it there
					final VPage new_page = m_layout.vGetPage(pos.pageno);
					// Converting with new_page's offsets places the rectangle relative to the
					// target page. The PDF page has its objects started before MoveToPage and is
					// closed afterwards.
					final Page pdf_page = m_doc.GetPage(new_page.GetPageNo());
					if( pdf_page != null )
					{
						pdf_page.ObjsStart();
						m_annot_rect0[0] = new_page.ToPDFX(m_annot_rect[0], m_layout.vGetX());
						m_annot_rect0[1] = new_page.ToPDFY(m_annot_rect[3], m_layout.vGetY());
						m_annot_rect0[2] = new_page.ToPDFX(m_annot_rect[2], m_layout.vGetX());
						m_annot_rect0[3] = new_page.ToPDFY(m_annot_rect[1], m_layout.vGetY());
						m_annot.MoveToPage(pdf_page, m_annot_rect0);
						pdf_page.Close();
					}
					// Both pages are re-rendered and reported as modified, even when the target
					// PDF page could not be opened.
					m_layout.vRenderSync(m_annot_page);
					m_layout.vRenderSync(new_page);
					if( m_listener != null )
					{
						m_listener.OnPDFPageModified(m_annot_page.GetPageNo());
						m_listener.OnPDFPageModified(new_page.GetPageNo());
					}
				}
			}
			PDFEndAnnot();
		}
		break;
		}

		invalidate();
		return true;
	}
	@Override
	public void PDFSetView(int mode)
	{
		super.PDFSetView(mode);
		// The layout is read after super.PDFSetView so that the layout in use after the mode
		// change gets an opaque white background (ARGB 0xffffffff).
		final PDFLayout m_layout	= (PDFLayout)ReflectionProcessor.getPrivateField(this, "m_layout");
		m_layout.vSetBackColor(0xffffffff);
	}
	private void registerFieldHandler(Class fieldHandlerClass) {
		FieldHandler fieldHandler;

		try {
			// newInstance needs an accessible no-argument constructor. If instantiation fails, the
			// exception is swallowed and the handler is simply left out of the list.
			fieldHandler = (FieldHandler) fieldHandlerClass.newInstance();
			fieldHandlers.add(fieldHandler);
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
	}

	public void applyHandler(SignatureHandler handler, PdfDocument document) {
		this.handler = handler;
		this.document = document;

	}


	/**
	 * Lets the base class act first, then adds signature and button handling. An annotation named
	 * "Sgntr..._bmp" is the image of a signature field, and dropping the four-character suffix
	 * gives the field name: "Sgntr1_bmp" becomes "Sgntr1". That case clears makeSuperDecision, so
	 * the same tap is not handled again by the field-name check below. Signature images are
	 * ignored for read-only documents. Field names starting with "Btn" run the button's command.
	 */
	@Override
	public void PDFPerformAnnot() {
		final Page.Annotation m_annot	= (Page.Annotation)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this, "m_annot");
		boolean makeSuperDecision = true;
		super.PDFPerformAnnot();
		if (document == null)
			return;
		if (m_annot == null)
			return;
		if (m_annot.GetFieldName() == null && m_annot.GetName() == null)
			return;
		if (m_annot.GetName() != null && m_annot.GetName().startsWith("Sgntr") && m_annot.GetName().endsWith("_bmp") && ! document.isReadonly()) {
			makeSuperDecision = false;
			String NameWithoutBMP = m_annot.GetName().substring(0, m_annot.GetName().length() - 4);
			processSignatureTo((PdfFieldSignature) PdfDocumentQuery.getByName(document, NameWithoutBMP));
		}
		if (m_annot.GetFieldName() == null)
			return;

		if (m_annot.GetFieldName().startsWith("Sgntr") & makeSuperDecision)
			processSignatureTo((PdfFieldSignature) PdfDocumentQuery.getByName(document, m_annot.GetFieldName()));

		if( m_annot.GetFieldName().startsWith("Btn"))
			((PdfFieldButton) PdfDocumentQuery.getByName(document, m_annot.GetFieldName())).executeCommand();

	}
	/**
	 * Does nothing until applyHandler has supplied a handler. This view is passed along as the
	 * callback for the drawn signature.
	 */
	private void processSignatureTo(PdfFieldSignature signature) {
		if (handler == null)
			return;
		handler.HandleSignature(this, signature);
	}

	/**
	 * Turns the given view's drawing into the field's signature. If every pixel is white, the
	 * signature is removed, and the document is unlocked when no signature remains anywhere.
	 * Otherwise the bitmap is cropped to the strokes, applied, and the document locked. In both
	 * cases the field's page is re-rendered and the document is told the field changed.
	 */
	@Override
	public void processSignature(View view, PdfFieldSignature field) {
		signature = view;
		signature.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(signature.getDrawingCache());
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// white pixels become transparent and are counted as empty
		int emptyPixelCount = 0;
		for (int i = 0; i < pixels.length; i++) {
			// -1 is 0xFFFFFFFF, opaque white; 0 is fully transparent, which is the value
			// autoCropPicture treats as empty.
			if (pixels[i] == -1) {
				emptyPixelCount++;
				pixels[i] = 0;
			}
		}
		PdfDocumentFactory.resolveDocumentType(ApplicationBase.getFrameworkName());
		// Example: a fully white 200 by 100 view gives 20000 empty pixels out of 20000, so the
		// signature is cleared.
		if (emptyPixelCount == pixels.length) {
			field.removeSignature();
			if (allSignaturesAreEmpty()) {
				document.unlock();
				Toast.makeText(getContext(), R.string.attachments_form_unlocked, Toast.LENGTH_LONG).show();
			}
		} else {
			Bitmap data = Bitmap.createBitmap(pixels, width, height,
					Bitmap.Config.ARGB_8888);
			// Cropping comes after white is made transparent, because autoCropPicture keeps only
			// pixels that are not 0.
			data = autoCropPicture(data);
			signature.setDrawingCacheEnabled(false);
			field.applySignature(data);

			// The lock state is recorded before locking, so the toast appears only when the
			// document goes from unlocked to locked.
			boolean wasDocumentLocked = document.isLocked();
			document.lock();
			if (! wasDocumentLocked)
				Toast.makeText(getContext(), R.string.attachments_form_locked_done, Toast.LENGTH_LONG).show();
		}

		// The cast requires the Radaee implementation of the field; its page number selects the
		// VPage to re-render synchronously.
		RadaeePdfFieldSignature radaeePdfField = (RadaeePdfFieldSignature) field;
		PDFLayout m_layout	= (PDFLayout)ReflectionProcessor.getPrivateField(this, "m_layout");
		int pageToRedraw = radaeePdfField.getPageNo();
		VPage m_annot_page = m_layout.vGetPage(pageToRedraw);
		PDFLayoutListener m_listener = (PDFLayoutListener) ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_listener");
		m_layout.vRenderSync(m_annot_page);
		if( m_listener != null )
			m_listener.OnPDFPageModified(m_annot_page.GetPageNo());
		document.OnFieldChanged(field);
	}

	/**
	 * Finds the bounding box of all non-transparent pixels and returns a new bitmap of exactly
	 * that area. The input is recycled, so callers must not use it afterwards. Here x walks rows
	 * and y walks columns, hence getPixel(y, x). Example: drawn pixels only in columns 3 to 5 and
	 * rows 2 to 4 give left 3, right 5, top 2, bottom 4, and a 3 by 3 result. It is reached only
	 * when at least one pixel was not white.
	 */
	private Bitmap autoCropPicture(Bitmap userSignature) {
		// The bounds start at opposite extremes, so the first drawn pixel sets all four.
		int top = userSignature.getHeight(), bottom = 0, left = userSignature.getWidth(), right = 0;

		for (int x = 0; x < userSignature.getHeight(); x++) {
			for (int y = 0; y < userSignature.getWidth(); y++) {
				if (userSignature.getPixel(y,x) != 0) {
					if (y < left)
						left = y;
					if (y > right)
						right = y;
					if (x < top)
						top = x;
					if (x > bottom)
						bottom = x;
				}
			}
		}

		Bitmap trimmed = Bitmap.createBitmap(userSignature, left, top,
				right - left + 1, bottom - top + 1);
		userSignature.recycle();
		return trimmed;
	}

	/**
	 * True when no signature field holds a signature, including when the document has no signature
	 * fields at all. A field counts if its class is PdfFieldSignature or a subclass of it.
	 */
	private boolean allSignaturesAreEmpty() {
		Iterator<PdfFieldBase> fields = document.getFields().iterator();

		if (fields == null) return true;

		while (fields.hasNext()) {
			PdfFieldBase field = fields.next();
			if (PdfFieldSignature.class.isAssignableFrom(field.getClass())) {
				PdfFieldSignature signature = (PdfFieldSignature) field;
				if (signature.hasSignature()) return false;
			}
		}
		return true;
	}

	/**
	 * Passes the new page to the hosting Context as a PDFLayoutListener and stores it for
	 * getPageNo.
	 */
	@Override
	public void OnPageChanged(int pageno) {
		super.OnPageChanged(pageno);
		((PDFLayoutListener) context).OnPDFPageChanged(pageno);
		setPageNo(pageno);
	}

	/**
	 * Repeats the base class's drawing by calling its private helpers reflectively, without
	 * calling super.onDraw. The layout is drawn first, then the selection, rectangle, ellipse,
	 * annotation rectangle (only while one exists), line and stamp overlays, and last the ink
	 * stroke in status 3. Nothing is drawn while no layout exists.
	 */
	@Override
	protected void onDraw(Canvas canvas){

		final PDFLayout m_layout		= (PDFLayout)ReflectionProcessor.getPrivateField(this, "m_layout");
		final boolean m_zooming			= (Boolean)ReflectionProcessor.getPrivateField(this, "m_zooming");
		final int m_status				= (Integer)ReflectionProcessor.getPrivateField(this, "m_status");
		final Ink m_ink					= (Ink)ReflectionProcessor.getPrivateField(this, "m_ink");
		final float[] m_annot_rect		= (float[])ReflectionProcessor.getPrivateField(this, "m_annot_rect");
		if( m_layout != null )
		{
			m_layout.vDraw(canvas, m_zooming || m_status == 1);
			ReflectionProcessor.executePrivateMethod(this,"onDrawSelect", canvas);
			ReflectionProcessor.executePrivateMethod(this,"onDrawRect", canvas);
			ReflectionProcessor.executePrivateMethod(this,"onDrawEllipse", canvas);
			if( m_annot_rect != null )
			{

				ReflectionProcessor.executePrivateMethod(this,"onDrawAnnot", canvas);
			}
			ReflectionProcessor.executePrivateMethod(this,"onDrawLine", canvas);
			ReflectionProcessor.executePrivateMethod(this,"onDrawStamp", canvas);
			if( m_status == 3 && m_ink != null )
				m_ink.OnDraw(canvas, 0, 0);
		}
	}

	/**
	 * Returns the first element passing both checks, or null when none does.
	 */
	private String coalesceNonEmpty(String[] strings) {
		for (String current : strings)
			if (current != "") if (current != null) return current;
		return null;
	}

	public void ReRender(int pageNo) {
		if (renderer == null) return;
		renderer.Render(pageNo, true);
	}

	public int getPageNo() {
		return pageNo;
	}

	private void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * Re-renders the field's page, then notifies the document by field name, whereas
	 * processSignature passes the field object.
	 */
	@Override
	public void onUpdateField(PdfFieldBase field) {
		ReRender(field.getPageNo());
		document.OnFieldChanged(field.getName());
	}

	/**
	 * Closes the layout and drops the reference, so onDraw skips drawing afterwards.
	 */
	public void destroy() {
		if (m_layout != null) m_layout.vClose();
		m_layout = null;
	}

	public void setRenderer(RadaeePdfRenderer renderer) {
		this.renderer = renderer;
	}


	/**
	 * Its fields mirror the base class's private state; refreshPrivates reloads them at the start
	 * of onSingleTapUp, and changes go back through setPrivateField so the base class sees them.
	 * Long press, scroll, show-press, down and double-tap are declined, returning false or doing
	 * nothing.
	 */
	public class RadaeePdfGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int ACTIVITY_GET_NUMBER = 1337;
		int m_status;
		PopupWindow m_pEdit;
		PopupWindow m_pCombo;
		Page.Annotation m_annot;
		PDFLayoutListener m_listener;
		Document m_doc;
		VPage m_annot_page;
		PDFLayout m_layout;
		PDFLayout.PDFPos m_annot_pos;

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			final int m_status				= (Integer)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_status");
			final PDFLayout m_layout		= (PDFLayout)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_layout");
			final int m_hold_docx			= (Integer)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_hold_docx");
			final int m_hold_docy			= (Integer)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_hold_docy");


			if( m_status == 0 )
			{
				// A fling is passed to the layout only in status 0, with the hold point and the
				// total drag distance between the two events.
				return m_layout.vFling(m_hold_docx, m_hold_docy, e2.getX() - e1.getX(), e2.getY() - e1.getY(), velocityX, velocityY);
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

		/**
		 * Handles a tap only in status 0 or 100. It finds the annotation under the tap, stores the
		 * position, page and annotation back into the base class, and sets the status to 100 on a
		 * hit or 0 on a miss. On a hit in a savable document, it looks up the field by name and
		 * lets the first suitable FieldHandler take the click. Without a suitable handler, check
		 * fields report a change, the listener hears of the tap, and the page is re-rendered.
		 */
		public boolean onSingleTapUp(MotionEvent ev) {
			Page pdf_page;
			// This must run first, because every mirror used below is read from the base class at
			// this moment.
			refreshPrivates();
			if( m_status != 0 && m_status != 100 )
				return false;

			// The value each set returns is also stored in this listener's mirror, so the lines
			// below use the fresh value.
			m_annot_pos = ReflectionProcessor.setPrivateField(RadaeePDFLayoutView.this.getInstance() , "m_annot_pos",
					m_layout.vGetPos((int)ev.getX(), (int)ev.getY()));
			m_annot_page = ReflectionProcessor.setPrivateField(RadaeePDFLayoutView.this.getInstance(),"m_annot_page", (m_layout.vGetPage(m_annot_pos.pageno)));

			pdf_page = m_doc.GetPage(m_annot_page.GetPageNo());
			m_annot = (Page.Annotation) (pdf_page == null ?
					ReflectionProcessor.setPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_annot",null) :
					ReflectionProcessor.setPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_annot", pdf_page.GetAnnotFromPoint(m_annot_pos.x, m_annot_pos.y)));

			if( m_annot == null )
			{
				if( pdf_page != null )
					pdf_page.Close();
				// m_annot_page is cleared here, so in status 100 the listener gets
				// OnPDFAnnotTapped with null for both page and annotation.
				m_annot_page 	 = ReflectionProcessor.setPrivateField(RadaeePDFLayoutView.this.getInstance(),"m_annot_page", null);
				m_annot_pos 	 = ReflectionProcessor.setPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_annot_pos", null);
				if( m_listener == null )
					return false;
				// this.m_status still holds the status from before the tap; it is reset to 0 only
				// below.
				if( this.m_status == 100 )
					m_listener.OnPDFAnnotTapped(m_annot_page, null);
				else
					m_listener.OnPDFBlankTapped();
				this.m_status = (Integer)ReflectionProcessor.setPrivateField(RadaeePDFLayoutView.this.getInstance(),"m_status", 0);
				return true;
			}
			else {
				pdf_page.ObjsStart();
				this.m_status = (Integer) ReflectionProcessor.setPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_status", 100);
				// A document that cannot be saved is only redrawn, with the status already set to
				// 100.
				if (!m_doc.CanSave()) {
					invalidate();
					return true;
				}

				// A locked, editable document shows a warning but still goes on to field handling.
				if (!RadaeePDFLayoutView.this.document.isReadonly()) {
					if (RadaeePDFLayoutView.this.document.isLocked())
						Toast.makeText(getContext(), R.string.attachments_form_is_locked, Toast.LENGTH_LONG).show();
				}

				// a read-only document only gets the read-only handler
				if (RadaeePDFLayoutView.this.document.isReadonly()) {
					// The size check stops the list from being rebuilt on later taps once it holds
					// a single handler.
					if (RadaeePDFLayoutView.this.fieldHandlers.size() != 1) {
						RadaeePDFLayoutView.this.fieldHandlers.clear();
						RadaeePDFLayoutView.this.registerFieldHandler(ReadOnlyFieldHandler.class);
					}
				}

				// The name comes from the Radaee field factory and must match a document field;
				// otherwise the tap is not consumed.
				String NameString = (new RadaeePdfFieldFactory()).getName(m_annot);
				PdfFieldBase field = RadaeePDFLayoutView.this.document.getFieldByName(NameString);

				if (field == null)
					return false;
				else {
					boolean isEventHandled;
					FieldHandler currentHandler = getFieldHandlerFor(field);
					if (currentHandler != null) {

						// The Context is cast to Activity, so the view must be hosted by one.
						// After the handler runs, the renderer's last zoom and position are
						// updated, and the handler's result is returned as is.
						isEventHandled = currentHandler.onClick((Activity) getContext(), getResources(), field, RadaeePDFLayoutView.this.document, RadaeePDFLayoutView.this);
						RadaeePDFLayoutView.this.renderer.UpdateLastZoomAndPosition();
						return isEventHandled;
					}
				}
				// Reached only when no handler suits the field. A non-negative check status is
				// reported to the document as a change, by name.
				if( m_annot.GetCheckStatus() >= 0 ) {
					RadaeePDFLayoutView.this.document.OnFieldChanged((new RadaeePdfFieldFactory()).getName(m_annot));
				}
				// The listener is told only about fields that are not read-only.
				if (m_listener != null && !field.isReadonly())
					m_listener.OnPDFAnnotTapped(m_annot_page, m_annot);
				RadaeePDFLayoutView.this.ReRender(field.getPageNo());


			}
			invalidate();
			return true;
		}

		private FieldHandler getFieldHandlerFor(PdfFieldBase field) {
			for (FieldHandler current : fieldHandlers)
				if (current.isSuitableFor(field)) return current;
			return null;
		}

		/**
		 * Reloads every mirrored field from the base class, because the base class changes them
		 * between events.
		 */
		private void refreshPrivates(){

			m_status				= (Integer)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_status");
			m_layout				= (PDFLayout)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_layout");
			m_doc					= (Document)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_doc");
			m_annot_page			= (VPage)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_annot_page");
			m_annot					= (Page.Annotation)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_annot");
			m_listener				= (PDFLayoutListener)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_listener");
			m_pEdit					= (PopupWindow) ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_pEdit");
			m_pCombo				= (PopupWindow)ReflectionProcessor.getPrivateField(RadaeePDFLayoutView.this.getInstance(), "m_pCombo");

		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		/**
		 * Hands the event to the view's ForwardMotionEvent and reports it as not consumed.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			RadaeePDFLayoutView.this.ForwardMotionEvent(e);
			return false;
		}
	}

	/**
	 * Returns the outer view, which the inner listener and the reflective calls use as their
	 * target object.
	 */
	public RadaeePDFLayoutView getInstance() {
		return this;
	}
}

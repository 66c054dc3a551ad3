/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.radaee.pdf.Document;
import com.radaee.pdf.Ink;
import com.radaee.pdf.Page;
import com.radaee.view.PDFColumnLayout;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

/**
 * A view that holds a document and a layout of its pages. Touches go to the gesture detector
 * m_gesture. The stand-in has no modes of its own for selecting text or drawing ink, lines, shapes
 * or stamps; m_status is 0, or 100 while an annotation is being worked on.
 */
public class PDFLayoutView extends View
{
	public interface PDFLayoutListener
	{
		void OnPDFPageModified(int pageno);
		void OnPDFPageChanged(int pageno);
		void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);
		void OnPDFBlankTapped();
		void OnPDFSelectEnd(String text);
		void OnPDFOpenURI(String uri);
		void OnPDFOpenJS(String js);
		void OnPDFOpenMovie(String path);
		void OnPDFOpenSound(int[] paras, String path);
		void OnPDFOpenAttachment(String path);
		void OnPDFOpen3D(String path);
		void OnPDFZoomStart();
		void OnPDFZoomEnd();
		void OnPDFLongPressed(PDFLayout layout, float x, float y);
		boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);
		void onPDFPageRendered(int pageno);
		void onPDFCacheRendered(int pageno);
		void onPDFPageDisplayed(Canvas canvas, VPage vpage);
		void onPDFSearchFinished(boolean found);
	}

	private GestureDetector m_gesture;
	private int m_status = 0;
	/** Scroll position when the current touch went down. */
	private int m_hold_docx;
	private int m_hold_docy;
	/** On-screen rectangle of the annotation being worked on, and that rectangle when a drag began. */
	private float[] m_annot_rect;
	private float[] m_annot_rect0;
	private float m_annot_x0;
	private float m_annot_y0;
	protected PDFLayout m_layout;
	private Document m_doc;
	private VPage m_annot_page;
	private PDFLayoutListener m_listener;
	private Page.Annotation m_annot;
	private boolean m_zooming = false;
	private Ink m_ink;
	private PDFLayout.PDFPos m_annot_pos;
	/** Popups for editing a text or choice annotation; the stand-in opens none. */
	private PopupWindow m_pEdit;
	private PopupWindow m_pCombo;
	/** The page shown, and shown again when the layout is made anew. */
	private int m_last_pageno = 0;

	public PDFLayoutView(Context context)
	{
		super(context);
		m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
	}

	public PDFLayoutView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
	}

	public void PDFOpen(Document doc, PDFLayoutListener listener)
	{
		m_doc = doc;
		m_listener = listener;
	}

	public Document PDFGetDoc()
	{
		return m_doc;
	}

	/** Makes the layout anew and shows the last page again. The stand-in has one layout for every mode. */
	public void PDFSetView(int mode)
	{
		if (m_layout != null) m_layout.vClose();
		m_layout = new PDFColumnLayout(this);
		m_layout.vOpen(m_doc);
		m_layout.vResize(getWidth(), getHeight());
		PDFGotoPage(m_last_pageno);
	}

	public void setLastPageNumber(int pageno)
	{
		m_last_pageno = pageno;
	}

	public void PDFGotoPage(int pageno)
	{
		if (m_layout == null || m_layout.vGetPage(pageno) == null) return;
		m_layout.vGotoPage(pageno);
		OnPageChanged(pageno);
	}

	/** Called when another page is shown; tells the listener. */
	public void OnPageChanged(int pageno)
	{
		m_last_pageno = pageno;
		if (m_listener != null) m_listener.OnPDFPageChanged(pageno);
	}

	public float PDFGetMinScale()
	{
		return m_layout.vGetMinScale();
	}

	public float PDFGetScale()
	{
		return m_layout.vGetScale();
	}

	public PDFLayout.PDFPos PDFGetPos(int vx, int vy)
	{
		return m_layout.vGetPos(vx, vy);
	}

	/** Zooms to zoom times the smallest scale, with PDF point pos (if any) at view point (vx, vy). */
	public void PDFSetZoom(int vx, int vy, PDFLayout.PDFPos pos, float zoom)
	{
		m_layout.vSetZoom(vx, vy, pos, zoom);
	}

	/**
	 * Performs the annotation being worked on: a check box or radio button is switched, then the
	 * page is drawn again and the listener told, and the work on the annotation ends.
	 */
	public void PDFPerformAnnot()
	{
		if (m_annot == null) return;
		int check = m_annot.GetCheckStatus();
		if (check >= 0) m_annot.SetCheckValue(check == 0);
		if (m_annot_page != null)
		{
			m_layout.vRenderSync(m_annot_page);
			if (m_listener != null) m_listener.OnPDFPageModified(m_annot_page.GetPageNo());
		}
		PDFEndAnnot();
	}

	/** Ends the work on the annotation. */
	public void PDFEndAnnot()
	{
		m_status = 0;
		m_annot = null;
		m_annot_page = null;
		m_annot_pos = null;
		m_annot_rect = null;
		m_annot_rect0 = null;
		invalidate();
	}

	/** Marks up the selected text. The stand-in selects no text, so there is none to mark up. */
	public boolean PDFSetSelMarkup(int type)
	{
		return false;
	}

	/** Runs the annotation's script. The stand-in has no script engine (see Global.sExecuteAnnotJS). */
	public void executeAnnotJS(Page.Annotation annot)
	{
	}

	/**
	 * Passes an event on to the view's own handling beyond the gesture detector. The stand-in
	 * has none, so this does nothing.
	 */
	public void ForwardMotionEvent(MotionEvent event)
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (m_layout == null) return false;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			m_hold_docx = m_layout.vGetX();
			m_hold_docy = m_layout.vGetY();
		}
		m_gesture.onTouchEvent(event);
		PDFLayout.PDFPos pos = m_layout.vGetPos(getWidth() / 2, getHeight() / 2);
		if (pos != null && pos.pageno != m_last_pageno) OnPageChanged(pos.pageno);
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (m_layout == null) return;
		m_layout.vResize(w, h);
		m_layout.vGotoPage(m_last_pageno);
	}

	/** Draws the text selection; the stand-in selects no text. */
	private void onDrawSelect(Canvas canvas)
	{
	}

	/** Draws a rectangle being added; the stand-in has no such mode. */
	private void onDrawRect(Canvas canvas)
	{
	}

	/** Draws an ellipse being added; the stand-in has no such mode. */
	private void onDrawEllipse(Canvas canvas)
	{
	}

	/** Frames the annotation being worked on. */
	private void onDrawAnnot(Canvas canvas)
	{
		if (m_annot_rect == null) return;
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		canvas.drawRect(m_annot_rect[0], m_annot_rect[1], m_annot_rect[2], m_annot_rect[3], paint);
	}

	/** Draws a line being added; the stand-in has no such mode. */
	private void onDrawLine(Canvas canvas)
	{
	}

	/** Draws a stamp being added; the stand-in has no such mode. */
	private void onDrawStamp(Canvas canvas)
	{
	}
}

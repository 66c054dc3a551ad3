/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.view;

import android.graphics.Canvas;
import android.view.View;

import com.radaee.pdf.Document;

/**
 * A layout places the pages of a document in a view and scrolls and zooms them; a subclass
 * decides where the pages go.
 */
public abstract class PDFLayout
{
	/** A point on a page: page number and PDF coordinates. */
	public static class PDFPos
	{
		public int pageno;
		public float x;
		public float y;
	}

	private VPage[] m_pages;
	private final View m_view;
	private int m_back_color = 0xFFCCCCCC;
	/** Scroll position, in pixels of the laid out document. */
	private int m_x;
	private int m_y;
	/** Zoom relative to the smallest scale. */
	private float m_zoom = 1;
	/** View size; set by the subclass's vLayout: document size, smallest and current scale. */
	protected int m_vw;
	protected int m_vh;
	protected int m_docw;
	protected int m_doch;
	protected float m_scale_min = 1;
	protected float m_scale = 1;

	protected PDFLayout(View view)
	{
		m_view = view;
	}

	/** Places the pages (skipping null ones) for the view size and m_zoom and sets the fields above. */
	protected abstract void vLayout(VPage[] pages, float zoom);

	private boolean layout()
	{
		if (m_pages == null) return false;
		vLayout(m_pages, m_zoom);
		m_x = Math.max(0, Math.min(m_x, m_docw - m_vw));
		m_y = Math.max(0, Math.min(m_y, m_doch - m_vh));
		return true;
	}

	public void vOpen(Document doc)
	{
		m_pages = new VPage[doc.GetPageCount()];
		for (int i = 0; i < m_pages.length; i++)
			m_pages[i] = new VPage(doc, i, (int) doc.GetPageWidth(i), (int) doc.GetPageHeight(i), null);
	}

	public void vClose()
	{
		m_pages = null;
	}

	public void vResize(int w, int h)
	{
		m_vw = w;
		m_vh = h;
		layout();
	}

	public void vSetBackColor(int color)
	{
		m_back_color = color;
		m_view.invalidate();
	}

	public int vGetX()
	{
		return m_x;
	}

	public int vGetY()
	{
		return m_y;
	}

	public float vGetScale()
	{
		layout();
		return m_scale;
	}

	public float vGetMinScale()
	{
		layout();
		return m_scale_min;
	}

	/** Returns the page, or null when pageno is out of range. */
	public VPage vGetPage(int pageno)
	{
		if (m_pages == null || pageno < 0 || pageno >= m_pages.length) return null;
		return m_pages[pageno];
	}

	/** Returns the page and PDF point under view point (vx, vy), or null when there are no pages. */
	public PDFPos vGetPos(int vx, int vy)
	{
		if (!layout()) return null;
		VPage hit = null;
		for (VPage vp : m_pages)
		{
			if (vp == null) continue;
			hit = vp;
			if (vy + m_y < vp.m_top + vp.m_ph) break;
		}
		if (hit == null) return null;
		PDFPos pos = new PDFPos();
		pos.pageno = hit.GetPageNo();
		pos.x = hit.ToPDFX(vx, m_x);
		pos.y = hit.ToPDFY(vy, m_y);
		return pos;
	}

	/** Scrolls page pageno to the top of the view. */
	public void vGotoPage(int pageno)
	{
		VPage vp = vGetPage(pageno);
		if (vp == null || !layout()) return;
		m_y = vp.m_top;
		layout();
		m_view.invalidate();
	}

	/** Zooms to zoom times the smallest scale and puts PDF point pos (if not null) at view point (vx, vy). */
	public void vSetZoom(int vx, int vy, PDFPos pos, float zoom)
	{
		m_zoom = zoom > 1 ? zoom : 1;
		if (!layout()) return;
		VPage vp = pos == null ? null : vGetPage(pos.pageno);
		if (vp != null)
		{
			m_x = (int) (vp.m_left + pos.x * m_scale) - vx;
			m_y = (int) (vp.m_top + (vp.m_h - pos.y) * m_scale) - vy;
			layout();
		}
		m_view.invalidate();
	}

	/** Scrolls so that the document point held at (holdx, holdy) moves by (dx, dy). */
	public boolean vFling(int holdx, int holdy, float dx, float dy, float vx, float vy)
	{
		m_x = (int) (holdx - dx);
		m_y = (int) (holdy - dy);
		layout();
		m_view.invalidate();
		return true;
	}

	/** The page is drawn plain in vDraw, so rendering it only asks for a redraw. */
	public void vRenderSync(VPage vp)
	{
		if (vp != null) m_view.invalidate();
	}

	public void vRenderAsync(VPage vp)
	{
		if (vp != null) m_view.postInvalidate();
	}

	public void vDraw(Canvas canvas, boolean zooming)
	{
		canvas.drawColor(m_back_color);
		if (!layout()) return;
		for (VPage vp : m_pages)
		{
			if (vp != null && vp.m_top + vp.m_ph > m_y && vp.m_top < m_y + m_vh)
				vp.vDraw(canvas, m_x, m_y);
		}
	}
}

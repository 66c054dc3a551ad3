/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.radaee.pdf.Document;

/**
 * One page as a layout places it: its PDF size, and its place and scale in the layout. The
 * stand-in draws it as a plain page.
 */
public class VPage
{
	private final int m_pageno;
	/** Page size in PDF units. */
	final float m_w;
	final float m_h;
	private final Paint m_paint;
	/** Place and size in the layout, in pixels, and the scale (pixels per PDF unit). */
	int m_left;
	int m_top;
	int m_pw;
	int m_ph;
	float m_scale = 1;

	/** paint fills the page; null for plain white. */
	VPage(Document doc, int pageno, int w, int h, Paint paint)
	{
		m_pageno = pageno;
		m_w = w;
		m_h = h;
		if (paint == null)
		{
			paint = new Paint();
			paint.setColor(Color.WHITE);
		}
		m_paint = paint;
	}

	public int GetPageNo()
	{
		return m_pageno;
	}

	/** PDF x of view x, with the layout scrolled to scrollx. */
	public float ToPDFX(float x, int scrollx)
	{
		return (x + scrollx - m_left) / m_scale;
	}

	/** PDF y (growing upward) of view y, with the layout scrolled to scrolly. */
	public float ToPDFY(float y, int scrolly)
	{
		return m_h - (y + scrolly - m_top) / m_scale;
	}

	void vLayout(int left, int top, float scale)
	{
		m_left = left;
		m_top = top;
		m_scale = scale;
		m_pw = (int) (m_w * scale);
		m_ph = (int) (m_h * scale);
	}

	void vDraw(Canvas canvas, int scrollx, int scrolly)
	{
		canvas.drawRect(m_left - scrollx, m_top - scrolly, m_left - scrollx + m_pw, m_top - scrolly + m_ph, m_paint);
	}
}

/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.view;

import android.view.View;

/**
 * The stand-in's one layout: pages one below the other, centred, the widest page filling the
 * view's width at the smallest scale.
 */
public class PDFColumnLayout extends PDFLayout
{
	private static final int GAP = 8;

	public PDFColumnLayout(View view)
	{
		super(view);
	}

	@Override
	protected void vLayout(VPage[] pages, float zoom)
	{
		float maxw = 0;
		for (VPage vp : pages)
			if (vp != null && vp.m_w > maxw) maxw = vp.m_w;
		m_scale_min = m_vw > 2 * GAP && maxw > 0 ? (m_vw - 2 * GAP) / maxw : 1;
		m_scale = m_scale_min * zoom;
		m_docw = Math.max(m_vw, (int) (maxw * m_scale) + 2 * GAP);
		int top = GAP;
		for (VPage vp : pages)
		{
			if (vp == null) continue;
			vp.vLayout((m_docw - (int) (vp.m_w * m_scale)) / 2, top, m_scale);
			top += vp.m_ph + GAP;
		}
		m_doch = top;
	}
}

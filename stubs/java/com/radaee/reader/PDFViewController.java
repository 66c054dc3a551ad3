/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.reader;

import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.radaee.pdf.Page;

/**
 * The controller of a PDFLayoutView: it follows the page shown in a page bar. The stand-in has
 * no tool bars and puts nothing into the layout (the app shows its own page bar). A tapped check
 * box or radio button is performed (switched); other taps on annotations and on blank space get
 * nothing further.
 */
public class PDFViewController
{
	private final PDFLayoutView m_view;
	private final SeekBar seek_page;

	public PDFViewController(RelativeLayout parent, PDFLayoutView view)
	{
		m_view = view;
		seek_page = new SeekBar(parent.getContext());
		seek_page.setMax(view.PDFGetDoc().GetPageCount() - 1);
	}

	public void OnAnnotTapped(Page.Annotation annot)
	{
		if (annot != null && annot.GetCheckStatus() >= 0) m_view.PDFPerformAnnot();
	}

	public void OnBlankTapped()
	{
	}

	public void OnSelectEnd()
	{
	}

	public void OnPageChanged(int pageno)
	{
		seek_page.setProgress(pageno);
	}
}

/*
 * Extends the Radaee view controller. Taps on form annotations whose name starts with one of four
 * prefixes are performed at once, and every other annotation tap goes to the base handling. The
 * page seek bar, read through ReflectionProcessor, is resized after the page count changes, and
 * its position is reported as the page number.
 */
package HelpLine.pdf.view.radaee.control;

import HelpLine.pdf.radaee.generic.ReflectionProcessor;

import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.reader.PDFViewController;

public class RadaeePDFViewController extends PDFViewController
{	
	public RadaeePDFViewController(RelativeLayout viewgroup, PDFLayoutView rvp)
	{
		super(viewgroup, rvp);
	}
	
	@Override
	public void OnAnnotTapped(Page.Annotation annot)
	{
		if( annot == null )
		{
			return;
		}
		// Uses the first non-null, non-empty value among the field name, the full field name and
		// the annotation name. When all three are empty, the tap is ignored.
		String iname = coalesceNonEmpty(annot.GetFieldName(), annot.GetFieldFullName(), annot.GetName());
		if( iname == null )
		{
			return;
		}
		
		PDFLayoutView view= (PDFLayoutView)ReflectionProcessor.getPrivateField(this, "m_view");
		if(view == null)
		{
			return;
		}
		
		// buttons, radio groups, signatures and check boxes are performed directly
		for(String coverName : new String[]{"Btn","Rdgrp","Sgntr","Chkbx"})
		{
			if( iname.startsWith(coverName) )
			{
				// Prefix matching is case-sensitive, so "btn..." falls through to the base
				// handling.
				view.PDFPerformAnnot();
				return;
			}
		}
		super.OnAnnotTapped(annot);
	}
	
	private String coalesceNonEmpty(String... target)
	{
		for(String arg : target)
		{
			if(arg != null && !arg.isEmpty())
			{
				return arg;
			}
		}
		
		return null;
	}
	
	public void Update()
	{
		SeekBar seek_page = (SeekBar) ReflectionProcessor.getPrivateField(this, "seek_page");
		PDFLayoutView view= (PDFLayoutView)ReflectionProcessor.getPrivateField(this, "m_view");
		if(view == null)
		{
			return;
		}
		// The seek bar is zero-based, so a document with 5 pages gives the range 0 to 4.
		seek_page.setMax(view.PDFGetDoc().GetPageCount() - 1);
	}
	
	public int getPageNumber()
	{
		SeekBar seek_page = (SeekBar) ReflectionProcessor.getPrivateField(this, "seek_page");
		return seek_page.getProgress();
	}
}

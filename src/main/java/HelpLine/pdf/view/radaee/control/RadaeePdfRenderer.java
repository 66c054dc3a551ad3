/*
 * Drives a Radaee layout view for a PdfDocument. RenderDocument stores the document and activity,
 * then builds the view: it opens the native document with a numbered cache file, wraps the view in
 * RadaeePDFViewController and adds it to the group given by setView. Layout events arrive through
 * the listener methods. Page edits, links, scripts and media go to the PdfActionProxy, annotation
 * and blank taps go to the controller, and a finished text selection opens a markup dialog. Render
 * requests made before the view exists are queued and replayed once it is built. Page insertion
 * and removal edit the layout's page array directly and then resize the controller's seek bar.
 */
package HelpLine.pdf.view.radaee.control;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.generic.SignatureHandler;
import HelpLine.pdf.radaee.documents.RadaeePdfDocument;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.radaee.generic.ReflectionProcessor;
import HelpLine.pdf.view.control.PdfRenderer;
import HelpLine.pdf.view.radaee.generic.PdfActionProxy;
import HelpLine.pdf.viewface.Renderer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.reader.PDFViewController;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import mch.careware.android.R;

public class RadaeePdfRenderer extends PdfRenderer implements PDFLayoutView.PDFLayoutListener, Renderer
{
	private RadaeePDFLayoutView		view;
	private ViewGroup viewGroup;
	private Activity 		 		context;
	private PDFViewController 		controller;
	private RadaeePdfDocument 		document;
	private SignatureHandler handler;
	private PDFLayoutView.PDFLayoutListener 		layoutListener;
	private boolean need_save_doc;
	/**
	 * Holds page numbers requested through Render while view is still null. Each number is stored
	 * once, and processRenderQueue replays them in request order.
	 */
	private ArrayList<Integer> renderQueue;
	private PdfActionProxy pdfActionProxy;
	
	public RadaeePdfRenderer(PdfActionProxy pdfActionProxy)
	{
		this.renderQueue = new ArrayList<Integer>();
		this.pdfActionProxy = pdfActionProxy;
	}
	
	private float lastZoom;
	private int lastPageNo;
	private long lastUpdated = System.currentTimeMillis();
	private PDFLayout.PDFPos lastPdfPos;
	public void UpdateLastZoomAndPosition()
	{
		long now = System.currentTimeMillis();
		// Allows at most one snapshot per 500 ms. lastUpdated starts at construction time, so a
		// call within the first half second, or 300 ms after the last snapshot, stores nothing.
		if(lastUpdated + 500 < now)
		{
			lastUpdated = now;
			float scaleMin = view.PDFGetMinScale();
			// Zoom is stored as a ratio to the minimum scale. For example, a scale of 3.0 with a
			// minimum of 1.5 stores 2.0.
			lastZoom = view.PDFGetScale() / scaleMin;
			// Records the document position under the view point (0,0).
			lastPdfPos = view.PDFGetPos(0,  0);
		}
	}
	
	@Override
	public void OnPDFPageModified(int pageno)
	{
		pdfActionProxy.modifiedPdf(pageno);
	}

	@Override
	public void OnPDFPageChanged(int pageno) 
	{	
		if( controller != null ) controller.OnPageChanged(pageno);
									
		// restore the last zoom and position when the same page is shown again
		if(pageno == lastPageNo && lastPdfPos != null )
		{
			view.PDFSetZoom(       0,       0, lastPdfPos, lastZoom);
		}
		lastPageNo = pageno;
	}
	
	@Override
	public void OnPDFAnnotTapped(VPage vp, Page.Annotation annot) 
	{
		if( controller != null )
		{
			controller.OnAnnotTapped(annot);
			// The snapshot is taken only after the controller has handled the tap.
			this.UpdateLastZoomAndPosition();
		}
	}

	@Override
	public void OnPDFBlankTapped() 
	{
		// The activity is told first, if it implements the listener, and the controller is told
		// after it.
		if( layoutListener != null )
		{
			layoutListener.OnPDFBlankTapped();
		}
		if( controller != null )
		{
			controller.OnBlankTapped();
		}
	}

	@Override
	public void OnPDFSelectEnd(final String text) 
	{
		LinearLayout sel_layout = (LinearLayout)LayoutInflater.
										from(context).inflate(R.layout.dlg_text, null);
		final RadioGroup rad_group = (RadioGroup)sel_layout.findViewById(R.id.rad_group);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Final copies let the button listener keep using the document, view and controller that
		// were present when the dialog opened, even after destroy clears the fields.
		final Activity context = this.context;
		final RadaeePdfDocument docRef = this.document;
		final PDFLayoutView viewRef = this.view;
		final PDFViewController controllerRef = this.controller;
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				boolean ret;
			
				ret = false;
				// Copy is tested before the writability check, so choosing it does not depend on
				// CanSave.
				if( rad_group.getCheckedRadioButtonId() == R.id.rad_copy )
				{
					Toast.makeText(context, "todo copy text:"+text, Toast.LENGTH_SHORT).show();
				}
				else if( !docRef.getNative().CanSave() )
				{
					Toast.makeText(context, "can't write or encrypted!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if( rad_group.getCheckedRadioButtonId() == R.id.rad_copy)
					{
						Toast.makeText(context, "todo copy text:"+text, Toast.LENGTH_SHORT).show();
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
			            ClipData clip = ClipData.newPlainText("Radaee", text); 
			            clipboard.setPrimaryClip(clip); 
					}
					else if( rad_group.getCheckedRadioButtonId() == R.id.rad_highlight )
					{
						// The checked radio button selects the markup code passed to
						// PDFSetSelMarkup. If none of these buttons is checked, ret stays false
						// and the failure toast is shown.
						ret = viewRef.PDFSetSelMarkup(0);
					}
					else if( rad_group.getCheckedRadioButtonId() == R.id.rad_underline )
					{
						ret = viewRef.PDFSetSelMarkup(1);
					}
					else if( rad_group.getCheckedRadioButtonId() == R.id.rad_strikeout )
					{
						ret = viewRef.PDFSetSelMarkup(2);
					}
					else if( rad_group.getCheckedRadioButtonId() == R.id.rad_squiggly )
					{
						ret = viewRef.PDFSetSelMarkup(4);
					}

					if( ret == false )
					{
						Toast.makeText(context, "add annotation failed!", Toast.LENGTH_SHORT).show();
					}
				}
				dialog.dismiss();
				
				// The controller is told that the selection ended only on OK; Cancel just closes
				// the dialog.
				if(controllerRef != null) controllerRef.OnSelectEnd();
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();	
			}
		});
		builder.setTitle("Process selected text");
		// Not cancelable, so the dialog closes only through OK or Cancel.
		builder.setCancelable(false);
		builder.setView(sel_layout);
		AlertDialog al_dlg = builder.create();
		al_dlg.show();
	}

	@Override
	public void OnPDFOpenURI(String uri) 
	{
		// Link, script, movie, sound, attachment and 3D actions are passed to the proxy unchanged.
		pdfActionProxy.urlClicked(uri);
	}

	@Override
	public void OnPDFOpenJS(String js) 
	{
		pdfActionProxy.processJavaScript(js);
	}

	@Override
	public void OnPDFOpenMovie(String fname) 
	{
		pdfActionProxy.openMovie(fname);
	}

	@Override
	public void OnPDFOpenSound(int[] paras, String fname) 
	{
		pdfActionProxy.openSound(paras, fname);
	}

	@Override
	public void OnPDFOpenAttachment(String fname) 
	{
		pdfActionProxy.openAttachment(fname);
	}

	@Override
	public void OnPDFZoomStart() {}

	@Override
	public void OnPDFZoomEnd() {}

	@Override
	public void OnPDFLongPressed(PDFLayout pdf_layout, float x, float y) {}

	@Override
	public boolean OnPDFDoubleTapped(PDFLayout pdf_layout, float x, float y) {return false;}

	@Override
	public void OnPDFOpen3D(String fname) 
	{
		pdfActionProxy.open3D(fname);
	}

	@Override
	public void RenderDocument(PdfDocument document, Activity context,
			SignatureHandler handler) {
		// The cast accepts only RadaeePdfDocument; any other PdfDocument throws ClassCastException
		// here.
		this.document = (RadaeePdfDocument)document;
		this.document.setRenderer(this);
		this.context = context;
        if( context instanceof PDFLayoutView.PDFLayoutListener )
        {
        	layoutListener = (PDFLayoutView.PDFLayoutListener)context;
        }
        
        this.handler = handler;	
		// setView must have been called first. initializeView adds the view to viewGroup and casts
		// viewGroup to RelativeLayout.
		this.initializeView();
	}
	
	/**
	 * A per-instance counter used in cache file names, formatted as eight hex digits. For example,
	 * 0 gives temp00000000.dat and 26 gives temp0000001a.dat.
	 */
	private int tmpIndex = 0;
	private void initializeView()
	{
		view = new RadaeePDFLayoutView(context);
        view.setRenderer(this);
        view.applyHandler(this.handler, this.document);
		document.getNative().SetCache(String.format("%s/temp%08x.dat", Global.tmp_path, tmpIndex));
        tmpIndex++;
        view.PDFOpen(document.getNative(), this);
        view.PDFSetView(3);
        
        controller = new RadaeePDFViewController((RelativeLayout)viewGroup, view);
 		need_save_doc = true;
        viewGroup.addView(view);
        // Runs last, once view is set, so that each replayed request takes the live branch of
        // Render.
        processRenderQueue();
	}
	
	// renders the pages requested before the view existed
	private void processRenderQueue()
	{
		for(Integer renderNo : this.renderQueue)
		{
			// Render(int) passes reuse as false, so each replayed page updates the view's last
			// page number. The last queued page therefore wins.
			this.Render(renderNo);
		}
	}

	@Override
	public void setReadonly(boolean isReadonly) 
	{
	}

	@Override
	public void setView(ViewGroup viewGroup) 
	{
		this.viewGroup = viewGroup;
	}

	@Override
	public void destroy() 
	{
		if(view != null) view.destroy();
		// With view cleared, later Render calls queue page numbers again instead of drawing. The
		// controller, context and handler are kept.
		this.view = null;
        this.document = null;
		this.layoutListener = null;
	}

	@Override
	public void ExecuteAnnotJS(Page.Annotation annot) 
	{
		if( view != null )
		{
			view.executeAnnotJS(annot);
		}
	}

	@Override		
	public void Render(int pageNumber) {
		this.Render(pageNumber, false);
	}
	
	@Override
	public void Render(int pageNumber, boolean reuse) 
	{
		// Without a view, the page number is queued; a number that is already queued is not added
		// twice.
		if(this.view == null && !this.renderQueue.contains(pageNumber))
		{
			this.renderQueue.add(pageNumber);
		}
		else if(this.view != null)
		{
			final PDFLayout m_layout = 
					(PDFLayout)ReflectionProcessor.getPrivateField(view, "m_layout");
			VPage vp = m_layout.vGetPage(pageNumber);
			PDFLayoutView.PDFLayoutListener listener = (PDFLayoutView.PDFLayoutListener)ReflectionProcessor.getPrivateField(view, "m_listener");
			// Requests an asynchronous render of the page on the view's own layout. The view's
			// listener is then told the page changed, provided the layout returned a page.
			m_layout.vRenderAsync(vp);
			if( listener != null && vp != null ) listener.OnPDFPageModified(vp.GetPageNo());
			// With reuse true, the view's last page number is left as it was.
			if(!reuse) view.setLastPageNumber(pageNumber);
			view.PDFSetView(3);
		}
	}

	@Override		
	public void AddNewPage(int pageNumber, int width, int height) 
	{
		PDFLayout m_layout = (PDFLayout) ReflectionProcessor.getPrivateField(view, "m_layout");
		VPage[] arr_old = (VPage[]) ReflectionProcessor.getPrivateField(m_layout, "m_pages");
		// The new array is one slot longer and starts with all the old pages in their original
		// slots.
		VPage[] arr_new = new VPage[arr_old.length+1];
		for(int i = 0; i < arr_old.length; i++)
		{
			arr_new[i] = arr_old[i];
		}
		// Appending at the end: with 3 pages and pageNumber 3, slots 0 to 2 keep the old pages and
		// slot 3 gets the new page.
		if(pageNumber == arr_new.length - 1)
		{
			arr_new[pageNumber] = this.newVPage(this.document, pageNumber, width, height);
		}
		else
		{
			// Inserting: pages from the end down to pageNumber move up one slot, and the new page
			// fills pageNumber. For example, inserting at 1 among 3 pages moves old page 2 to slot
			// 3 and old page 1 to slot 2, then puts the new page in slot 1.
			for(int i = arr_old.length - 1; i >= pageNumber; i--)
			{
				arr_new[i+1] = arr_old[i];
				if(i == pageNumber)
				{
					arr_new[i] = this.newVPage(this.document, pageNumber, width, height);
				}
				((RadaeePdfPage)this.document.getPages().toArray()[i]).setPageNumber(i);
			}
		}
		// The new array replaces the layout's pages. Update then recomputes the seek bar from the
		// document's page count, so the document must already count the added page.
		ReflectionProcessor.setPrivateField(m_layout, "m_pages", arr_new);
		((RadaeePDFViewController)controller).Update();
	}

	@Override		
	public void RemovePage(int pageNumber) 
	{
		PDFLayout m_layout = (PDFLayout) ReflectionProcessor.getPrivateField(view, "m_layout");
		VPage[] arr = (VPage[]) ReflectionProcessor.getPrivateField(m_layout, "m_pages");
		// Moves the pages after pageNumber down one slot within the same array. For example,
		// removing 1 from A,B,C,D places C and D in slots 1 and 2; the array length does not
		// change.
		System.arraycopy(arr, pageNumber + 1, arr, pageNumber, arr.length - 1 - pageNumber);
		ReflectionProcessor.setPrivateField(m_layout, "m_pages", arr);
		((RadaeePDFViewController)controller).Update();
	}
	
	// creates a VPage through its non-public constructor
	private VPage newVPage(RadaeePdfDocument document, int pageNumber, int width, int height)
	{
		Constructor[] constructors = VPage.class.getDeclaredConstructors();
        // Uses the first declared constructor, made accessible, with the native document, page
        // number, width, height and a null fifth argument. Any reflection failure prints the stack
        // trace and returns null.
        Constructor constructor = constructors[0];
        for(int i = 0; i < constructors.length; i++){
            constructors[i].getParameterTypes();
        }
        constructor.setAccessible(true);
		try {
			return (VPage)constructor.newInstance(document.getNative(),pageNumber, width, height, null);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public void goToPage(int pageIndex) 
	{
		// Unlike Render, this method and the page count queries use view directly, so they need
		// RenderDocument to have run first.
		this.view.PDFGotoPage(pageIndex);
	}

	@Override
	public void Rerender(int renderNumber) 
	{
		if(view != null)  view.ReRender(renderNumber);
	}

	@Override
	public void onPDFPageRendered(int pageNumber) {}

	@Override
	public void onPDFCacheRendered(int pageNumber) {}

	@Override
	public void onPDFPageDisplayed(Canvas canvas, VPage page) {}

	
	@Override
	public int getPageNumber() 
	{
		return this.view.getPageNo();
	}

	@Override
	public void onPDFSearchFinished(boolean bSuc) {}

	@Override
	public int getPageNumberCount() 
	{
		return this.view.PDFGetDoc().GetPageCount();
	}
}

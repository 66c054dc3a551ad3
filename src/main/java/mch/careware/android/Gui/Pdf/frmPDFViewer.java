/*
 * Shows one PDF file, named by the form model, in a full-screen activity. onCreate gets the
 * renderer and attaches it to the container view, then initializeView loads the document and
 * renders it, with this activity acting as both layout listener and signature handler. The page
 * seek bar, the page number label and the renderer's page-change callback keep the current page in
 * step with each other. A tap on a blank area shows or hides the bottom bar. When a camera or
 * gallery image result arrives, the photo is placed on a newly appended page: it is rotated to
 * match the page's orientation, scaled to fit the page and centred on it. Most other listener and
 * signature callbacks do nothing.
 */
package mch.careware.android.Gui.Pdf;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.documents.PdfDocumentConstructors;
import HelpLine.pdf.documents.PdfDocumentFactory;
import HelpLine.pdf.documents.PdfPage;
import HelpLine.pdf.fields.PdfFieldSignature;
import HelpLine.pdf.generic.SignatureCallback;
import HelpLine.pdf.generic.SignatureHandler;
import HelpLine.pdf.infrastructure.generic.ApplicationBase;
import HelpLine.pdf.infrastructure.models.FormModel;
import HelpLine.pdf.infrastructure.pdf.PdfViewActivity;
import HelpLine.pdf.view.control.PdfRenderer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import java.io.IOException;

import mch.careware.android.R;
import mch.careware.android.Utils.LocaleUtils;

public class frmPDFViewer extends PdfViewActivity implements PDFLayoutView.PDFLayoutListener, SignatureHandler {

	/**
	 * onActivityResult compares against these request codes to tell a camera capture from a
	 * gallery pick.
	 */
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
	private final static int CHOOSE_IMAGE_REQUEST_CODE = 2;
	/**
	 * The menu ids are offset from Menu.FIRST so the two values stay distinct.
	 */
	protected static final int MENU_SAVE = Menu.FIRST;
	protected static final int MENU_SAVE_TO_REGISTRATION = Menu.FIRST+1;
	/**
	 * Set in onCreate before initializeView runs; the seek bar listener checks it for null before
	 * using it.
	 */
	private PdfRenderer renderer;
	/**
	 * Loaded in initializeView; onActivityResult appends pages to it, and OnPDFPageChanged reads
	 * its page count.
	 */
	private PdfDocument document;
	private boolean initialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The renderer must exist before setView and initializeView, because both of them use it.
		renderer = ApplicationBase.getPdfRenderer(this);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.pdf_viewmode);
		// The container must be set before initializeView renders the document into it.
		renderer.setView((ViewGroup) withId(R.id.pdfContainer));
		this.initializeView();
		// An alpha of 230 out of 255 makes the bottom bar slightly see-through. This line runs
		// even if initializeView has already called finish.
		findViewById(R.id.bottomLayout).getBackground().setAlpha(230);
	}

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before it is attached, so resources resolve in the chosen
        // locale.
        Context context = LocaleUtils.updateLocale(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }

	private long getAppointmentInternalId() {
		FormModel model = (FormModel) getModel();
		return model.getAppointmentInternalId();
	}
	
	/**
	 * The path and the name are joined without a separator, so the path must already end with one
	 * (for example "/data/" + "a.pdf").
	 */
	private String getFullWorkingFileName() {
		FormModel model = (FormModel) getModel();
		return model.getWorkingFilePath() + model.getWorkingFileName();			
	}

	@Override
	public void initializeView() {
		// Any failure while loading or rendering is printed, and the activity is then closed.
		try	{
			super.initializeView();
			SeekBar seekBar = ((SeekBar)findViewById(R.id.seekBarPage));
			// The renderer jumps to a page only when the drag is released, while the label follows
			// every change of progress.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (renderer != null) {
						// Progress is a 0-based page index; the label shows it plus one.
						renderer.goToPage(seekBar.getProgress());
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {				
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					((TextView)findViewById(R.id.pageNumber)).setText(Integer.toString(progress + 1));
				}
			}		);
			
			FormModel model = (FormModel) getModel();
			// Names longer than 30 characters are cut to 22 characters plus "...", so a
			// 40-character name shows as 25 characters.
			String displayFileNameString = this.getDisplayFileNameString();
			((TextView)findViewById(R.id.pdfFileName)).setText((displayFileNameString.length() > 30) ? displayFileNameString.substring(0, 22) + "..." : displayFileNameString);			

			String pdfSourceFile = model.getFilePath() + model.getFileName();

			// The concrete document class is chosen by the application's framework name and is
			// then built through its File constructor with the source path.
			Class <? extends PdfDocument >pdfDocumentClass = PdfDocumentFactory.resolveDocumentType(ApplicationBase.getFrameworkName());
			PdfDocumentConstructors.getFor(pdfDocumentClass, PdfDocumentConstructors.File);
			this.document = PdfDocumentConstructors.getInstanceFor(pdfDocumentClass, PdfDocumentConstructors.File, pdfSourceFile);
			this.document.initialize();
			// Passing this activity registers it for both the layout callbacks and the signature
			// callbacks.
			renderer.RenderDocument(document, this, this);
			// The document is marked read-only only after rendering has started.
			this.document.setIsReadonly(true);
			
		} catch(Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// photo stays null unless one of the two image results below succeeds; a null photo adds
		// no page.
		Bitmap photo = null;
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
		    // A camera capture returns its bitmap in the "data" extra of the result intent.
		    photo = (Bitmap) data.getExtras().get("data"); 
		}
		if (requestCode == CHOOSE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
			Uri selectedImage = data.getData();
			try {
				// On an IOException the trace is printed and photo stays null, so nothing is
				// added.
				photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (requestCode == CHOOSE_IMAGE_REQUEST_CODE || requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (photo != null) {
	    			final PdfDocument document = this.document;
	    			// Using the current page count as the index appends the new page at the end.
	    			final PdfPage page = document.addPage(this.document.getPages().size());
		    		boolean inLandScapeMode = page.GetWidth() > page.GetHeight();
		    		// The photo is turned 90 degrees when its orientation differs from the page's,
		    		// so a landscape photo on a portrait page is rotated first.
		    		Bitmap bitMap = fitPictureToOrientation(photo, inLandScapeMode);
		    		float factorWidth = bitMap.getWidth();
		    		float factorHeight = bitMap.getHeight();
	    			float widthFactor = page.GetWidth() / factorWidth;
	    			float heightFactor = page.GetHeight() / factorHeight;
		    		if (widthFactor != 1.0F || heightFactor != 1.0F) {
		    			// The smaller ratio keeps the aspect ratio and makes the image fit inside
		    			// the page; factors above 1 enlarge it. Example: a 200x300 image on a
		    			// 600x800 page gives 3 and 2.667, so it becomes 533x800.
		    			float factor = (widthFactor < heightFactor) ? widthFactor : heightFactor;
		    			factorWidth = factorWidth * factor;
		    			factorHeight = factorHeight * factor;
		    			// Casting to int truncates, so the stored size can be up to a pixel
		    			// smaller than the exact product.
		    			int width = (int) factorWidth;
		    			int height = (int) factorHeight;
		    			bitMap = scaleTo(bitMap, width, height);
		    			bitMap = Bitmap.createScaledBitmap(bitMap, width, height, false);
		    		}
		    		float left = factorWidth / 2;
		    		float top = factorHeight / 2; 
		    		// Centring on the page: for a page width of 600 and an image width of 533,
		    		// left = 300 - 266.5 = 33.5 and top = 0.
		    		left = page.GetWidth() / 2.0F - left;
		    		top = page.GetHeight() / 2.0F - top;
		    		float right = left + factorWidth;
		    		float bottom = top + factorHeight;
		    		final Rect rect = new Rect();
		    		rect.Left = left;
		    		rect.Top = top;
		    		rect.Right = right;
		    		rect.Bottom = bottom;
		    		// The rectangle is passed to the page as left, top, right, bottom in page
		    		// units.
		    		page.addImage(bitMap, new float[] {rect.Left, rect.Top, rect.Right, rect.Bottom});
				}
			}
		}
	}
	
    /**
     * A plain holder for the four edges of the image's placement rectangle.
     */
    private class Rect {
		
		float Left;
		float Top;
		float Right;
		float Bottom;
    }

	/**
	 * Draws the source bitmap scaled about the centre of a new ARGB_8888 bitmap. Example: a
	 * 200x300 source into 533x800 gives pivot (266.5, 400) and a draw offset of (166.5, 250), and
	 * scaling that about the pivot fills the destination. The source size is halved with integer
	 * division.
	 */
	private Bitmap scaleTo(Bitmap bitMap, int width, int height) {
		Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		final float ratioX = (float) width / bitMap.getWidth();
		final float ratioY = (float) height / bitMap.getHeight();
		final float pivotX = width / 2.0F;
		final float pivotY = height / 2.0F;

		final Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(ratioX, ratioY, pivotX, pivotY);

		final Canvas canvas = new Canvas(dest);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bitMap, pivotX - bitMap.getWidth() / 2, pivotY - bitMap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

		return dest;
	}
	


    /**
     * The local flag describes the bitmap, not the page. A square bitmap counts as portrait, since
     * width > height is false.
     */
    private Bitmap fitPictureToOrientation(Bitmap bitMap, boolean orientationIsLandScape) {
		boolean pageIsInLandScapeMode = (bitMap.getWidth() > bitMap.getHeight());
		boolean rotate = pageIsInLandScapeMode != orientationIsLandScape;
		if (rotate) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// The rotated copy has its width and height swapped.
			bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
		}
		return bitMap;
	}

	/**
	 * The factors are multipliers, not target sizes: 0.5 and 0.5 turn a 400x300 bitmap into
	 * 200x150.
	 */
	private Bitmap resizePicture(Bitmap bitMap, float factorWidth, float factorHeight) {
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(factorWidth, factorHeight);

		return Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
	}

	@Override
	public void onBackPressed() {
    	// Back closes the activity directly, with no base-class handling.
    	finish();
	}
	
	/**
	 * This and the other empty callbacks below satisfy the listener interface; those events have
	 * no effect in this viewer.
	 */
	@Override
	public void OnPDFAnnotTapped(VPage arg0, Page.Annotation arg1) {
		
	}

	@Override
	public void OnPDFBlankTapped() {
		
		View theBottomLayout = findViewById(R.id.bottomLayout);
		// Each tap on a blank area toggles the bottom bar.
		if(theBottomLayout.getVisibility() == View.VISIBLE) {
			// GONE, unlike INVISIBLE, also frees the bar's space in the layout.
			theBottomLayout.setVisibility(View.GONE);
		} else {
			theBottomLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean OnPDFDoubleTapped(PDFLayout arg0, float arg1, float arg2) {
		// Always returns false and does nothing else.
		return false;
	}

	@Override
	public void OnPDFLongPressed(PDFLayout arg0, float arg1, float arg2) {
		
	}

	@Override
	public void OnPDFOpen3D(String arg0) {
		
	}

	@Override
	public void OnPDFOpenAttachment(String arg0) {
		
	}

	@Override
	public void OnPDFOpenJS(String arg0) {
		
	}

	@Override
	public void OnPDFOpenMovie(String arg0) {
		
	}

	@Override
	public void OnPDFOpenSound(int[] arg0, String arg1) {
		
	}

	@Override
	public void OnPDFOpenURI(String arg0) {
		
	}

	@Override
	public void OnPDFPageChanged(int pageNumber) {
		SeekBar seekBar = ((SeekBar)findViewById(R.id.seekBarPage));
		TextView pageNumberTextView = (TextView)findViewById(R.id.pageNumber);
		// The maximum is reset on every page change, so pages appended from photos become
		// reachable; it is count - 1 because progress is 0-based.
		seekBar.setMax(this.document.getPages().size() - 1);
		seekBar.setProgress(pageNumber);
		pageNumberTextView.setText(Integer.toString(pageNumber + 1));
	}

	@Override
	public void OnPDFPageModified(int arg0) {
		
	}

	@Override
	public void OnPDFSelectEnd(String arg0) {
		
	}

	@Override
	public void OnPDFZoomEnd() {
		
	}

	@Override
	public void OnPDFZoomStart() {
		
	}

	@Override
	public void onPDFCacheRendered(int arg0) {
		
	}

	@Override
	public void onPDFPageDisplayed(Canvas arg0, VPage arg1) {
		
	}

	@Override
	public void onPDFPageRendered(int arg0) {
		
	}

	@Override
	public void onPDFSearchFinished(boolean arg0) {
		
	}



	/**
	 * Signature requests are ignored, and removing signatures does nothing.
	 */
	@Override
	public void HandleSignature(SignatureCallback callback, PdfFieldSignature signature) {
	}

	@Override
	public void removeAllSignatures() {
	}
}

/*
 * Provides the shared base for PDF viewer screens. It closes itself when no model is available and
 * shows the model's display file name, cut to fit its label both on first layout and after
 * configuration changes. It refreshes form fields from a document model rebuilt from cached
 * metadata, optionally after asking the user first. It also builds an options menu that is shown
 * either through the platform menu or through a popup from a layout button. Subclasses supply the
 * menu items through setupMenu and handle them in onOptionsItemSelected.
 */
package HelpLine.pdf.infrastructure.pdf;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.documents.PdfDocumentModelAdapter;
import HelpLine.pdf.infrastructure.generic.ObjectCache;
import HelpLine.pdf.infrastructure.models.DocumentModel;
import HelpLine.pdf.infrastructure.models.FormModel;
import HelpLine.pdf.view.radaee.generic.PdfActionProxy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mch.careware.android.Global;
import mch.careware.android.Gui.Pdf.AppointmentMetaData;
import mch.careware.android.R;
import mch.careware.android.Utils.DocumentModelFactory;
import mch.careware.android.Utils.MenuButtonHelper;

@SuppressLint("NewApi")
public abstract class PdfViewActivity extends PdfActivity implements PdfActionProxy {
    private static final int REMOVE_ALL_SIGNATURES = 0;
    private ViewTreeObserver.OnGlobalLayoutListener fileNameLayoutListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a model there is nothing to display, so the activity closes right after base
        // creation.
        if (getModel() == null) {
            this.finish();
            return;
        }
    }

    protected String getDisplayFileNameString() {

        // The model is cast to FormModel. A null model closes the activity and yields an empty
        // string, so callers can still lower-case and measure the result.
        FormModel formModel = (FormModel) this.getModel();
        if (formModel == null) {
            this.finish();
            return "";
        }
        return formModel.getDisplayFileName();
    }

    /**
     * Refreshes only on "yes"; "no" dismisses the dialog without changing the document.
     */
    protected void askUserForRefreshDocument(final PdfDocument document, final ArrayList<String> fieldsToRefresh, final int toastMsg) {
        new AlertDialog.Builder(PdfViewActivity.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.attachments_form_fields_update_header)
                .setMessage(R.string.attachments_form_fields_update_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        refreshDocument(document, fieldsToRefresh, toastMsg);
                    }

                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                }).show();
    }

    protected void refreshDocument(PdfDocument document, ArrayList<String> fieldsToRefresh, int toastMsg) {
        DocumentModel doc;
        ArrayList<Integer> refreshedPages = new ArrayList<Integer>();
        int refreshedPageCount = 0;

        // The intent carries an ObjectCache key under this extra name, and -1 means it is missing.
        // The key is resolved to appointment metadata, and a fresh document model is built from it
        // on every call.
        int oid = getIntent().getIntExtra("PDFDocumentModelMetaData", -1);
        if (oid == -1) {
            finish();
            return;
        }

        // Parsing document model
        doc = DocumentModelFactory.buildDocumentModelFromMeta(PdfViewActivity.this, (AppointmentMetaData) ObjectCache.get(oid));
        refreshedPages = refreshDocument(document, fieldsToRefresh, doc);

        refreshedPageCount = refreshedPages.size();
        // With a null field list (refresh everything), the toast appears only if at least one page
        // was written. With an explicit non-empty list it appears whatever the page count, and a
        // toastMsg of 0 suppresses it in both cases.
        if (((fieldsToRefresh == null) && ((refreshedPageCount > 0)) && (toastMsg != 0))) {
            Toast toast = Toast.makeText(Global.getGlobalApplicationContext(), toastMsg, Toast.LENGTH_LONG);
            toast.show();

        } else if ((toastMsg != 0) && (fieldsToRefresh != null) && (fieldsToRefresh.size() != 0)) {
            Toast toast = Toast.makeText(Global.getGlobalApplicationContext(), toastMsg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Writes the single model into the document's fields through PdfDocumentModelAdapter and
     * returns the numbers of the pages it changed. On any exception a dialog is shown and an empty
     * list is returned, so the caller simply reports no refreshed pages.
     */
    protected ArrayList<Integer> refreshDocument(PdfDocument document, ArrayList<String> fieldsToRefresh, DocumentModel doc) {
        ArrayList<Integer> refreshedPages = new ArrayList<Integer>();

        try {
            PdfDocumentModelAdapter writerRaw = new PdfDocumentModelAdapter();
            refreshedPages = writerRaw.WriteToDocument(new ArrayList<Object>() {{
                add(doc);
            }}, document.getFields(), fieldsToRefresh);
        } catch (Exception ex) {
            new AlertDialog.Builder(PdfViewActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.load_refreshfailed)
                    .setMessage(R.string.attachments_form_fields_updated_failed)
                    .show();
            ex.printStackTrace();
        }
        return refreshedPages;
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        // The width is captured before the new configuration is laid out. The listener then reacts
        // only once the label's width actually differs, which is the point when re-fitting the
        // text makes sense.
        final TextView textView = (TextView) findViewById(R.id.pdfFileName);
        int oldheight = textView.getHeight();
        final int oldwidth = textView.getWidth();

        // Drops any listener left from an earlier change that never fired, so repeated rotations
        // do not stack several listeners.
        if (fileNameLayoutListener != null)
            textView.getViewTreeObserver().removeOnGlobalLayoutListener(fileNameLayoutListener);
        fileNameLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newwidth = textView.getWidth();
                if (newwidth != oldwidth) {
                    // One-shot listener: it removes itself before reformatting so later layout
                    // passes do not trim the text again.
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    String val = getDisplayFileNameString();
                    if (val.toLowerCase().endsWith(".pdf"))
                        val = val.substring(0, val.length() - 4);
                    textView.setText(val);
                    float textwidth = textView.getPaint().measureText(val);
                    boolean truncated = false;
                    // Drops one character at a time until the text is narrower than the label,
                    // then swaps the last three remaining characters for "...". For example,
                    // "Quarterly report.pdf" first loses ".pdf", and if "Quarterly report" is
                    // still too wide it is shortened until it fits, then ends in "...".
                    while (textwidth >= textView.getMeasuredWidth()) {
                        val = val.substring(0, val.length() - 1);
                        textView.setText(val);
                        textwidth = textView.getPaint().measureText(val);
                        truncated = true;
                    }
                    if (truncated) {
                        val = val.substring(0, val.length() - 3) + "...";
                        textView.setText(val);
                    }
                }
            }
        };
        textView.getViewTreeObserver().addOnGlobalLayoutListener(fileNameLayoutListener);

        super.onConfigurationChanged(newconfig);
    }

    public abstract void removeAllSignatures();

    @Override
    public void setContentView(int layoutResID) {
        // The menu button lives in the layout, so its visibility can only be set after the content
        // view exists. Each layout passed here must contain R.id.ButtonMenu.
        super.setContentView(layoutResID);
        HideShowMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time, and returning false when setupMenu adds nothing keeps an
        // empty menu from opening.
        return CreateMenu(menu).size() > 0;
    }


    private void HideShowMenu() {
        final ImageButton btn = (ImageButton) findViewById(R.id.ButtonMenu);
        // MenuButtonHelper decides whether an on-screen button is needed. When it is, the button
        // opens the same menu as a popup.
        if (MenuButtonHelper.NeedsMenuButton(this)) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPopupMenuFromMenu(v);
                }
            });

        } else btn.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handles no items; subclasses override this to act on entries from both the
        // options menu and the popup.
        return false;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void ShowPopupMenuFromMenu(View anchor) {
        // PopupMenu only exists from Honeycomb on; on older versions tapping the button does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PopupMenu popup = new PopupMenu(PdfViewActivity.this, anchor);
            CreateMenu(popup.getMenu());

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Routes popup selections through onOptionsItemSelected, so each item is
                    // handled in one place whichever menu showed it.
                    return onOptionsItemSelected(item);
                }
            });
            popup.show();//showing popup menu

        }
    }

    private Menu CreateMenu(Menu menu) {
        // Clearing first stops items from piling up when the same Menu object is prepared more
        // than once.
        menu.clear();
        return setupMenu(menu);
    }

    protected Menu setupMenu(Menu menu) {
        return menu;
    }

    public void initializeView() {
        // The work is posted to the label so it runs after layout, when getMeasuredWidth gives a
        // real width to fit against. Any exception is swallowed, leaving whatever text was last
        // set.
        final TextView textView = (TextView) findViewById(R.id.pdfFileName);
        textView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String val = getDisplayFileNameString();
                    if (val.toLowerCase().endsWith(".pdf"))
                        val = val.substring(0, val.length() - 4);
                    textView.setText(val);
                    float textwidth = textView.getPaint().measureText(val);
                    boolean truncated = false;
                    while (textwidth >= textView.getMeasuredWidth()) {
                        val = val.substring(0, val.length() - 1);
                        textView.setText(val);
                        textwidth = textView.getPaint().measureText(val);
                        truncated = true;
                    }
                    if (truncated) {
                        val = val.substring(0, val.length() - 3) + "...";
                        textView.setText(val);
                    }
                } catch (Exception ex) {
                }
            }

        });
    }

    /**
     * The viewer callbacks from PdfActionProxy below are empty, so these actions have no effect
     * unless a subclass overrides them.
     */
    @Override
    public void processJavaScript(String script) {
    }

    @Override
    public void openMovie(String filename) {
    }

    @Override
    public void modifiedPdf(int page) {
    }

    @Override
    public void urlClicked(String url) {
    }

    @Override
    public void openSound(int[] buffer, String param) {
    }

    @Override
    public void open3D(String param) {
    }

    @Override
    public void openAttachment(String param) {
    }

}

package mch.careware.android.Gui.Forms;

import HelpLine.Application.Controls.SignatureControl;
import HelpLine.Application.Events.SignatureTouchListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mch.careware.android.Gui.BaseFragmentActivity;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StringUtils;

/**
 * A class that represents an activity allowing the user to put his signature.
 */
public class FormSetSignatureView extends BaseFragmentActivity implements View.OnClickListener, SignatureTouchListener {

    // ------------------------------- Constants -------------------------------
    public static final String BUNDLE_RESULT = "signature";     // The value key of the bundle when returning
    /**
     * Optional; the layout's own header text stays when it is missing or blank.
     */
    public static final String BUNDLE_TITLE = "title";          // The title key of the bundle when passing
    /**
     * Required when starting; it is returned unchanged with the result.
     */
    public static final String BUNDLE_SCOPE = "scope";
    // -------------------------------------------------------------------------

    // ------------------------------- Members -------------------------------
    private TextView titleView;                     // A TextView containing the control's title.
    private Button saveButton;                      // A button that when clicked will save the signature.
    private Button resetButton;                     // A button that when clicked will reset the current canvas.
    private LinearLayout signatureContainer;        // A layout view acting as a container for the canvas.
    private SignatureControl signatureControl;      // A canvas object allowing for the signature (touch controls).
    private String title;                           // A string containing the title.
    private String scope;
    // -------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Checks if the app was killed and returns if it was
        if(SavedInstanceHelper.AppWasKilled(this, savedInstanceState)){
            return;
        }

        setContentView(R.layout.formsignatureview);

        // A bundle without a scope calls finish. The rest of onCreate still runs, because finish
        // only takes effect later.
        if (!readBundle())
        {
            finish();
        }

        readUI();
        setUI();
        setListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The control is created on the first resume only; later resumes keep the existing
        // drawing.
        if (signatureControl == null)
        {
            createSignatureControl();
        }
    }

    /**
     * Reads the passed bundle with the intent.
     */
    private boolean readBundle()
    {
        Bundle b = getIntent().getExtras();

        if (b == null)
        {
            return false;
        }
        // Scope is required, while title is optional.
        if (!b.containsKey(BUNDLE_SCOPE))
        {
            return false;
        }
        scope = b.getString(BUNDLE_SCOPE);

        if (b.containsKey(BUNDLE_TITLE))
        {
            title = b.getString(BUNDLE_TITLE);
        }

        return true;
    }

    /**
     * Read and save the Controls that will be accessed later.
     */
    private void readUI()
    {
        titleView = (TextView) findViewById(R.id.formSignatureHeader);
        saveButton = (Button) findViewById(R.id.buttonSave);
        resetButton = (Button) findViewById(R.id.buttonReset);
        signatureContainer = (LinearLayout) findViewById(R.id.signatureContainer);
    }

    /**
     * Set the title if one was passed.
     */
    private void setUI()
    {
        if (!StringUtils.IsNullOrWhiteSpace(title) && titleView != null) titleView.setText(title);
    }

    /**
     * Set the listeners for the Controls that will be accessed later.
     */
    private void setListeners()
    {
        if (saveButton != null)
        {
            saveButton.setOnClickListener(this);
        }

        if (resetButton != null)
        {
            resetButton.setOnClickListener(this);
        }
    }

    /**
     * Create a new signature control and add it to the container.
     */
    private void createSignatureControl()
    {
        if (signatureContainer == null)
        {
            return;
        }

        // Passes the screen density to the control.
        signatureControl = new SignatureControl(this, null, this.getResources().getDisplayMetrics().density);
        signatureControl.setOnSignatureTouchListener(this);
        // Gives the canvas a white background.
        signatureControl.setBackgroundColor(ColorHelper.getColor(this, R.color.white));

        // Fills the whole container.
        signatureContainer.addView(signatureControl, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonReset:
                resetSignature();
                break;
            case R.id.buttonSave:
                saveSignature();
                break;
        }
    }

    /**
     * A signature reset. Clears the canvas.
     */
    private void resetSignature()
    {
        if (signatureControl != null)
        {
            signatureControl.clear();
        }
    }

    /**
     * A save function. Called when the save button is clicked.
     */
    private void saveSignature()
    {
        // Does nothing before the control has been created.
        if (signatureControl == null || signatureContainer == null)
        {
            return;
        }

        String signatureBase64 = signatureControl.getBase64Image(signatureContainer);

        // A null or blank image counts as a failed save.
        if (StringUtils.IsNullOrWhiteSpace(signatureBase64))
        {
            saveFailed();
        }
        else
        {
            saveSucceeded(signatureBase64);
        }
    }

    /**
     * A function invoked when there was a problem on saving the signature.
     */
    private void saveFailed()
    {
        // A failed save still returns RESULT_OK, but with a null signature, so callers must check
        // the value.
        Intent i = new Intent();
        i.putExtra(BUNDLE_RESULT, (String)null);
        i.putExtra(BUNDLE_SCOPE, scope);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * A function invoked on successful signature save.
     * @param signature The base64 representation of the signature image.
     */
    private void saveSucceeded(String signature)
    {
        Intent i = new Intent();
        i.putExtra(BUNDLE_RESULT, signature);
        i.putExtra(BUNDLE_SCOPE, scope);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Save and reset are enabled only while something is drawn.
     */
    @Override
    public void onSignaturePathUpdated(boolean isEmpty)
    {
        if (saveButton != null)
        {
            saveButton.setEnabled(!isEmpty);
        }

        if (resetButton != null)
        {
            resetButton.setEnabled(!isEmpty);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the view references once the activity is destroyed.
        saveButton = null;
        resetButton = null;
        signatureControl = null;
    }
}

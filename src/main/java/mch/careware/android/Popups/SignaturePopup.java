package mch.careware.android.Popups;

import HelpLine.Application.Controls.SignatureControl;
import HelpLine.pdf.infrastructure.ActivityBase;
import HelpLine.pdf.infrastructure.models.SignatureModel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import mch.careware.android.R;

/**
 * Lets the user sign a signature field of a PDF form. Save hands the drawing view to the model's
 * callback, which reads the image from it and applies it to the field; an empty drawing removes
 * the signature. Cancel leaves the field as it was.
 */
public class SignaturePopup extends ActivityBase implements View.OnClickListener {

	private SignatureControl signatureControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Without a model there is no field to sign.
		if (getModel() == null) {
			finish();
			return;
		}

		setContentView(R.layout.signaturepopup);
		setFinishOnTouchOutside(false);

		// The callback counts pure white pixels as empty, so the background must be exactly white.
		signatureControl = new SignatureControl(this, null, getResources().getDisplayMetrics().density);
		signatureControl.setBackgroundColor(Color.WHITE);
		LinearLayout container = (LinearLayout) findViewById(R.id.signatureContainer);
		container.addView(signatureControl, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		findViewById(R.id.buttonSave).setOnClickListener(this);
		findViewById(R.id.buttonReset).setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonSave) {
			SignatureModel model = getModel();
			model.getCallback().processSignature(signatureControl, model.getSignature());
			finish();
		} else if (v.getId() == R.id.buttonReset) {
			signatureControl.clear();
		} else if (v.getId() == R.id.buttonCancel) {
			finish();
		}
	}
}

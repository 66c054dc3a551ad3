/*
 * Runs the signing screen: a SignatureControl fills the container, and its listener callback turns
 * the save button on only while the drawing has strokes. Save first finds the registration with
 * FindRecorded and then calls StoreSignature. StoreSignature renders the view into a bitmap,
 * writes it through AttachmentUtils, and adds the attachment row and its upload action. Reset
 * clears only the drawing, while Cancel returns RESULT_CANCELED.
 */
package mch.careware.android.Gui;

import HelpLine.Application.Controls.SignatureControl;
import HelpLine.Application.Events.SignatureTouchListener;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachments.SignatureMode;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.LogUtils;

/**
 * Lets the client sign for an appointment or registration (extra "internalItemID"). The signature
 * is stored as a signed PNG attachment of the registration and queued for upload; RESULT_OK means
 * it was stored. Without a registration to attach it to nothing is stored.
 */
public class frmSignature extends BaseFragmentActivity implements View.OnClickListener, SignatureTouchListener {

	/**
	 * Sync action code that queues a registration attachment for upload; AttachmentAddUtils uses
	 * the same value.
	 */
	private static final int SYNC_UPLOAD_RECORDED_ATTACHMENT = 13;
	/**
	 * Name recorded with the attachment; the file on disk is named after the identifier instead.
	 */
	private static final String SIGNATURE_FILE_NAME = "signature.png";

	private long internalItemID;
	private SignatureControl signatureControl;
	private Button saveButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmsignature);

		Bundle extras = getIntent().getExtras();
		// A missing bundle or key gives 0, which FindRecorded rejects, so Save then cancels.
		internalItemID = extras != null ? extras.getLong("internalItemID", 0) : 0;

		signatureControl = new SignatureControl(this, null, getResources().getDisplayMetrics().density);
		// View.draw also paints the background, so the stored PNG is white behind the strokes
		// rather than transparent.
		signatureControl.setBackgroundColor(Color.WHITE);
		signatureControl.setOnSignatureTouchListener(this);
		((LinearLayout) findViewById(R.id.signatureContainer)).addView(signatureControl,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(this);
		// Stays disabled until onSignaturePathUpdated reports strokes, so an empty drawing cannot
		// be saved.
		saveButton.setEnabled(false);
		findViewById(R.id.buttonReset).setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.buttonSave:
				Save();
				break;
			case R.id.buttonReset:
				signatureControl.clear();
				break;
			case R.id.buttonCancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	@Override
	public void onSignaturePathUpdated(boolean isEmpty)
	{
		// Called by the SignatureControl each time its path changes.
		saveButton.setEnabled(!isEmpty);
	}

	private void Save()
	{
		Recorded recorded = FindRecorded();
		if (recorded == null)
		{
			Toast.makeText(this, R.string.signature_no_registration, Toast.LENGTH_LONG).show();
			// With nothing to attach the signature to, the screen closes as cancelled instead of
			// staying open.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		if (!StoreSignature(recorded))
		{
			// No result is set and the screen stays open, so the user can press save again.
			Toast.makeText(this, R.string.signature_save_failed, Toast.LENGTH_LONG).show();
			return;
		}

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The item is an appointment, whose first recorded resource is signed, or a registration.
	 */
	private Recorded FindRecorded()
	{
		if (internalItemID <= 0)
			return null;

		// The id is tried as an appointment first; for resources [A without registration, B with
		// registration r] the loop returns r, and otherwise the same id is looked up as a
		// registration.
		Appointment appointment = AppointmentAdapter.getAppointment(this, internalItemID);
		if (appointment != null && appointment.getAppointmentResources() != null)
		{
			for (AppointmentResource resource : appointment.getAppointmentResources())
			{
				if (resource.getRecorded() != null)
					return resource.getRecorded();
			}
		}

		// May be null, which Save handles.
		return RecordedAdapter.getRecorded(this, internalItemID);
	}

	/**
	 * The file, the attachment rows and the upload action are stored in one transaction.
	 */
	private boolean StoreSignature(Recorded recorded)
	{
		// Sized to the view as currently laid out, so the image matches what the user saw.
		Bitmap bitmap = Bitmap.createBitmap(signatureControl.getWidth(), signatureControl.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		signatureControl.draw(canvas);

		String identifier = AttachmentUtils.SaveSignature(this, canvas, bitmap);
		// Recycled only after SaveSignature has returned, because SaveSignature needs the pixels;
		// a null identifier means nothing was written.
		bitmap.recycle();
		if (identifier == null)
			return false;

		DatabaseHelper db = null;
		try
		{
			db = DatabaseHelper.getInstance(this);
			db.BeginTransaction();

			// Finds the file again from the identifier that SaveSignature returned.
			File file = AttachmentUtils.GetSignatureFileObject(this, AttachmentUtils.syncPrefix + identifier + ".png");
			// One new internal id links the attachment row and its upload action.
			long id = SyncAdapter.CreateNewInternalId("Attachment");

			// The && chain adds the upload action only after the row is stored, and
			// TransactionComplete is reached only when both succeed.
			if (AttachmentAdapter.StoreAttachment(this, file, id, recorded.getInternalitem_id(), recorded.getRecorded_id(),
					identifier, SIGNATURE_FILE_NAME, SignatureMode.Signed.GetMode(), null, null)
					&& new SyncAdapter().AddAttachmentAction(id, SYNC_UPLOAD_RECORDED_ATTACHMENT))
			{
				db.TransactionComplete();
				return true;
			}
		}
		catch (Exception ex)
		{
			LogUtils.LogError("[frmSignature] Unable to store the signature", ex);
		}
		finally
		{
			if (db != null)
				db.EndTransaction();
		}
		// Reached when either step fails or throws.
		return false;
	}
}

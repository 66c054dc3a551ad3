/*
 * Reads its options from the intent extras, wires BarcodeControl's handler to OnBarcodeScanned,
 * and starts the camera only once camera access is held, at once or from
 * onRequestPermissionsResult. Camera codes and typed ones, under symbology "Manually", both go
 * through OnBarcodeScanned. It keeps the code in barCodes, or in arrayBarCodes for arrays, then
 * finishes or restarts the scan. The finished flag lets only the first of FinishScanning and
 * CancelScanning act. It also drops any code that arrives after either one.
 */
package mch.careware.android.Gui;

import HelpLine.Forms.ActivityCommunicators.BarcodeValidationCommunicator;
import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;
import HelpLine.Forms.Models.Results.BarcodeScanMatchResult;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import mch.careware.android.Classes.BarcodeResult;
import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.Control.BarcodeControl;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.PermissionUtils;

/**
 * Scans barcodes with the camera; frmAddBarCodeManually is the way to type one instead. A single
 * scan (isMultiple false) ends the screen at the first code; multiple scanning goes on until Done.
 *
 * The codes are returned as RecordedBarcode list "BarCodes" with their number in "Counter",
 * under result code frmScannedBarcodeTypes.ACTION_SCAN (1), together with "CommonName" and
 * "scope" as they came in. Cancel returns RESULT_CANCELED.
 *
 * For a dynamic-form barcode array ("forArray") every code is first matched through
 * BarcodeValidationCommunicator; rejected codes are not kept, and the accepted list is handed back
 * through the communicator instead of a result.
 */
public class frmBarCodeScanner extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * The camera permission request code and the manual-entry activity request code.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int ACTION_MANUAL = 2;
	/**
	 * The symbology stored for codes typed on frmAddBarCodeManually.
	 */
	private static final String SYMBOLOGY_MANUALLY = "Manually";

	private BarcodeControl barcodeControl;
	private TextView statusText;

	private boolean isMultiple;
	private boolean useVibration;
	private boolean useSound;
	private int tagId;
	private long internalRecordedId;
	private int recordedId;
	private int employeeContractId;
	private boolean forArray;
	private boolean unique;
	/**
	 * Null unless a required count was passed. For arrays, each accepted match replaces it with
	 * the form's remaining count, and the status line shows it whenever it is set.
	 */
	private Integer remainingScanCount;

	private final ArrayList<RecordedBarcode> barCodes = new ArrayList<>();
	private final ArrayList<BarcodeArrayContentModel> arrayBarCodes = new ArrayList<>();
	private boolean finished;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmbarcodescanner);

		// The extras must be read before the views are set up, since the Done button's visibility
		// depends on isMultiple.
		ReadBundle();

		statusText = (TextView) findViewById(R.id.scanStatus);
		findViewById(R.id.buttonManual).setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		View doneButton = findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(this);
		doneButton.setVisibility(isMultiple ? View.VISIBLE : View.GONE);
		UpdateStatus();

		barcodeControl = new BarcodeControl(this);
		// Other message types are consumed without any action.
		barcodeControl.ResultHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == BarcodeControl.MESSAGE_BARCODE_SCANNED)
					OnBarcodeScanned(((BarcodeResult) msg.obj).getResult(), ((BarcodeResult) msg.obj).getType());
				return true;
			}
		});
		// The preview surface is set up first; scanning starts only after AfterHasAccess.
		barcodeControl.Initialize((SurfaceView) findViewById(R.id.preview_view));

		if (HasCameraAccess())
			barcodeControl.AfterHasAccess();
	}

	private void ReadBundle()
	{
		Bundle extras = getIntent().getExtras();
		// Without extras the defaults hold: a single scan, no vibration or sound, and all ids 0.
		if (extras == null)
			return;

		isMultiple = extras.getBoolean("isMultiple", false);
		useVibration = extras.getBoolean("useVibration", false);
		useSound = extras.getBoolean("useSound", false);
		tagId = extras.getInt("tagId", 0);
		internalRecordedId = extras.getLong("internalrecorded_id", 0);
		recordedId = extras.getInt("recorded_id", 0);
		employeeContractId = extras.getInt("employeecontract_id", 0);
		forArray = extras.getBoolean("forArray", false);
		unique = extras.getBoolean("unique", false);
		// The key is checked first, so an absent count stays null rather than becoming 0.
		if (extras.containsKey("requiredScanCount"))
			remainingScanCount = extras.getInt("requiredScanCount");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		barcodeControl.OnResume();
	}

	@Override
	protected void onPause()
	{
		barcodeControl.OnPause();
		super.onPause();
	}

	private boolean HasCameraAccess()
	{
		return PermissionUtils.HasAccessIfNotRequestAccess(this, Manifest.permission.CAMERA, REQUEST_CAMERA,
				getString(R.string.permission_camera_barcode));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// If access is denied the camera stays off; manual entry, Done and Cancel still work.
		if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			barcodeControl.AfterHasAccess();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.buttonManual:
				startActivityForResult(new Intent(this, frmAddBarCodeManually.class), ACTION_MANUAL);
				break;
			case R.id.buttonDone:
				FinishScanning();
				break;
			case R.id.buttonCancel:
				CancelScanning();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A typed code passes through the same path as a scanned one.
		if (requestCode == ACTION_MANUAL && resultCode == RESULT_OK && data != null && data.getExtras() != null)
			OnBarcodeScanned(data.getExtras().getString("AddedBarCode"), SYMBOLOGY_MANUALLY);
	}

	@Override
	public void onBackPressed()
	{
		// Back counts as a cancel, so the caller gets RESULT_CANCELED, and an array form gets the
		// cancel call.
		CancelScanning();
	}

	/**
	 * Keeps the code (unless refused), gives the feedback and either ends the screen or goes on
	 * scanning.
	 */
	private void OnBarcodeScanned(String value, String symbology)
	{
		if (finished || value == null)
			return;

		boolean accepted = forArray ? MatchArrayBarcode(value, symbology) : AddRecordedBarcode(value, symbology);

		if (accepted)
			GiveFeedback();

		UpdateStatus();

		// An accepted code in single mode ends the screen. A refused code, or any code in multiple
		// mode, restarts the scan.
		if (accepted && !isMultiple)
			FinishScanning();
		else
			barcodeControl.RestartBarcodeScan();
	}

	private boolean AddRecordedBarcode(String value, String symbology)
	{
		// Only the codes kept in this session are compared.
		if (unique && ContainsRecordedBarcode(value))
		{
			Toast.makeText(this, R.string.barcodescanner_validation_unique, Toast.LENGTH_SHORT).show();
			return false;
		}

		RecordedBarcode barcode = new RecordedBarcode();
		// Each kept code gets a fresh random id.
		barcode.setbarcodeID(UUID.randomUUID());
		barcode.setbarcode_value(value);
		barcode.setbarcodesymbology(symbology);
		barcode.setBarcodeTagId(tagId);
		barcode.setrecordedID(recordedId);
		barcode.setrecordedinternalitemID(internalRecordedId);
		barcode.setemployeecontractID(employeeContractId);
		barcode.setbarcodecreatedon(DateTime.Now());
		barCodes.add(barcode);
		return true;
	}

	private boolean ContainsRecordedBarcode(String value)
	{
		for (RecordedBarcode barcode : barCodes)
		{
			// The match is exact, so "ABC" and "abc" count as different codes.
			if (value.equals(barcode.getbarcodevalue()))
				return true;
		}
		return false;
	}

	/**
	 * The form decides; without a listening form (null result) the code is refused.
	 */
	private boolean MatchArrayBarcode(String value, String symbology)
	{
		BarcodeScanMatchResult result = BarcodeValidationCommunicator.handleBarCodeScanned(value, symbology);
		if (result == null || result.WasRejected)
		{
			Toast.makeText(this, R.string.dynamicforms_barcodearray_scan_result_rejected, Toast.LENGTH_SHORT).show();
			return false;
		}

		BarcodeArrayContentModel model = new BarcodeArrayContentModel();
		model.Value = value;
		model.Symbology = symbology;
		// Array codes get the current time converted to UTC; recorded codes keep DateTime.Now.
		model.CreatedOn = DateTime.ConvertDateToUtc(DateTime.Now());
		arrayBarCodes.add(model);
		remainingScanCount = result.RemainingScanCount;
		return true;
	}

	private void UpdateStatus()
	{
		int count = forArray ? arrayBarCodes.size() : barCodes.size();
		// For example, with 3 codes kept the count is formatted into the scanned-count text,
		// followed by the remaining count when one is set.
		String status = String.format(getString(R.string.barcodescanner_scanned_count), count);
		if (remainingScanCount != null)
			status += " " + String.format(getString(R.string.barcodescanner_remaining_count), remainingScanCount);
		statusText.setText(status);
	}

	private void GiveFeedback()
	{
		if (useVibration)
		{
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
				vibrator.vibrate(200);
		}

		if (useSound)
		{
			// A new generator is made per beep and released 300 ms later, after the 150 ms tone
			// has ended.
			ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
			new Handler().postDelayed(toneGenerator::release, 300);
		}
	}

	private void FinishScanning()
	{
		if (finished)
			return;
		finished = true;
		// The camera is stopped before the result is set and the screen closes.
		barcodeControl.OnPause();

		if (forArray)
		{
			BarcodeValidationCommunicator.handleBarCodeScanFinished(arrayBarCodes);
			setResult(RESULT_OK);
		}
		else
		{
			Intent data = new Intent();
			data.putExtra("BarCodes", barCodes);
			data.putExtra("Counter", barCodes.size());
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				data.putExtra("CommonName", extras.getString("CommonName"));
				data.putExtra("scope", extras.getString("scope"));
			}
			// This screen returns frmScannedBarcodeTypes.ACTION_SCAN, not RESULT_OK, for recorded
			// codes.
			setResult(frmScannedBarcodeTypes.ACTION_SCAN, data);
		}
		finish();
	}

	private void CancelScanning()
	{
		if (finished)
			return;
		finished = true;
		barcodeControl.OnPause();

		if (forArray)
			BarcodeValidationCommunicator.handleBarCodeScanCancelled();
		// Both modes report RESULT_CANCELED; for arrays, the communicator is told first.
		setResult(RESULT_CANCELED);
		finish();
	}
}

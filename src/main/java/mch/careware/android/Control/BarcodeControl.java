package mch.careware.android.Control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.manateeworks.BarcodeScanner;

import java.lang.ref.WeakReference;
import java.util.List;

import mch.careware.android.Classes.BarcodeResult;
import mch.careware.android.Utils.BarcodeUtils;
import mch.careware.android.Utils.BarcodeVerificationHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;

/**
 * Shows the camera preview in a SurfaceView and decodes its frames with the barcode scanner. A
 * code counts only once BarcodeVerificationHelper has read it twice; it is then sent to
 * ResultHandler as message MESSAGE_BARCODE_SCANNED with a BarcodeResult, and scanning pauses
 * until RestartBarcodeScan.
 *
 * The camera opens only after AfterHasAccess (the camera permission is granted), once the
 * surface exists and while the control is not paused.
 */
public class BarcodeControl implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public static final int MESSAGE_BARCODE_SCANNED = 8;

	public Handler ResultHandler;
	public WeakReference<Activity> activity;

	private final Context context;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private boolean hasAccess;
	private boolean surfaceReady;
	private boolean paused;
	/**
	 * Set after a code was reported, until RestartBarcodeScan.
	 */
	private volatile boolean scanned;
	/**
	 * Set while a frame is being decoded; frames arriving meanwhile are skipped.
	 */
	private volatile boolean decoding;

	public BarcodeControl(Context context) {
		this.context = context;
	}

	public void Initialize(SurfaceView surfaceView) {
		BarcodeUtils.Initialize();
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	public void AfterHasAccess() {
		hasAccess = true;
		StartCamera();
	}

	public void OnPause() {
		paused = true;
		StopCamera();
	}

	public void OnResume() {
		paused = false;
		StartCamera();
	}

	public void RestartBarcodeScan() {
		scanned = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		StartCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		StopCamera();
	}

	private void StartCamera() {
		if (camera != null || !hasAccess || !surfaceReady || paused)
			return;

		try {
			camera = Camera.open();
			if (camera == null)
				return;

			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}

			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				camera.setDisplayOrientation(90);

			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			LogUtils.LogError("[BarcodeControl] Unable to start the camera", e);
			StopCamera();
		}
	}

	private void StopCamera() {
		if (camera == null)
			return;

		try {
			camera.setPreviewCallback(null);
			camera.stopPreview();
		} catch (Exception e) {
			LogUtils.LogError("[BarcodeControl] Unable to stop the camera", e);
		}
		camera.release();
		camera = null;
	}

	/**
	 * The preview's first plane is the grey image the scanner reads. Decoding runs off the UI
	 * thread.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (scanned || decoding || data == null)
			return;

		final Camera.Size size;
		try {
			size = camera.getParameters().getPreviewSize();
		} catch (Exception e) {
			return;
		}

		decoding = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BarcodeScanner.MWResult result = BarcodeScanner.MWBscanGrayscaleImage(data, size.width, size.height);
					if (result != null && !scanned && BarcodeVerificationHelper.WasCorrectScan(result))
						ReportResult(result);
				} finally {
					decoding = false;
				}
			}
		}, "BarcodeControl").start();
	}

	private void ReportResult(BarcodeScanner.MWResult result) {
		scanned = true;
		if (ResultHandler == null)
			return;

		BarcodeResult barcodeResult = new BarcodeResult(result.text, BarcodeScanner.MWResult.getTypeName(result.type), result.isGS1);
		barcodeResult.setTimeStamp(DateTime.Now());
		Message.obtain(ResultHandler, MESSAGE_BARCODE_SCANNED, barcodeResult).sendToTarget();
	}
}

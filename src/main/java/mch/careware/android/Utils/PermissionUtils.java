/*
 * Checks Android runtime permissions and, when any is missing, asks for them, optionally after an
 * explanation dialog. The four short HasAccessIfNotRequestAccess overloads wrap a single
 * permission in an array and default the title to the attention string, then call the full
 * version. A false return means the request is still pending. The outcome reaches the activity
 * later through onRequestPermissionsResult, either from the system after requestPermissions or
 * from DenyPermissionRequest when the user cancels the explanation. The remaining helpers test
 * granted state and read grant results.
 */
package mch.careware.android.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import mch.careware.android.R;

public class PermissionUtils {
	public static final String PERMISSION_REQUEST = "mch.careware.android.REQUESTPERMISSION";
	
	public static boolean HasAccessIfNotRequestAccess(Activity activityInterface, String permission, int requestCode){
		return HasAccessIfNotRequestAccess(activityInterface, new String[]{permission}, requestCode, null, activityInterface.getString(R.string.attention));
	}

	public static boolean HasAccessIfNotRequestAccess(Activity activityInterface, String[] permissions, int requestCode){
		return HasAccessIfNotRequestAccess(activityInterface, permissions, requestCode, null, activityInterface.getString(R.string.attention));
	}

	public static boolean HasAccessIfNotRequestAccess(Activity activityInterface, String permission, int requestCode, String message){
		return HasAccessIfNotRequestAccess(activityInterface, new String[]{permission}, requestCode, message,  activityInterface.getString(R.string.attention));
	}

	public static boolean HasAccessIfNotRequestAccess(Activity activityInterface, String[] permissions, int requestCode, String message){
		return HasAccessIfNotRequestAccess(activityInterface, permissions, requestCode, message,  activityInterface.getString(R.string.attention));
	}

	/**
	 * Returns true at once for a null or empty array, or when every permission is already granted.
	 * In every other case it returns false after starting either the explanation dialog or the
	 * system request.
	 */
	public static boolean HasAccessIfNotRequestAccess(final Activity activityInterface, final String[] permissions, final int requestCode, String message, String title){
		if(permissions == null || permissions.length == 0)
			return true;

		boolean hasPermissions = true;

		for (int i = 0; i < permissions.length; i++) {
			if(ActivityCompat.checkSelfPermission(activityInterface, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				hasPermissions = false;
				break;
			}
		}

		if(hasPermissions)
			return true;

		boolean shouldShowExplanation = false;

		// The explanation is only considered when a message is given; a null title here falls back
		// to the attention string.
		if(message != null) {
			if (title == null)
				title = activityInterface.getString(R.string.attention);

			for (int i = 0; i < permissions.length; i++) {
				// One permission that calls for a rationale is enough to show the dialog for the
				// whole set.
				if(ActivityCompat.shouldShowRequestPermissionRationale(activityInterface, permissions[i])){
					shouldShowExplanation = true;
					break;
				}
			}
		}

		if(shouldShowExplanation){
			// The dialog is not cancelable, so the user must choose. OK requests the permissions,
			// and Cancel reports the current grant state back as a result.
			AlertDialog dialog = new AlertDialog.Builder(activityInterface)
					.setMessage(message)
					.setTitle(title)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PermissionUtils.RequestPermission(activityInterface, permissions, requestCode);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PermissionUtils.DenyPermissionRequest(activityInterface, permissions, requestCode);
						}
					})
					.create();

			dialog.show();
		} else {
			RequestPermission(activityInterface, permissions, requestCode);
		}

		return false;
	}

	public static boolean HasAccess(Context context, String permission) {
		return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * An empty array counts as granted.
	 */
	public static boolean HasAccess(Context context, String[] permissions) {
		for (int i = 0; i < permissions.length; i++) {
			if (!HasAccess(context, permissions[i])){
				return false;
			}
		}
		
		return true;
	}
	
	private static void RequestPermission(final Activity activityInterface, final String[] permissions, final int requestCode){
		// Runs before every request, whether the request comes straight from the check or from the
		// dialog's OK button.
		AppSwitchProtectionUtils.ExtendTimeOut();
		ActivityCompat.requestPermissions(activityInterface, permissions, requestCode);
	}

	private static void DenyPermissionRequest(final Activity activityInterface, final String[] permissions, final int requestCode){
		// Builds a result array with the same length and order as permissions, marking each one
		// granted or denied by its current state, so the activity receives a normal-looking
		// callback.
		final int[] grantResults = new int[permissions.length];

		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = ActivityCompat.checkSelfPermission(activityInterface, permissions[i]) == PackageManager.PERMISSION_GRANTED ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}

		if (activityInterface instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
			// Posted to the main looper, so the callback runs on the UI thread after the current
			// click handler returns.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					((ActivityCompat.OnRequestPermissionsResultCallback)activityInterface).onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			});
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// An activity that does not implement the callback interface gets
			// onRequestPermissionsResult called directly. That method only exists from Android M,
			// so older versions receive nothing.
			activityInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * An empty array counts as all granted.
	 */
	public static boolean AllPermissionsGranted(int[] grantResults){
		for (int i = 0; i < grantResults.length; i++){
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean HasPreviouslyDeniedAccess(Activity interfaceActivity, String permission){
		return HasPreviouslyDeniedAccess(interfaceActivity, new String[]{permission});
	}
	
	/**
	 * True only when at least one permission is missing and none of them calls for a rationale.
	 * shouldShowRequestPermissionRationale is also false for a permission that was never
	 * requested, so that case reads as denied too.
	 */
	public static boolean HasPreviouslyDeniedAccess(Activity interfaceActivity, String[] permissions){
		if(HasAccess(interfaceActivity, permissions))
			return false;
		//Otherwise, maybe this was not shown before, request rationale
		boolean shouldShowExplination = false;
		for(int i = 0; i < permissions.length; i++){
			if(ActivityCompat.shouldShowRequestPermissionRationale(interfaceActivity, permissions[i])){
				shouldShowExplination = true;
				break;
			}
		}
		
		
		return !shouldShowExplination;
	}
}

package mch.careware.android.Control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * Looks up the activities that can view a file. CanOpen reports whether any installed app accepts
 * it, judged by the MIME type of the file's extension.
 */
public class ActivityPickerDialog
{
	private Context context;
	private Uri uri;

	public ActivityPickerDialog(Context context, Uri uri)
	{
		this.context = context;
		this.uri = uri;
	}

	public boolean CanOpen()
	{
		if (context == null)
			return false;

		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (mimeType != null)
			intent.setDataAndType(uri, mimeType);
		else
			intent.setData(uri);

		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}

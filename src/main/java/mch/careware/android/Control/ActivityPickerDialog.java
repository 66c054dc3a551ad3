package mch.careware.android.Control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.List;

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
		if (context == null || uri == null)
			return false;

		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String mimeType = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (mimeType != null)
			intent.setDataAndType(uri, mimeType);
		else
			intent.setData(uri);

		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return activities != null && activities.size() > 0;
	}
}

/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.pdf;

import android.app.Activity;

/**
 * Starts the library. The stand-in holds no licence key, checks none and reports no activation
 * result.
 */
public class Global
{
	/** Folder for the library's temporary files; set by Init. */
	public static String tmp_path;
	/** Whether annotation scripts run. The stand-in has no script engine, so it stays false. */
	public static boolean sExecuteAnnotJS = false;

	public static void Init(Activity act)
	{
		tmp_path = act.getCacheDir().getAbsolutePath();
	}
}

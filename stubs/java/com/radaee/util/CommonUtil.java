/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.util;

import org.apache.pdfbox.util.DateConverter;

import java.util.Calendar;

public class CommonUtil
{
	/** The current time as a PDF date string (D:YYYYMMDDHHmmSS+HH'mm'), as annotations store it. */
	public static String getCurrentDate()
	{
		return DateConverter.toString(Calendar.getInstance());
	}
}

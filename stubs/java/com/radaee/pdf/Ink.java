/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.pdf;

import android.graphics.Canvas;

/**
 * A free-hand stroke being drawn; the stand-in has no ink mode, so an Ink holds no strokes and
 * draws nothing.
 */
public class Ink
{
	public void OnDraw(Canvas canvas, float scrollx, float scrolly)
	{
	}
}

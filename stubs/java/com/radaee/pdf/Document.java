/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public class Document
{
	/** An image made from a bitmap, ready to be put on a page. */
	public static class DocImage
	{
		final PDImageXObject m_image;

		DocImage(PDImageXObject image)
		{
			m_image = image;
		}
	}

	private static long s_next_hand = 1;

	/** Handle of the open document; 0 while none is open. */
	private long hand_val;
	PDDocument m_doc;
	PDAcroForm m_form;
	/** The form field of each widget annotation, keyed by the widget's dictionary. */
	final Map<COSDictionary, PDTerminalField> m_fields = new IdentityHashMap<COSDictionary, PDTerminalField>();
	private String m_path;

	public Document()
	{
	}

	/**
	 * Opens the file with the password. Returns 0 on success, -1 for a wrong password, -3 for a
	 * file that cannot be read as a PDF and -10 for a file that cannot be read at all.
	 */
	public int Open(String path, String password)
	{
		byte[] data;
		try
		{
			// read whole, so that Save can write back to the same file
			data = Files.readAllBytes(new File(path).toPath());
		}
		catch (IOException e)
		{
			return -10;
		}
		try
		{
			m_doc = PDDocument.load(data, password);
		}
		catch (InvalidPasswordException e)
		{
			return -1;
		}
		catch (IOException e)
		{
			return -3;
		}
		m_path = path;
		hand_val = s_next_hand++;
		m_fields.clear();
		m_form = m_doc.getDocumentCatalog().getAcroForm();
		if (m_form != null)
		{
			for (PDField field : m_form.getFieldTree())
			{
				if (!(field instanceof PDTerminalField)) continue;
				for (PDAnnotationWidget widget : field.getWidgets())
					m_fields.put(widget.getCOSObject(), (PDTerminalField) field);
			}
		}
		return 0;
	}

	private int getPageCount(long hand)
	{
		return hand == 0 ? 0 : m_doc.getNumberOfPages();
	}

	public int GetPageCount()
	{
		return getPageCount(hand_val);
	}

	public boolean CanSave()
	{
		return m_doc != null && m_doc.getCurrentAccessPermission().canModify();
	}

	public boolean Save()
	{
		return SaveAs(m_path, false);
	}

	/**
	 * Writes the whole document to path; with rem_sec set, without its encryption. The open file
	 * stays the one given to Open.
	 */
	public boolean SaveAs(String path, boolean rem_sec)
	{
		if (m_doc == null) return false;
		try
		{
			if (rem_sec) m_doc.setAllSecurityToBeRemoved(true);
			m_doc.save(path);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Sets a cache file for rendering. The stand-in renders nothing, so it keeps no cache. */
	public boolean SetCache(String path)
	{
		return true;
	}

	/** Returns the page, or null when pageno is out of range. */
	public Page GetPage(int pageno)
	{
		if (pageno < 0 || pageno >= GetPageCount()) return null;
		return new Page(this, m_doc.getPage(pageno));
	}

	public float GetPageWidth(int pageno)
	{
		PDPage page = m_doc.getPage(pageno);
		return page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
	}

	public float GetPageHeight(int pageno)
	{
		PDPage page = m_doc.getPage(pageno);
		return page.getRotation() % 180 == 0 ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
	}

	/** Inserts an empty page of w by h at pageno (appended when pageno is past the end). */
	public Page NewPage(int pageno, float w, float h)
	{
		PDPage page = new PDPage(new PDRectangle(w, h));
		if (pageno >= m_doc.getNumberOfPages())
			m_doc.addPage(page);
		else
			m_doc.getPages().insertBefore(page, m_doc.getPage(pageno));
		return new Page(this, page);
	}

	public boolean RemovePage(int pageno)
	{
		if (pageno < 0 || pageno >= GetPageCount()) return false;
		m_doc.removePage(pageno);
		return true;
	}

	/** Makes an image of the bitmap, with its alpha channel as a soft mask when has_alpha is set. */
	public DocImage NewImage(Bitmap bmp, boolean has_alpha)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] rgb = new byte[w * h * 3];
		byte[] alpha = new byte[w * h];
		for (int i = 0; i < pixels.length; i++)
		{
			rgb[i * 3] = (byte) (pixels[i] >> 16);
			rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
			rgb[i * 3 + 2] = (byte) pixels[i];
			alpha[i] = (byte) (pixels[i] >>> 24);
		}
		try
		{
			PDImageXObject image = newImage(rgb, w, h, PDDeviceRGB.INSTANCE);
			if (has_alpha)
				image.getCOSObject().setItem(COSName.SMASK, newImage(alpha, w, h, PDDeviceGray.INSTANCE));
			return new DocImage(image);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private PDImageXObject newImage(byte[] samples, int w, int h, PDColorSpace cs) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(samples);
		deflater.close();
		return new PDImageXObject(m_doc, new ByteArrayInputStream(out.toByteArray()), COSName.FLATE_DECODE, w, h, 8, cs);
	}
}

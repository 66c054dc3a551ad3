/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: written from the app's calls only;
 * the real PDF work (open, save, pages, form fields, images) is handed on to Apache PDFBox.
 */
package com.radaee.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Page
{
	/**
	 * An annotation of a page. A widget annotation of a form field also reads and writes its
	 * field. Rectangles are float[4] in PDF units: left, bottom, right, top.
	 */
	public static class Annotation
	{
		private Page m_page;
		private final PDAnnotation m_annot;

		Annotation(Page page, PDAnnotation annot)
		{
			m_page = page;
			m_annot = annot;
		}

		private PDTerminalField field()
		{
			return m_page.m_doc.m_fields.get(m_annot.getCOSObject());
		}

		/** The field's own (partial) name; null for an annotation that is no form field. */
		public String GetFieldName()
		{
			PDTerminalField field = field();
			return field == null ? null : field.getPartialName();
		}

		/** The field's full name, with the names of its parents; null for no form field. */
		public String GetFieldFullName()
		{
			PDTerminalField field = field();
			return field == null ? null : field.getFullyQualifiedName();
		}

		/** The field's second name, its alternate (user) name; null for no form field. */
		public String GetFieldFullName2()
		{
			PDTerminalField field = field();
			return field == null ? null : field.getAlternateFieldName();
		}

		/** The annotation's own name (NM); empty when it has none. */
		public String GetName()
		{
			String name = m_annot.getAnnotationName();
			return name == null ? "" : name;
		}

		public boolean SetName(String name)
		{
			m_annot.setAnnotationName(name);
			return true;
		}

		/** The field flags (1 read-only, 2 required, 4 no export); 0 for no form field. */
		public int GetFieldFlag()
		{
			PDTerminalField field = field();
			return field == null ? 0 : field.getFieldFlags();
		}

		/** Sets the annotation's read-only flag, and the field's as well for a form field. */
		public boolean SetReadOnly(boolean readonly)
		{
			m_annot.setReadOnly(readonly);
			PDTerminalField field = field();
			if (field != null) field.setReadOnly(readonly);
			return true;
		}

		public boolean IsReadOnly()
		{
			PDTerminalField field = field();
			return m_annot.isReadOnly() || (field != null && field.isReadOnly());
		}

		public boolean SetLocked(boolean lock)
		{
			m_annot.setLocked(lock);
			return true;
		}

		public boolean IsHide()
		{
			return m_annot.isHidden();
		}

		public boolean SetHide(boolean hide)
		{
			m_annot.setHidden(hide);
			return true;
		}

		private PDAppearanceCharacteristicsDictionary characteristics()
		{
			PDAnnotationWidget widget = (PDAnnotationWidget) m_annot;
			PDAppearanceCharacteristicsDictionary mk = widget.getAppearanceCharacteristics();
			if (mk == null)
			{
				mk = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
				widget.setAppearanceCharacteristics(mk);
			}
			return mk;
		}

		private static PDColor toColor(int color)
		{
			return new PDColor(new float[]{((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f}, PDDeviceRGB.INSTANCE);
		}

		/** Border colour (ARGB); a fully transparent colour removes the border colour. */
		public boolean SetStrokeColor(int color)
		{
			if (m_annot instanceof PDAnnotationWidget)
			{
				if ((color >>> 24) == 0)
					characteristics().getCOSObject().removeItem(COSName.BC);
				else
					characteristics().setBorderColour(toColor(color));
			}
			else if ((color >>> 24) == 0)
				m_annot.getCOSObject().removeItem(COSName.C);
			else
				m_annot.setColor(toColor(color));
			return true;
		}

		public boolean SetStrokeWidth(float width)
		{
			COSDictionary bs = (COSDictionary) m_annot.getCOSObject().getDictionaryObject(COSName.BS);
			if (bs == null)
			{
				bs = new COSDictionary();
				m_annot.getCOSObject().setItem(COSName.BS, bs);
			}
			new PDBorderStyleDictionary(bs).setWidth(width);
			return true;
		}

		/** Background colour (ARGB) of a widget; a fully transparent colour removes it. */
		public boolean SetFillColor(int color)
		{
			if (!(m_annot instanceof PDAnnotationWidget)) return false;
			if ((color >>> 24) == 0)
				characteristics().getCOSObject().removeItem(COSName.BG);
			else
				characteristics().setBackground(toColor(color));
			return true;
		}

		/** Text colour (ARGB) of a text or choice field: the colour in its default appearance. */
		public boolean SetEditTextColor(int color)
		{
			PDTerminalField field = field();
			if (!(field instanceof PDVariableText)) return false;
			PDVariableText text = (PDVariableText) field;
			String da = text.getDefaultAppearance() == null ? "" : text.getDefaultAppearance();
			da = da.replaceAll("(-?[0-9.]+\\s+){1,4}(rg|g|k)(?=\\s|$)", "").trim();
			text.setDefaultAppearance((da + String.format(Locale.US, " %.3f %.3f %.3f rg",
					((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f)).trim());
			return true;
		}

		public float[] GetRect()
		{
			PDRectangle rect = m_annot.getRectangle();
			if (rect == null) return null;
			return new float[]{rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getUpperRightX(), rect.getUpperRightY()};
		}

		public boolean SetRect(float left, float bottom, float right, float top)
		{
			m_annot.setRectangle(toRect(new float[]{left, bottom, right, top}));
			return true;
		}

		/** Moves the annotation onto page, at rect. */
		public boolean MoveToPage(Page page, float[] rect)
		{
			m_page.annots(false).removeObject(m_annot.getCOSObject());
			m_annot.setRectangle(toRect(rect));
			m_annot.setPage(page.m_page);
			page.annots(true).add(m_annot);
			m_page = page;
			return true;
		}

		/** Removes the annotation from its page; a widget also leaves its form field. */
		public boolean RemoveFromPage()
		{
			COSDictionary dict = m_annot.getCOSObject();
			m_page.annots(false).removeObject(dict);
			PDTerminalField field = field();
			if (field == null) return true;
			m_page.m_doc.m_fields.remove(dict);
			COSDictionary holder;
			if (field.getCOSObject() != dict)
				holder = field.getCOSObject();
			else if (field.getParent() != null)
				holder = field.getParent().getCOSObject();
			else
				holder = null;
			COSArray kids = holder == null ? (COSArray) field.getAcroForm().getCOSObject().getDictionaryObject(COSName.FIELDS)
					: (COSArray) holder.getDictionaryObject(COSName.KIDS);
			if (kids != null) kids.removeObject(dict);
			return true;
		}

		/** The value of a text field; null for other annotations. */
		public String GetEditText()
		{
			PDTerminalField field = field();
			return field instanceof PDTextField ? ((PDTextField) field).getValue() : null;
		}

		/** Sets the value of a text field; false for other annotations or when PDFBox refuses it. */
		public boolean SetEditText(String text)
		{
			PDTerminalField field = field();
			if (!(field instanceof PDTextField)) return false;
			try
			{
				field.setValue(text);
				return true;
			}
			catch (IOException | IllegalArgumentException e)
			{
				return false;
			}
		}

		/** 1 single-line, 2 password, 3 multi-line text field; -1 for other annotations. */
		public int GetEditType()
		{
			PDTerminalField field = field();
			if (!(field instanceof PDTextField)) return -1;
			if (((PDTextField) field).isPassword()) return 2;
			return ((PDTextField) field).isMultiline() ? 3 : 1;
		}

		/** Maximum length of a text field; 0 when it has none. */
		public int GetEditMaxlen()
		{
			PDTerminalField field = field();
			return field instanceof PDTextField ? Math.max(0, ((PDTextField) field).getMaxLen()) : 0;
		}

		/** Sets the modification date, a PDF date string. */
		public boolean SetModifyDate(String date)
		{
			m_annot.setModifiedDate(date);
			return true;
		}

		private PDChoice choice()
		{
			PDTerminalField field = field();
			return field instanceof PDChoice ? (PDChoice) field : null;
		}

		/** Number of items of a choice field; -1 for other annotations. */
		public int GetComboItemCount()
		{
			PDChoice choice = choice();
			return choice == null ? -1 : choice.getOptionsDisplayValues().size();
		}

		/** The shown text of item index; null when there is no such item. */
		public String GetComboItem(int index)
		{
			PDChoice choice = choice();
			if (choice == null || index < 0 || index >= choice.getOptionsDisplayValues().size()) return null;
			return choice.getOptionsDisplayValues().get(index);
		}

		/** Index of the selected item; -1 when none is selected. */
		public int GetComboItemSel()
		{
			PDChoice choice = choice();
			if (choice == null || choice.getValue().isEmpty()) return -1;
			return choice.getOptionsExportValues().indexOf(choice.getValue().get(0));
		}

		public boolean SetComboItem(int index)
		{
			PDChoice choice = choice();
			if (choice == null || index < 0 || index >= choice.getOptionsExportValues().size()) return false;
			try
			{
				choice.setValue(choice.getOptionsExportValues().get(index));
				return true;
			}
			catch (IOException | IllegalArgumentException e)
			{
				return false;
			}
		}

		public boolean RemoveComboItem(int index)
		{
			PDChoice choice = choice();
			if (choice == null || index < 0 || index >= choice.getOptionsExportValues().size()) return false;
			List<String> values = new ArrayList<String>(choice.getOptionsExportValues());
			List<String> labels = new ArrayList<String>(choice.getOptionsDisplayValues());
			values.remove(index);
			labels.remove(index);
			choice.setOptions(values, labels);
			return true;
		}

		/** Inserts an item shown as label, with value as its value, at index. */
		public boolean InsertComboItem(int index, String label, String value)
		{
			PDChoice choice = choice();
			if (choice == null || index < 0 || index > choice.getOptionsExportValues().size()) return false;
			List<String> values = new ArrayList<String>(choice.getOptionsExportValues());
			List<String> labels = new ArrayList<String>(choice.getOptionsDisplayValues());
			values.add(index, value);
			labels.add(index, label);
			choice.setOptions(values, labels);
			return true;
		}

		private PDButton checkable()
		{
			PDTerminalField field = field();
			return field instanceof PDButton && !((PDButton) field).isPushButton() ? (PDButton) field : null;
		}

		/** 1 when a check box or radio button is on, 0 when off; -1 for other annotations. */
		public int GetCheckStatus()
		{
			if (checkable() == null) return -1;
			COSName state = m_annot.getAppearanceState();
			return state != null && !COSName.Off.equals(state) ? 1 : 0;
		}

		/** Turns this check box or radio button on or off. */
		public boolean SetCheckValue(boolean check)
		{
			PDButton button = checkable();
			if (button == null || m_annot.getAppearance() == null || m_annot.getAppearance().getNormalAppearance() == null) return false;
			String on = null;
			for (COSName state : m_annot.getAppearance().getNormalAppearance().getSubDictionary().keySet())
				if (!COSName.Off.equals(state)) on = state.getName();
			if (on == null) return false;
			try
			{
				button.setValue(check ? on : COSName.Off.getName());
				return true;
			}
			catch (IOException | IllegalArgumentException e)
			{
				return false;
			}
		}
	}

	final Document m_doc;
	final PDPage m_page;

	Page(Document doc, PDPage page)
	{
		m_doc = doc;
		m_page = page;
	}

	private static PDRectangle toRect(float[] rect)
	{
		float left = Math.min(rect[0], rect[2]);
		float bottom = Math.min(rect[1], rect[3]);
		return new PDRectangle(left, bottom, Math.max(rect[0], rect[2]) - left, Math.max(rect[1], rect[3]) - bottom);
	}

	/** The page's annotation list; with create set, an empty list is stored in the page when it has none. */
	private COSArray annots(boolean create)
	{
		COSBase annots = m_page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
		if (annots instanceof COSArray) return (COSArray) annots;
		COSArray created = new COSArray();
		if (create) m_page.getCOSObject().setItem(COSName.ANNOTS, created);
		return created;
	}

	private boolean add(PDAnnotation annot, float[] rect)
	{
		annot.setRectangle(toRect(rect));
		annot.setPage(m_page);
		annot.setPrinted(true);
		annots(true).add(annot);
		return true;
	}

	/** Loads the page's objects. The stand-in reads annotations straight from the page, so this does nothing. */
	public void ObjsStart()
	{
	}

	public int GetAnnotCount()
	{
		return annots(false).size();
	}

	/** Returns annotation index, or null when there is none. */
	public Annotation GetAnnot(int index)
	{
		COSArray annots = annots(false);
		if (index < 0 || index >= annots.size() || !(annots.getObject(index) instanceof COSDictionary)) return null;
		try
		{
			return new Annotation(this, PDAnnotation.createAnnotation(annots.getObject(index)));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Returns the topmost annotation whose rectangle holds the point (PDF units), or null. */
	public Annotation GetAnnotFromPoint(float x, float y)
	{
		for (int i = GetAnnotCount() - 1; i >= 0; i--)
		{
			Annotation annot = GetAnnot(i);
			if (annot == null) continue;
			float[] rect = annot.GetRect();
			if (rect != null && x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) return annot;
		}
		return null;
	}

	/** Returns the annotation named name (see Annotation.SetName), or null. */
	public Annotation GetAnnotByName(String name)
	{
		for (int i = 0; i < GetAnnotCount(); i++)
		{
			Annotation annot = GetAnnot(i);
			if (annot != null && name.equals(annot.GetName())) return annot;
		}
		return null;
	}

	/** Adds a stamp annotation showing the image, stretched over rect. */
	public boolean AddAnnotBitmap(Document.DocImage image, float[] rect)
	{
		PDRectangle box = toRect(rect);
		PDAppearanceStream stream = new PDAppearanceStream(m_doc.m_doc);
		stream.setBBox(new PDRectangle(box.getWidth(), box.getHeight()));
		stream.setResources(new PDResources());
		try
		{
			PDPageContentStream content = new PDPageContentStream(m_doc.m_doc, stream);
			content.drawImage(image.m_image, 0, 0, box.getWidth(), box.getHeight());
			content.close();
		}
		catch (IOException e)
		{
			return false;
		}
		PDAppearanceDictionary appearance = new PDAppearanceDictionary();
		appearance.setNormalAppearance(stream);
		PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
		stamp.setAppearance(appearance);
		return add(stamp, rect);
	}

	/** Adds a note (text) annotation at rect. */
	public boolean AddAnnotText(float[] rect)
	{
		return add(new PDAnnotationText(), rect);
	}

	/**
	 * Adds an edit box at rect: a new, unnamed text field with the given alignment (0 left, 1
	 * centre, 2 right), maximum length (0 for none), lines (more than 1 makes it multi-line), font
	 * size and text colour (ARGB).
	 */
	public boolean AddAnnotEditbox(float[] rect, int align, int max_len, int max_lines, float font_size, int color)
	{
		PDAcroForm form = m_doc.m_form;
		if (form == null)
		{
			form = new PDAcroForm(m_doc.m_doc);
			m_doc.m_doc.getDocumentCatalog().setAcroForm(form);
			m_doc.m_form = form;
		}
		if (form.getDefaultResources() == null) form.setDefaultResources(new PDResources());
		COSDictionary fonts = (COSDictionary) form.getDefaultResources().getCOSObject().getDictionaryObject(COSName.FONT);
		if (fonts == null || !fonts.containsKey("Helv"))
			form.getDefaultResources().put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
		PDTextField field = new PDTextField(form);
		if (max_len > 0) field.setMaxLen(max_len);
		field.setMultiline(max_lines > 1);
		field.setQ(align);
		field.setDefaultAppearance(String.format(Locale.US, "/Helv %.1f Tf %.3f %.3f %.3f rg", font_size,
				((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f));
		COSArray fields = (COSArray) form.getCOSObject().getDictionaryObject(COSName.FIELDS);
		if (fields == null)
		{
			fields = new COSArray();
			form.getCOSObject().setItem(COSName.FIELDS, fields);
		}
		fields.add(field);
		PDAnnotationWidget widget = field.getWidgets().get(0);
		m_doc.m_fields.put(widget.getCOSObject(), field);
		return add(widget, rect);
	}

	/** Releases the page. The stand-in holds nothing for a page, so this does nothing. */
	public void Close()
	{
	}
}

/*
 * Exercises PdfDocument's shared behaviour without a real PDF file: validation by page, locking,
 * change notification, lookup by name or proxy, and clearing or detecting user input. TestDocument
 * supplies empty page, field and group lists and file operations that do nothing. Its add method
 * puts a TestField on a TestPage, creating pages up to the wanted index, and also records the
 * field in the document's field list and, if read-only, in readOnlyFields. TestField keeps its
 * value as plain text, so each test sets values directly and reads them back after calling the
 * document's methods.
 */
package HelpLine.pdf.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import HelpLine.pdf.fieldgroups.FieldGroup;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldImage;
import HelpLine.pdf.generic.FieldChangedListener;

import android.graphics.Bitmap;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class PdfDocumentTest {
	@Test
	public void validateGivesOneBasedNumbersOfPagesWithAnInvalidField() {
		TestDocument document = new TestDocument();
		// Page 0 has a required field with no value and page 2 one with empty text, so Validate
		// must list pages 1 and 3 in one-based form. Page 1 is filled, and Text_D is not required.
		TestField missing = document.add(0, new TestField("Text_A", true, false, null));
		document.add(1, new TestField("Text_B", true, false, "b"));
		document.add(2, new TestField("Text_C", true, false, ""));
		document.add(2, new TestField("Text_D", false, false, null));

		assertArrayEquals(new Integer[]{1, 3}, document.Validate());

		// Filling both fields, one directly and one found by name, leaves no invalid page, so
		// Validate returns an empty array.
		missing.setValue("a");
		document.getFieldByName("Text_C").setValue("c");
		assertEquals(0, document.Validate().length);
	}

	@Test
	public void lockMakesAllFieldsReadOnlyAndUnlockKeepsThoseReadOnlyInTheFile() {
		TestDocument document = new TestDocument();
		TestField editable = document.add(0, new TestField("Text_A", false, false, null));
		// Text_B is read-only from the start, so add records it in readOnlyFields. That record is
		// what lets unlock keep it read-only while freeing Text_A.
		TestField fixed = document.add(0, new TestField("Text_B", false, true, null));

		document.lock();
		assertTrue(document.isLocked());
		assertTrue(editable.isReadonly());
		assertTrue(fixed.isReadonly());

		document.unlock();
		assertFalse(document.isLocked());
		assertFalse(editable.isReadonly());
		assertTrue(fixed.isReadonly());
	}

	@Test
	public void aFieldChangeMarksTheDocumentModifiedAndReachesTheListeners() {
		TestDocument document = new TestDocument();
		TestField field = document.add(0, new TestField("Text_A", false, false, null));
		final ArrayList<PdfFieldBase> changed = new ArrayList<PdfFieldBase>();
		document.addFieldChangedListener(new FieldChangedListener() {
			public void onFieldChanged(PdfFieldBase f) { changed.add(f); }
		});

		// An unknown name matches no field, so it must neither set the modified flag nor call any
		// listener.
		document.OnFieldChanged("Text_Unknown");
		assertFalse(document.isModified());
		assertTrue(changed.isEmpty());

		document.OnFieldChanged("Text_A");
		assertTrue(document.isModified());
		assertEquals(Arrays.asList(field), changed);

		document.resetModified();
		assertFalse(document.isModified());
	}

	@Test
	public void fieldsAreFoundByNameOrByProxyName() {
		TestDocument document = new TestDocument();
		TestField signature = document.add(0, new TestField("Sgntr1", false, false, null));
		// The proxy name maps to the same field object, so both lookups return signature itself,
		// and an unregistered name gives null.
		document.addFieldProxy("Sgntr1_bmp", signature);

		assertSame(signature, document.getFieldByName("Sgntr1"));
		assertSame(signature, document.getFieldByName("Sgntr1_bmp"));
		assertNull(document.getFieldByName("Sgntr2"));
	}

	@Test
	public void clearingAndCustomValuesSkipIgnoredAndReadOnlyFields() {
		TestDocument document = new TestDocument();
		TestField dropdown = document.add(0, new TestField("Drpdwn_RemarksYesNo", false, false, "Yes"));
		TestField prefilled = document.add(0, new TestField("Text_Client", false, true, "Smith"));
		TestField input = document.add(0, new TestField("Text_Remark", false, false, " "));
		// The dropdown is skipped through the ignore list and Text_Client because it is read-only,
		// so only the blank Text_Remark can count as input.
		ArrayList<String> ignored = new ArrayList<String>(Arrays.asList("Drpdwn_RemarksYesNo"));

		// With false, a single space does not count as custom input, while true makes the same
		// fields report true. After "broken" is set, false reports true as well.
		assertFalse(document.hasCustomValues(ignored, false));
		assertTrue(document.hasCustomValues(ignored, true));
		input.setValue("broken");
		assertTrue(document.hasCustomValues(ignored, false));

		// Only Text_Remark is cleared, while the ignored dropdown and the read-only client field
		// keep their values.
		document.clearInputs(ignored, false);
		assertNull(input.getValue());
		assertEquals("Yes", dropdown.getValue());
		assertEquals("Smith", prefilled.getValue());
	}

	/** A field whose value is its text; a required one needs a non-empty text. */
	static class TestField extends PdfFieldBase {
		/**
		 * Sets the name, flags and value through the base class setters, so the value may be null.
		 */
		TestField(String name, boolean required, boolean readonly, String value) {
			setName(name);
			setRequired(required);
			setReadonly(readonly);
			setValue(value);
		}

		/**
		 * A required field passes only with at least one character, so a single space is valid,
		 * while null fails because getValueAsString turns it into "".
		 */
		public boolean Validate() { return !isRequired() || !getValueAsString().isEmpty(); }
		public float[] getRectangle() { return null; }
		public String getValueAsString() { return getValue() == null ? "" : getValue().toString(); }
		public void clearInput() { setValue(null); }
		public void remove() { }
		@SuppressWarnings("unchecked")
		public <T extends PdfFieldBase> T toSpecific() { return (T) this; }
	}

	/**
	 * Holds its owning document and zero-based number, and starts with an empty field list that
	 * TestDocument.add fills. It reports zero size and takes no images.
	 */
	static class TestPage extends PdfPage {
		private final PdfDocument document;
		private final int number;

		TestPage(PdfDocument document, int number) {
			this.document = document;
			this.number = number;
			setFields(new ArrayList<PdfFieldBase>());
		}

		public PdfDocument getDocument() { return document; }
		public int getNumber() { return number; }
		public float GetWidth() { return 0; }
		public float GetHeight() { return 0; }
		public boolean isImagePage() { return false; }
		public PdfFieldImage addImage(Bitmap bmp, float[] rect) { return null; }
	}

	/** Keeps read-only fields in readOnlyFields, as a document read from a file does. */
	static class TestDocument extends PdfDocument {
		/**
		 * Passes null for the two leading constructor arguments and starts in the Editable state.
		 * The lists are set here because add and every tested method read them.
		 */
		TestDocument() {
			super(null, null, PdfDocumentState.Editable);
			setPages(new ArrayList<PdfPage>());
			setFields(new ArrayList<PdfFieldBase>());
			setFieldGroups(new ArrayList<FieldGroup>());
		}

		TestField add(int pageNumber, TestField field) {
			// Pages are appended until the index exists, each numbered by its position, so adding
			// to page 2 first also creates empty pages 0 and 1.
			while (getPages().size() <= pageNumber)
				getPages().add(new TestPage(this, getPages().size()));
			field.setPageNo(pageNumber);
			getPageByIndex(pageNumber).getFields().add(field);
			getFields().add(field);
			// Does what a document read from a file does: it remembers read-only fields so that
			// unlock leaves them read-only.
			if (field.isReadonly())
				readOnlyFields.add(field);
			return field;
		}

		/**
		 * File and page operations do nothing or return null or false, since these tests use only
		 * in-memory fields.
		 */
		public void initialize() { }
		public void save() { }
		public void saveAs(String filePath) { }
		public AbstractCollection<Object> getData() { return null; }
		public PdfPage addPage(int index) { return null; }
		public void removePage(int pageIndex) { }
		public void setAllFieldsReadOnly() { }
		public boolean hasSignatures() { return false; }
	}
}

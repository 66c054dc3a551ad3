/*
 * Runs RadaeePdfDocument against real files. makePdf builds a form PDF with PDFBox in a temporary
 * folder, encrypted if a password is given, and the tests open, validate and save it, then read
 * the result back with PDFBox. handler counts every password request in passwordRequests, so a
 * test can check how often the document asked for one. JUnit makes a fresh instance for each test,
 * so the count starts at zero each time.
 */
package HelpLine.pdf.radaee.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import HelpLine.pdf.PdfException;
import HelpLine.pdf.generic.PasswordRequestHandler;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/**
 * Opens PDFs made here with PDFBox through the app's RadaeePdfDocument (and the Radaee stand-in).
 */
public class RadaeePdfDocumentTest {
	/**
	 * Gives each test its own folder for the generated files, and the folder is removed after the
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int passwordRequests;

	/** One text field per name, each on a page of its own; a name in required is a required field. */
	private File makePdf(String userPassword, String[] names, String... required) throws Exception {
		PDDocument doc = new PDDocument();
		PDAcroForm form = new PDAcroForm(doc);
		doc.getDocumentCatalog().setAcroForm(form);
		// Helv is registered in the default resources and named in the default appearance so that
		// PDFBox has a font to draw the text with when a field value is set.
		PDResources resources = new PDResources();
		resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
		form.setDefaultResources(resources);
		form.setDefaultAppearance("/Helv 10 Tf 0 g");
		for (String name : names) {
			// There is one A4 page per name, so the name at position i lands on one-based page
			// i+1. The widget is both tied to the page and added to its annotations so that it
			// appears on that page.
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			PDTextField field = new PDTextField(form);
			field.setPartialName(name);
			field.setRequired(java.util.Arrays.asList(required).contains(name));
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(50, 700, 200, 20));
			widget.setPage(page);
			page.getAnnotations().add(widget);
			form.getFields().add(field);
		}
		if (userPassword != null)
			doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
		File file = folder.newFile();
		doc.save(file);
		doc.close();
		return file;
	}

	private PasswordRequestHandler handler(final String password) {
		return new PasswordRequestHandler() {
			@Override
			public String getPassword() {
				passwordRequests++;
				return password;
			}
		};
	}

	@Test
	public void anEncryptedFileOpensWithTheHandlersPasswordAskedOnce() throws Exception {
		File file = makePdf("secret", new String[]{"Text_A"});

		RadaeePdfDocument document = new RadaeePdfDocument(file.getPath(), handler("secret"));
		document.initialize();

		// Opening must ask the handler exactly once and then read the single page.
		assertEquals(1, passwordRequests);
		assertEquals(1, document.getPages().size());
	}

	@Test(expected = PdfException.class)
	public void aWrongPasswordFailsTheOpening() throws Exception {
		File file = makePdf("secret", new String[]{"Text_A"});

		// The exception is expected from the constructor itself, so a wrong password stops the
		// opening before initialize is ever called.
		new RadaeePdfDocument(file.getPath(), handler("wrong"));
	}

	@Test
	public void validateNamesThePageOfAnEmptyRequiredFieldAndSaveKeepsTheValue() throws Exception {
		File file = makePdf(null, new String[]{"Text_A", "Text_B"}, "Text_B");
		RadaeePdfDocument document = new RadaeePdfDocument(file.getPath());
		document.initialize();

		// Only Text_B is required, and it sits on the second page, so Validate gives 2.
		assertArrayEquals(new Integer[]{2}, document.Validate());

		document.getFieldByName("Text_B").setValue("filled");
		assertEquals(0, document.Validate().length);
		// save writes back to the file that was opened, which is why reloading the same path with
		// PDFBox shows the new value.
		document.save();

		PDDocument saved = PDDocument.load(file);
		assertEquals("filled", saved.getDocumentCatalog().getAcroForm().getField("Text_B").getValueAsString());
		saved.close();
	}
}

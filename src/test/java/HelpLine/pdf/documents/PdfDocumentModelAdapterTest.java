/*
 * Checks how PdfDocumentModelAdapter.WriteToDocument fills fields from a model whose getters carry
 * PdfFieldAnnotation names. Each test builds TestField objects with a name and a page number and
 * passes them, with one Model instance, through write. It then checks each field's value and the
 * list of pages the call returns.
 */
package HelpLine.pdf.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import HelpLine.pdf.documents.PdfDocumentTest.TestField;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.infrastructure.annotations.PdfFieldAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class PdfDocumentModelAdapterTest {
	/**
	 * One getter returns an array and one returns a plain string, so the tests cover both joined
	 * and per-line array values.
	 */
	public static class Model {
		@PdfFieldAnnotation(name = "Text_Product")
		public String[] getProduct() { return new String[]{"Soap", "Towel"}; }

		@PdfFieldAnnotation(name = "Text_ClientName")
		public String getClientName() { return "Smith"; }
	}

	@Test
	public void fieldsTakeTheValueOfTheirModelNameAndArraysByLineNumber() throws Exception {
		// Expected values: a suffix on the plain getter's name still gives its whole value. The
		// bare array name joins all items with a comma and a space, giving "Soap, Towel". _2 picks
		// the second item, and _3 is past the two items, so it gets an empty string. A name with
		// no getter stays null. Only pages 0 and 2 come back, because page 1 holds only the
		// unmatched field.
		TestField name = field("Text_ClientName_1", 0);
		TestField all = field("Text_Product", 0);
		TestField second = field("Text_Product_2_P2", 2);
		TestField third = field("Text_Product_3", 2);
		TestField other = field("Text_Remark", 1);

		ArrayList<Integer> pages = write(null, name, all, second, third, other);

		assertEquals("Smith", name.getValue());
		assertEquals("Soap, Towel", all.getValue());
		assertEquals("Towel", second.getValue());
		assertEquals("", third.getValue());
		assertNull(other.getValue());
		assertEquals(Arrays.asList(0, 2), pages);
	}

	@Test
	public void onlyTheListedModelNamesAreWrittenWhenAListIsGiven() throws Exception {
		TestField name = field("Text_ClientName", 0);
		TestField product = field("Text_Product_1", 1);

		// The listed entry is lower case, yet it still matches Text_Product, and Text_ClientName
		// is skipped because it is not listed.
		ArrayList<Integer> pages = write(new ArrayList<String>(Arrays.asList("text_product")), name, product);

		assertNull(name.getValue());
		assertEquals("Soap", product.getValue());
		assertEquals(Arrays.asList(1), pages);
	}

	private static TestField field(String name, int pageNo) {
		TestField field = new TestField(name, false, false, null);
		field.setPageNo(pageNo);
		return field;
	}

	/**
	 * A null fieldsToRefresh writes every matching field, as the first test expects. The returned
	 * list holds the page numbers of the fields that were written.
	 */
	private static ArrayList<Integer> write(ArrayList<String> fieldsToRefresh, TestField... fields) throws Exception {
		ArrayList<Object> models = new ArrayList<Object>(Arrays.asList(new Model()));
		return new PdfDocumentModelAdapter().WriteToDocument(models, new ArrayList<PdfFieldBase>(Arrays.asList(fields)), fieldsToRefresh);
	}
}

/*
 * Extends Product with a client-specific category name, which is carried through the copy
 * constructor and written to CSV as one extra column.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;

public final class ClientProduct extends Product {
	private static final long serialVersionUID = 8170241952245320056L;
	private String productClientCategoryName;

	public ClientProduct() {
	}

	public ClientProduct(ClientProduct source) {
		super(source);
		// The category is copied only when source is non-null; otherwise it stays null.
		if (source != null) {
			this.productClientCategoryName = source
					.getProductClientCategoryName();
		}
	}

	public String getProductClientCategoryName() {
		return productClientCategoryName;
	}

	public void setProductClientCategoryName(String productClientCategoryName) {
		this.productClientCategoryName = productClientCategoryName;
	}

	@Override
	public String ToCSVString() {
		CSVStringBuilder csv = new CSVStringBuilder();

		// The parent's CSV text is inserted as it stands, then the category is appended, so the
		// category is always the last column.
		csv.AppendRawValue(super.ToCSVString(), false);
		csv.AppendColumn(getProductClientCategoryName());

		return csv.toString();
	}

}

package HelpLine.pdf.fields;

import HelpLine.pdf.generic.KeyValuePair;

import mch.careware.android.Utils.StringUtils;

/**
 * The value is a key/value pair; the required check reads only its text part.
 */
public abstract class PdfFieldDropdown extends PdfField<KeyValuePair<Integer,String>> {

    @Override
    public boolean Validate() {
        if (isRequired()){
            // A required dropdown needs a non-null selected pair whose text is not null, empty or
            // whitespace.
            if (StringUtils.IsNullOrWhiteSpace(getValue().getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a new item to dropdown field
     * @param value Text of the item
     */
	public abstract void addItem(String value);

    /**
     * Removes an item from dropdown field at defined position
     * @param index Position of item (starting at 0)
     */
	public abstract void removeItemAt(int index);

    /**
     * Returns all items from dropdown field
     * @return Items of the dropdown field
     */
	public abstract String[] getItems();

    /**
     * Selects the desired item from dropdownfield
     * @param value Item to select
     */
        public abstract void selectItem(String value);

    /**
     * Select item at position number
     * @param index Position of item
     */
        public abstract void selectItemByIndex(int index);

    /**
     * Returns selected Index
     */
	public abstract int getSelectedIndex();

}

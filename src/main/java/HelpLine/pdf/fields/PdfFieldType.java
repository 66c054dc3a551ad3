/*
 * Lists the eleven kinds of form field, from Text to Button.
 */
package HelpLine.pdf.fields;

public enum PdfFieldType {
	
	Text,
	Date,
	RadioGroup,
	RadioButton,
	Checkbox,
	Signature,
	Image,
	Dropdown,
	Number,
	Time,
	Button;
}

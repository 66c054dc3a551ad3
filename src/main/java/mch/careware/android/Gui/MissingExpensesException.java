package mch.careware.android.Gui;

/**
 * The expense information needed for a kilometre calculation is missing, even after the reference
 * data was reloaded.
 */
public class MissingExpensesException extends Exception {
	private static final long serialVersionUID = 1L;
}

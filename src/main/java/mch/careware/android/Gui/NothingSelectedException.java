package mch.careware.android.Gui;

/**
 * A wizard step was left without a selection. WasSingleSelectionMode tells which message fits: "pick
 * one" or "pick at least one".
 */
public class NothingSelectedException extends Exception {
	private static final long serialVersionUID = 1L;

	private final boolean singleSelectionMode;

	public NothingSelectedException(boolean singleSelectionMode) {
		this.singleSelectionMode = singleSelectionMode;
	}

	public NothingSelectedException(String message, boolean singleSelectionMode) {
		super(message);
		this.singleSelectionMode = singleSelectionMode;
	}

	public boolean WasSingleSelectionMode() {
		return singleSelectionMode;
	}
}

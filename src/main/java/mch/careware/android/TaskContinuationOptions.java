/*
 * Bit-flag values read through intValue; each Only* member combines two Not* flags.
 */
package mch.careware.android;

// Flag values named after the .NET TaskContinuationOptions.
public enum TaskContinuationOptions {
	None(0x0),

	PreferFairness(0x01),

	LongRunning(0x02),

	AttachedToParent(0x04),

	NotOnRanToCompletion(0x10000),

	NotOnFaulted(0x20000),

	/**
	 * 0x10000 | 0x20000 = 0x30000; likewise OnlyOnFaulted is 0x50000 and OnlyOnRanToCompletion
	 * 0x60000.
	 */
	OnlyOnCanceled(NotOnRanToCompletion.intValue() | NotOnFaulted.intValue()),

	NotOnCanceled(0x40000),

	OnlyOnFaulted(NotOnRanToCompletion.intValue() | NotOnCanceled.intValue()),

	OnlyOnRanToCompletion(NotOnFaulted.intValue() | NotOnCanceled.intValue()),

	ExecuteSynchronously(0x80000);

	private int value;

	private TaskContinuationOptions(final int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}
}

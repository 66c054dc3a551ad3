package mch.careware.android.Classes;

/**
 * The kind of a scanned barcode. The ordinal is the stored and exchanged code, so the order of
 * the constants must not change.
 */
public enum BarcodeType
{
	ServicedObject,
	In,
	Out,
	Poct;

	/**
	 * Codes outside 0 to 3 map to ServicedObject, the same as code 0.
	 */
	public static BarcodeType fromInteger(int value)
	{
		switch (value)
		{
			case 1:
				return In;
			case 2:
				return Out;
			case 3:
				return Poct;
			default:
				return ServicedObject;
		}
	}
}

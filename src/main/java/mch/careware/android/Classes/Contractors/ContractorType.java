/*
 * The two contractor kinds and their integer codes in JSON; any other code maps to null.
 */
package mch.careware.android.Classes.Contractors;

public enum ContractorType {
	Organization,
	Provider;
	
	public static ContractorType fromInteger(int x) {
		switch (x) {
		case 0:
			return Organization;
		case 1:
			return Provider;
		}
		return null;
	}
}

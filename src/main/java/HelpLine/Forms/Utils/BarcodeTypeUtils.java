/*
 * Maps a control type name to a barcode type: "barcodecollection" in any case gives Collection,
 * and anything else, including null, gives Single.
 */
package HelpLine.Forms.Utils;

import HelpLine.Forms.Enums.BarcodeType;

public class BarcodeTypeUtils {
	
	public static BarcodeType ToBarcodeType(String typeName){
		
		if("barcodecollection".equalsIgnoreCase(typeName)){
			return BarcodeType.Collection;
		} 
		
		return BarcodeType.Single;
	}

}

/*
 * Maps a field's content type string, plus an optional property definition, to the ValidationType
 * used to check its value. Date types are tested first, then barcode types, then number types, and
 * anything else falls back to Text. A type string that passes more than one test takes the
 * earliest branch.
 */
package HelpLine.Forms.Enums;

import HelpLine.Forms.Serialization.Property;
import HelpLine.Forms.Utils.BarcodeTypeUtils;
import HelpLine.Forms.Utils.BindingUtils;
import HelpLine.Forms.Utils.DateTimeTypeUtils;

/**
 * Converting class which is used to convert content of field into a validation type
 */

public class ValidationTypeConverter {

    public static ValidationType GetValidationType(String contentType) {
        // Without a property definition, a number type always yields Integer and never Decimal.
        return GetValidationType(contentType, null);
    }

    public static ValidationType GetValidationType(String contentType, Property definedProperty) {
        ValidationType validationType = ValidationType.Text;
        if (BindingUtils.IsDateType(contentType)) {
            switch (DateTimeTypeUtils.ToDateTimeType(contentType)) {
                case Date:
                    validationType = ValidationType.Date;
                    break;
                case Time:
                    validationType = ValidationType.Time;
                    break;
                case DateTime:
                // Any converted value other than Date or Time, including one not listed here, is
                // treated as DateTime.
                default:
                    validationType = ValidationType.DateTime;
                    break;
            }
        } else if (BindingUtils.IsBarcodeType(contentType)) {
            if (BarcodeTypeUtils.ToBarcodeType(contentType) == BarcodeType.Collection) {
                validationType = ValidationType.BarcodeCollection;
            } else {
                validationType = ValidationType.BarcodeSingle;
            }
        } else if (BindingUtils.IsNumberType(contentType)) {
            // decimals in the property definition decide between decimal and integer
            if (definedProperty != null && definedProperty.Decimals != null) {
                validationType = ValidationType.Decimal;
            } else {
                // Reached when there is no property or its Decimals is null; any non-null Decimals
                // value selects Decimal above.
                validationType = ValidationType.Integer;
            }
        } else {
            validationType = ValidationType.Text;
        }
        return validationType;
    }
}

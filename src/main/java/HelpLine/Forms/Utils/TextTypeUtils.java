/*
 * Picks the text input type for a field from the declared Type of its validation model. A "number"
 * type becomes Number when a DecimalValidator requires decimals, and Integer otherwise. Date, time
 * and datetime map to their own types, and any other name falls back to a text type chosen by
 * multiLine.
 */
package HelpLine.Forms.Utils;

import HelpLine.Forms.Enums.TextType;
import HelpLine.Forms.Models.Validation.ScopeValidatorContainer;
import HelpLine.Forms.Validators.BaseValidator;
import HelpLine.Forms.Validators.DecimalValidator;

import java.util.List;

import mch.careware.android.Utils.StringUtils;

public class TextTypeUtils {
	
	public static TextType GetTextTypeFromValidation(ScopeValidatorContainer validationModel){
		// Defaults to single-line text when the type decides nothing else.
		return GetTextTypeFromValidation(validationModel, false);
	}
	
	/**
	 * A null or blank type gives Text when multiLine is set and TextSingleLine otherwise; the
	 * type is trimmed and compared ignoring case.
	 */
	public static TextType GetTextTypeFromValidation(ScopeValidatorContainer validationModel, boolean multiLine){
		
		if(validationModel == null || validationModel.Type == null)
			return multiLine ? TextType.Text : TextType.TextSingleLine;
		
		String type = validationModel.Type.trim();
		
		if(StringUtils.IsNullOrWhiteSpace(type))
			return multiLine ? TextType.Text : TextType.TextSingleLine;
		
		boolean isNumber = type.equalsIgnoreCase("number");
		
		if(isNumber){
			// Example: type "Number" with a DecimalValidator whose RequiresDecimals is true gives
			// Number; with no such validator it gives Integer.
			return HasAnyDecimalValidators(validationModel.Validators) ? TextType.Number : TextType.Integer;
		}
		
		if(type.equalsIgnoreCase("date"))
			return TextType.Date;
		
		if(type.equalsIgnoreCase("time"))
			return TextType.Time;
		
		if(type.equalsIgnoreCase("datetime"))
			return TextType.DateTime;
		
		return multiLine ? TextType.Text : TextType.TextSingleLine;
	}
	
	/**
	 * Stops at the first DecimalValidator that requires decimals; validators of other classes are
	 * ignored.
	 */
	private static boolean HasAnyDecimalValidators(List<? extends BaseValidator> validators){
		
		for (BaseValidator validator : validators) {
			
			if(validator instanceof DecimalValidator && ((DecimalValidator) validator).RequiresDecimals())
				return true;
		}
		
		return false;
	}

}

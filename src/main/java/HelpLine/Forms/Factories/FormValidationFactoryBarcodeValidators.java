/*
 * Adds single-barcode rule validators for a property, one per rule the schema fills in: equals,
 * starts-with, ends-with, minimum and maximum length, and pattern. It serves both BarcodeSingle
 * scopes and each entry of a barcode collection, since createScopeArrayValidators calls
 * CreateScopeValidators with BarcodeSingle for every entry.
 */
package HelpLine.Forms.Factories;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Serialization.Property;
import HelpLine.Forms.Validators.BarcodeEndsWithValidator;
import HelpLine.Forms.Validators.BarcodeEqualsValidator;
import HelpLine.Forms.Validators.BarcodeMaxLengthValidator;
import HelpLine.Forms.Validators.BarcodeMinLengthValidator;
import HelpLine.Forms.Validators.BarcodePatternValidator;
import HelpLine.Forms.Validators.BarcodeStartsWithValidator;
import HelpLine.Forms.Validators.BaseValidator;

import android.content.Context;

import java.util.List;

class FormValidationFactoryBarcodeValidators extends FormValidationFactory
{
  /**
   * Validators are appended in this fixed order after whatever the list already holds; a property
   * with only StartsWith and Pattern set adds exactly two, starts-with then pattern.
   */
  static void AddBarcodeValidators(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
  {
    AddEqualsValidatorWhenNeeded(property, validators, formDataManager, context);
    AddStartsWithValidatorWhenNeeded(property, validators, formDataManager, context);
    AddEndsWithValidatorWhenNeeded(property, validators, formDataManager, context);
    AddMinLengthValidatorWhenNeeded(property, validators, formDataManager, context);
    AddMaxLengthValidatorWhenNeeded(property, validators, formDataManager, context);
    AddPatternValidatorWhenNeeded(property, validators, formDataManager, context);
  }

  private static void AddEqualsValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
  {
    // Each rule value is passed on as the raw schema string with the data manager, and its message
    // is looked up under the matching ValidationKeys key.
    if(DoesNotNeedValidator(property.Equals)) return;
    validators.add(new BarcodeEqualsValidator(property.Equals, TryGetCustomMessage(ValidationKeys.EqualsValidator, property), formDataManager, context));
  }

  private static void AddStartsWithValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
  {
    if(DoesNotNeedValidator(property.StartsWith)) return;
    validators.add(new BarcodeStartsWithValidator(property.StartsWith, TryGetCustomMessage(ValidationKeys.StartsWithValidator, property), formDataManager, context));
  }

  private static void AddEndsWithValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
  {
    if(DoesNotNeedValidator(property.EndsWith)) return;
    validators.add(new BarcodeEndsWithValidator(property.EndsWith, TryGetCustomMessage(ValidationKeys.EndsWithValidator, property), formDataManager, context));
  }

  private static void AddMinLengthValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
  {
    // MinLength and MaxLength are strings here, so a blank length adds no validator, while "0" is
    // non-blank and does add one.
    if(DoesNotNeedValidator(property.MinLength)) return;
    validators.add(new BarcodeMinLengthValidator(property.MinLength, TryGetCustomMessage(ValidationKeys.MinLengthValidator, property), formDataManager, context));
  }

  private static void AddMaxLengthValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
  {
    if(DoesNotNeedValidator(property.MaxLength)) return;
    validators.add(new BarcodeMaxLengthValidator(property.MaxLength, TryGetCustomMessage(ValidationKeys.MaxLengthValidator, property), formDataManager, context));
  }

  private static void AddPatternValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
  {
    if(DoesNotNeedValidator(property.Pattern)) return;
    // Pattern is checked only for blankness; its content goes to BarcodePatternValidator
    // unchanged.
    validators.add(new BarcodePatternValidator(property.Pattern, TryGetCustomMessage(ValidationKeys.PatternValidator, property), formDataManager, context));
  }
}

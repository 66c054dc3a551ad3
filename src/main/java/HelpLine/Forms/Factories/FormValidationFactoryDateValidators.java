/*
 * Adds date and time comparison validators for Date, Time and DateTime scopes. The kind of value
 * is worked out once from the property's Type and shared by every validator. Each comparison
 * (equals, after, after-or-equal, before, before-or-equal) is added only when the schema gives a
 * non-blank bound for it, with an optional custom message.
 */
package HelpLine.Forms.Factories;

import HelpLine.Forms.Enums.DateTimeType;
import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Serialization.Property;
import HelpLine.Forms.Utils.DateTimeTypeUtils;
import HelpLine.Forms.Validators.AfterDateValidator;
import HelpLine.Forms.Validators.AfterOrEqualsDateValidator;
import HelpLine.Forms.Validators.BaseValidator;
import HelpLine.Forms.Validators.BeforeDateValidator;
import HelpLine.Forms.Validators.BeforeOrEqualsDateValidator;
import HelpLine.Forms.Validators.EqualsDateValidator;

import android.content.Context;

import java.util.List;

class FormValidationFactoryDateValidators extends FormValidationFactory
{
  static void AddDateValidators(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
  {
    // Converted once so all validators for this property share one DateTimeType.
    DateTimeType dateTimeType = DateTimeTypeUtils.ToDateTimeType(property.Type);
    // The call order fixes the validator order in the list; with After and Before both set, a
    // range check becomes two validators, after then before.
    AddEqualsValidatorWhenNeeded(property, validators, dateTimeType, formDataManager, context);
    AddAfterValidatorWhenNeeded(property, validators, dateTimeType, formDataManager, context);
    AddAfterOrEqualsValidatorWhenNeeded(property, validators, dateTimeType, formDataManager, context);
    AddBeforeValidatorWhenNeeded(property, validators, dateTimeType, formDataManager, context);
    AddBeforeOrEqualsValidatorWhenNeeded(property, validators, dateTimeType, formDataManager, context);
  }

  private static void AddEqualsValidatorWhenNeeded(Property property, List<BaseValidator> validators, DateTimeType dateTimeType, FormDataManager formDataManager, Context context)
  {
    if(DoesNotNeedValidator(property.Equals)) return;
    validators.add(new EqualsDateValidator(property.Equals, TryGetCustomMessage(ValidationKeys.EqualsValidator, property), dateTimeType, formDataManager, context));
  }

  private static void AddAfterValidatorWhenNeeded(Property property, List<BaseValidator> validators, DateTimeType dateTimeType, FormDataManager formDataManager, Context context)
  {
    if(DoesNotNeedValidator(property.After)) return;
    // The bound is passed as the raw schema string; no parsing happens in this class.
    validators.add(new AfterDateValidator(property.After, TryGetCustomMessage(ValidationKeys.AfterValidator, property), dateTimeType, formDataManager, context));
  }

  private static void AddAfterOrEqualsValidatorWhenNeeded(Property property, List<BaseValidator> validators, DateTimeType dateTimeType, FormDataManager formDataManager, Context context)
  {
    if(DoesNotNeedValidator(property.AfterOrEqual)) return;
    // AfterOrEqual and BeforeOrEqual are schema fields separate from After and Before, so a schema
    // may set both a strict and an inclusive bound and get both validators.
    validators.add(new AfterOrEqualsDateValidator(property.AfterOrEqual, TryGetCustomMessage(ValidationKeys.AfterOrEqualsValidator, property), dateTimeType, formDataManager, context));
  }

  private static void AddBeforeValidatorWhenNeeded(Property property, List<BaseValidator> validators, DateTimeType dateTimeType, FormDataManager formDataManager, Context context)
  {
    if(DoesNotNeedValidator(property.Before)) return;
    validators.add(new BeforeDateValidator(property.Before, TryGetCustomMessage(ValidationKeys.BeforeValidator, property), dateTimeType, formDataManager, context));
  }

  private static void AddBeforeOrEqualsValidatorWhenNeeded(Property property, List<BaseValidator> validators, DateTimeType dateTimeType, FormDataManager formDataManager, Context context)
  {
    if(DoesNotNeedValidator(property.BeforeOrEqual)) return;
    // Each rule reads its message from its own key, e.g. BeforeOrEqual uses
    // ValidationKeys.BeforeOrEqualsValidator.
    validators.add(new BeforeOrEqualsDateValidator(property.BeforeOrEqual, TryGetCustomMessage(ValidationKeys.BeforeOrEqualsValidator, property), dateTimeType, formDataManager, context));
  }
}

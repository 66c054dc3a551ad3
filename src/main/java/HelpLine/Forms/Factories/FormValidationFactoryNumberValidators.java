/*
 * Builds the numeric validators for one form property and appends them to a list the caller owns.
 * AddNumberValidators first runs six bound and equality helpers. Each helper adds its validator
 * only when the inherited DoesNotNeedValidator check on its own Property field does not say to
 * skip. The helper then passes that field, a message from TryGetCustomMessage under its
 * ValidationKey, the FormDataManager and the Context. Last, the method chooses a TextType and
 * always appends a TextDataTypeValidator, so every call adds at least one validator.
 */
package HelpLine.Forms.Factories;

import HelpLine.Forms.Enums.TextType;
import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Enums.ValidationType;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Serialization.Property;
import HelpLine.Forms.Validators.BaseValidator;
import HelpLine.Forms.Validators.DecimalValidator;
import HelpLine.Forms.Validators.EqualValueValidator;
import HelpLine.Forms.Validators.ExclusiveMaximumValueValidator;
import HelpLine.Forms.Validators.ExclusiveMinimumValueValidator;
import HelpLine.Forms.Validators.MaximumValueValidator;
import HelpLine.Forms.Validators.MinimumValueValidator;
import HelpLine.Forms.Validators.MultipleOfValueValidator;
import HelpLine.Forms.Validators.TextDataTypeValidator;

import android.content.Context;

import java.util.List;

/**
 * Extends FormValidationFactory so the static helpers DoesNotNeedValidator and TryGetCustomMessage
 * can be called unqualified; no instance state is kept.
 */
class FormValidationFactoryNumberValidators
        extends FormValidationFactory
{
    // region Number Validators

    static void AddNumberValidators(Property property, List<BaseValidator> validators, FormDataManager formDataManager, ValidationType validationType, Context context)
    {
        // The six helpers only read the property and append in this order, so the list ends with
        // bound checks first, then multiple-of and equality.
        AddMinimumValueValidatorWhenNeeded(property, validators, formDataManager, context);
        AddExclusiveMinimumValueValidatorWhenNeeded(property, validators, formDataManager, context);
        AddMaximumValueValidatorWhenNeeded(property, validators, formDataManager, context);
        AddExclusiveMaximumValueValidatorWhenNeeded(property, validators, formDataManager, context);
        AddMultipleOfValidatorWhenNeeded(property, validators, formDataManager, context);
        AddEqualValueValidatorWhenNeeded(property, validators, formDataManager, context);

        // Integer is the default even for a Decimal validation type. For example, Decimal with
        // Decimals null gives Integer, while Decimal with Decimals set adds a DecimalValidator and
        // switches to Number.
        TextType textType = TextType.Integer;
        if (validationType == ValidationType.Decimal)
        {
            // The helper's return value, not the validation type alone, decides whether fractional
            // text is allowed.
            if (AddDecimalsValidatorWhenNeeded(property, validators, formDataManager, context))
            {
                textType = TextType.Number;
            }
        }

        // Appended unconditionally and after all the others, so it is always the final entry added
        // by this method.
        AddTextTypeValidator(property, validators, textType, context);
    }

    private static void AddMinimumValueValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        // When the check says no validator is needed the list is left untouched and no message
        // lookup happens.
        if (DoesNotNeedValidator(property.Minimum))
        {
            return;
        }

        validators.add(new MinimumValueValidator(property.Minimum, TryGetCustomMessage(ValidationKeys.MinimumValidator, property), formDataManager, context));
    }

    private static void AddExclusiveMinimumValueValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        if (DoesNotNeedValidator(property.ExclusiveMinimum))
        {
            return;
        }

        validators.add(new ExclusiveMinimumValueValidator(property.ExclusiveMinimum, TryGetCustomMessage(ValidationKeys.ExclusiveMinimumValidator, property), formDataManager, context));
    }

    private static void AddMaximumValueValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        if (DoesNotNeedValidator(property.Maximum))
        {
            return;
        }

        validators.add(new MaximumValueValidator(property.Maximum, TryGetCustomMessage(ValidationKeys.MaximumValidator, property), formDataManager, context));
    }

    private static void AddExclusiveMaximumValueValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        if (DoesNotNeedValidator(property.ExclusiveMaximum))
        {
            return;
        }

        validators.add(new ExclusiveMaximumValueValidator(property.ExclusiveMaximum, TryGetCustomMessage(ValidationKeys.ExclusiveMaximumValidator, property), formDataManager, context));
    }

    private static void AddMultipleOfValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        if (DoesNotNeedValidator(property.MultipleOf))
        {
            return;
        }

        validators.add(new MultipleOfValueValidator(property.MultipleOf, TryGetCustomMessage(ValidationKeys.MultipleOfValidator, property), formDataManager, context));
    }

    private static void AddEqualValueValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        // Property.Equals is the same field the text factory reads, where it feeds EqualsValidator
        // instead of EqualValueValidator.
        if (DoesNotNeedValidator(property.Equals))
        {
            return;
        }

        validators.add(new EqualValueValidator(property.Equals, TryGetCustomMessage(ValidationKeys.EqualsValidator, property), formDataManager, context));
    }

    /**
     * Returns true only when it appended a DecimalValidator, letting the caller pick the Number
     * text type.
     */
    private static boolean AddDecimalsValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        // Tested with a plain null check rather than DoesNotNeedValidator, so any non-null
        // Decimals value adds the validator.
        if (property.Decimals == null)
        {
            return false;
        }

        validators.add(new DecimalValidator(property.Decimals, TryGetCustomMessage(ValidationKeys.DecimalValidator, property), formDataManager, context));
        return true;
    }

    /**
     * Unlike the other validators here, TextDataTypeValidator receives no FormDataManager, only
     * the chosen text type, a message and the Context.
     */
    private static void AddTextTypeValidator(Property property, List<BaseValidator> validators, TextType textType, Context context)
    {
        validators.add(new TextDataTypeValidator(textType, TryGetCustomMessage(ValidationKeys.MultipleOfValidator, property), context));
    }

    // endregion
}

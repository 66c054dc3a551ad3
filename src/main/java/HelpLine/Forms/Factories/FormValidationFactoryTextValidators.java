/*
 * Builds the text validators for one form property and appends them to a list the caller owns.
 * AddTextValidators runs seven helpers in a fixed order: min length, max length, equals, starts
 * with, ends with, pattern and contains. Each helper applies the inherited DoesNotNeedValidator
 * check to its own Property field. When that check does not skip, the helper constructs the
 * matching validator with that field, a message from TryGetCustomMessage under its ValidationKey,
 * the FormDataManager and the Context. No validator is added unconditionally, so a property with
 * none of these fields set leaves the list unchanged.
 */
package HelpLine.Forms.Factories;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Serialization.Property;
import HelpLine.Forms.Validators.BaseValidator;
import HelpLine.Forms.Validators.ContainsValidator;
import HelpLine.Forms.Validators.EndsWithValidator;
import HelpLine.Forms.Validators.EqualsValidator;
import HelpLine.Forms.Validators.MaxLengthValidator;
import HelpLine.Forms.Validators.MinLengthValidator;
import HelpLine.Forms.Validators.PatternValidator;
import HelpLine.Forms.Validators.StartsWithValidator;

import android.content.Context;

import java.util.List;

/**
 * Extends FormValidationFactory only to reach its static helpers; every method here is static and
 * keeps no state.
 */
class FormValidationFactoryTextValidators
        extends FormValidationFactory
{
    // region Text Validators

    static void AddTextValidators(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        // The helpers are independent and only read the property, so this sequence fixes only the
        // order of entries in the list.
        AddMinLengthValidatorWhenNeeded(property, validators, formDataManager, context);
        AddMaxLengthValidatorWhenNeeded(property, validators, formDataManager, context);
        AddEqualsValidatorWhenNeeded(property, validators, formDataManager, context);
        AddStartsWithValidatorWhenNeeded(property, validators, formDataManager, context);
        AddEndsWithValidatorWhenNeeded(property, validators, formDataManager, context);
        AddPatternValidatorWhenNeeded(property, validators, formDataManager, context);
        AddContainsValidatorWhenNeeded(property, validators, formDataManager, context);
    }

    private static void AddMinLengthValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        // A skip returns before TryGetCustomMessage, so no message is looked up for absent
        // constraints.
        if (DoesNotNeedValidator(property.MinLength))
        {
            return;
        }

        validators.add(new MinLengthValidator(property.MinLength, TryGetCustomMessage(ValidationKeys.MinLengthValidator, property), formDataManager, context));
    }

    private static void AddMaxLengthValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        if (DoesNotNeedValidator(property.MaxLength))
        {
            return;
        }

        validators.add(new MaxLengthValidator(property.MaxLength, TryGetCustomMessage(ValidationKeys.MaxLengthValidator, property), formDataManager, context));
    }

    private static void AddEqualsValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        // Property.Equals is shared with the number factory, which turns the same field into an
        // EqualValueValidator instead.
        if (DoesNotNeedValidator(property.Equals))
        {
            return;
        }

        validators.add(new EqualsValidator(property.Equals, TryGetCustomMessage(ValidationKeys.EqualsValidator, property), formDataManager, context));
    }

    private static void AddStartsWithValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        if (DoesNotNeedValidator(property.StartsWith))
        {
            return;
        }

        validators.add(new StartsWithValidator(property.StartsWith, TryGetCustomMessage(ValidationKeys.StartsWithValidator, property), formDataManager, context));
    }

    private static void AddEndsWithValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        if (DoesNotNeedValidator(property.EndsWith))
        {
            return;
        }

        validators.add(new EndsWithValidator(property.EndsWith, TryGetCustomMessage(ValidationKeys.EndsWithValidator, property), formDataManager, context));
    }

    private static void AddPatternValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        // Pattern goes to PatternValidator unchanged, with no checking or compiling done in this
        // factory.
        if (DoesNotNeedValidator(property.Pattern))
        {
            return;
        }

        validators.add(new PatternValidator(property.Pattern, TryGetCustomMessage(ValidationKeys.PatternValidator, property), formDataManager, context));
    }

    private static void AddContainsValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
    {
        // Contains is handled last, so when present its validator is the final entry this method
        // adds.
        if (DoesNotNeedValidator(property.Contains))
        {
            return;
        }

        validators.add(new ContainsValidator(property.Contains, TryGetCustomMessage(ValidationKeys.ContainsValidator, property), formDataManager, context));
    }

    // endregion
}

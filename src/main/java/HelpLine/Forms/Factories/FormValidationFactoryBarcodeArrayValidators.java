/*
 * Adds the whole-collection check for scopes that CreateScopeValidators classifies as
 * BarcodeCollection.
 */
package HelpLine.Forms.Factories;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ScopeArrayValidatorContainer;
import HelpLine.Forms.Serialization.Property;
import HelpLine.Forms.Validators.BarcodeArrayCollectionValidator;
import HelpLine.Forms.Validators.BaseValidator;

import android.content.Context;

import java.util.List;

public class FormValidationFactoryBarcodeArrayValidators extends FormValidationFactory
{
  public static void addBarcodeCollectionValidatorWhenNeeded(Property property, List<BaseValidator> validators, FormDataManager formDataManager, Context context)
  {
    if(property.Collection == null) return;

    // This container is built anew from the Collection section, separate from the one stored as
    // ArrayValidationContainer, so it carries no ScopeArrayValidators.
    ScopeArrayValidatorContainer container = CreateScopeArrayValidatorContainer(property);
    validators.add(new BarcodeArrayCollectionValidator(container, "collection", formDataManager, context));
  }
}

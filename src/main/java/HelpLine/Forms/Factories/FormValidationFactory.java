/*
 * Builds per-scope validation rules from a form's property schema. CreateValidators walks each
 * named property, classifies it with ValidationTypeConverter and stores a ScopeValidatorContainer
 * holding its default value, its validators and, for barcode collections, per-entry array
 * validators. CreateScopeValidators hands validator construction to the type-specific subclasses,
 * which reuse the package-level helpers here to skip blank rules and look up custom messages.
 */
package HelpLine.Forms.Factories;

import HelpLine.Forms.Enums.RequiredType;
import HelpLine.Forms.Enums.ValidationType;
import HelpLine.Forms.Enums.ValidationTypeConverter;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ScopeArrayValidator;
import HelpLine.Forms.Models.Validation.ScopeArrayValidatorContainer;
import HelpLine.Forms.Models.Validation.ScopeValidatorContainer;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Property;
import HelpLine.Forms.Serialization.PropertyContainer;
import HelpLine.Forms.Validators.BaseValidator;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mch.careware.android.Utils.StringUtils;

public class FormValidationFactory
{
  public static ValidationContainer CreateValidators(Property property, FormDataManager dataManager, boolean setDefaultValueWhenAvailable, Context context)
  {
    HashMap<String, ScopeValidatorContainer> containers = new HashMap<>();
    // A null property or property map yields an empty container rather than an exception.
    HashMap<String, Property> properties = property != null && property.Properties != null ? property.Properties : new HashMap<>();

    for (Map.Entry<String, Property> entry : properties.entrySet())
    {
      String key = entry.getKey();
      Property value = entry.getValue();
      ValidationType validationType = ValidationTypeConverter.GetValidationType(value.Type, value);

      ScopeValidatorContainer container = new ScopeValidatorContainer(key);
      container.Type = value.Type;
      container.ValidationType = validationType;
      // Defaults are resolved only when the caller asks for them; otherwise every container's
      // DefaultValue is null.
      container.DefaultValue = setDefaultValueWhenAvailable ? GetDefaultValueFromAppointmentData(dataManager, value.Default) : null;
      container.Validators = CreateScopeValidators(value, validationType, dataManager, context);
      container.ArrayValidationContainer = createScopeArrayValidators(value, validationType, dataManager, context);

      // One container per property key, and the key is also the scope name the container was
      // created with.
      containers.put(key, container);
    }

    ValidationContainer validationContainer = new ValidationContainer();
    validationContainer.ScopeContainers = containers;

    return validationContainer;
  }

  static List<BaseValidator> CreateScopeValidators(Property property, ValidationType validationType, FormDataManager formDataManager, Context context)
  {
    // The matching helper fills this list; any other validation type returns it empty.
    List<BaseValidator> validators = new ArrayList<>();

    if (validationType == ValidationType.Text)
    {
      FormValidationFactoryTextValidators.AddTextValidators(property, validators, formDataManager, context);

    }else if (validationType == ValidationType.Integer || validationType == ValidationType.Decimal) {

      FormValidationFactoryNumberValidators.AddNumberValidators(property, validators, formDataManager, validationType, context);

    }else if (validationType == ValidationType.Date || validationType == ValidationType.Time || validationType == ValidationType.DateTime) {

      FormValidationFactoryDateValidators.AddDateValidators(property, validators, formDataManager, context);

    }else if (validationType == ValidationType.BarcodeSingle) {

      FormValidationFactoryBarcodeValidators.AddBarcodeValidators(property, validators, formDataManager, context);

    }else if (validationType == ValidationType.BarcodeCollection) {

      FormValidationFactoryBarcodeArrayValidators.addBarcodeCollectionValidatorWhenNeeded(property, validators, formDataManager, context);
    }

    return validators;
  }

  private static ScopeArrayValidatorContainer createScopeArrayValidators(Property property, ValidationType validationType, FormDataManager dataManager, Context context)
  {
    // Array validators apply only to barcode collections that declare a Collection section; every
    // other scope gets null.
    if (validationType != ValidationType.BarcodeCollection || property.Collection == null)
      return null;

    ValidationType barcodeValidationType = ValidationType.BarcodeSingle;
    ScopeArrayValidatorContainer container = CreateScopeArrayValidatorContainer(property);
    List<ScopeArrayValidator> arrayValidators = new ArrayList<>();

    if(property.Collection.Validations != null)
    {
      for (PropertyContainer propertyContainer : property.Collection.Validations)
      {
        // Each collection validation entry becomes its own validator set keyed by its Code and is
        // checked with the single-barcode rules.
        ScopeArrayValidator scopeArrayValidator = new ScopeArrayValidator(propertyContainer.Code);
        scopeArrayValidator.Type = "barcode";
        scopeArrayValidator.ValidationType = barcodeValidationType;
        scopeArrayValidator.Validators = CreateScopeValidators(propertyContainer.Validation, barcodeValidationType, dataManager, context);
        arrayValidators.add(scopeArrayValidator);
      }
    }

    if(container != null) container.ScopeArrayValidators = arrayValidators;

    return container;
  }

  /**
   * Returns the schema's message for the rule key, or null when none is given; callers pass that
   * null on unchanged.
   */
  static String TryGetCustomMessage(String validationKey, Property property)
  {
    if(property != null && property.Messages != null && property.Messages.containsKey(validationKey))
      return property.Messages.get(validationKey);

    return null;
  }

  private static Object GetDefaultValueFromAppointmentData(FormDataManager dataManager, String defaultProperty)
  {
    // Blank defaults are returned unchanged; others are resolved by the data manager.
      if(StringUtils.IsNullOrWhiteSpace(defaultProperty)) return defaultProperty;
      return dataManager.RetrieveDefaultValue(defaultProperty);
  }

  /**
   * A rule whose value is null, empty or whitespace counts as absent, so no validator is added for
   * it.
   */
  static boolean DoesNotNeedValidator(String value)
  {
    return StringUtils.IsNullOrWhiteSpace(value);
  }

  /**
   * A missing RequiredType counts as 0 and a missing Unique as false, e.g. RequiredType null and
   * Unique true give RequiredType.fromInteger(0) and Unique true; Messages is the property's own
   * map, not a copy.
   */
  static ScopeArrayValidatorContainer CreateScopeArrayValidatorContainer(Property property)
  {
    if(property.Collection == null) return null;
    
    ScopeArrayValidatorContainer container = new ScopeArrayValidatorContainer();
    container.RequiredType = RequiredType.fromInteger(property.Collection.RequiredType != null ? property.Collection.RequiredType : 0);
    container.Messages = property.Messages;
    container.Unique = property.Collection.Unique != null ? property.Collection.Unique : false;

    return container;
  }
}

/*
 * Turns a parsed form definition's element tree into a flat list of section groups for display.
 * CreateLayout resets the shared group counter and starts the recursive CreateLayoutModels, which
 * walks elements in order, puts leaf controls into the current group and starts a new group at
 * each "VerticalLayout" element. ExtractGroups then flattens nested groups so each becomes its own
 * section in document order. Each model gets a string Id built from a group index and a per-call
 * element index.
 */
package HelpLine.Forms.Factories;

import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.FormLayoutContainer;
import HelpLine.Forms.Models.Layout.BarcodeCollectionFormLayoutModel;
import HelpLine.Forms.Models.Layout.BarcodeFormLayoutModel;
import HelpLine.Forms.Models.Layout.EditTextFormLayoutModel;
import HelpLine.Forms.Models.Layout.FormCheckBoxLayoutModel;
import HelpLine.Forms.Models.Layout.FormDropDownLayoutModel;
import HelpLine.Forms.Models.Layout.FormGroupModel;
import HelpLine.Forms.Models.Layout.FormHeaderLayoutModel;
import HelpLine.Forms.Models.Layout.FormLabelLayoutModel;
import HelpLine.Forms.Models.Layout.FormLayoutModel;
import HelpLine.Forms.Models.Layout.FormPhotoLayoutModel;
import HelpLine.Forms.Models.Layout.FormRadioLayoutModel;
import HelpLine.Forms.Models.Layout.FormSignatureLayoutModel;
import HelpLine.Forms.Models.Layout.FormStopRegistrationLayoutModel;
import HelpLine.Forms.Models.Layout.FormUnknownLayoutModel;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.Element;
import HelpLine.Forms.Serialization.FormDefinition;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Utils.StringUtils;

public class FormLayoutFactory
{
  /**
   * Counter shared by every recursive call, each of which takes the next value as its own group
   * index.
   */
  private static int groups;

  private static final String HeaderLayout = "header";
  private static final String LabelLayout = "label";
  private static final String BarcodeLayout = "barcode";
  private static final String BarcodeCollectionLayout = "barcodecollection";
  private static final String EditTextLayout = "edittext";
  private static final String CheckBoxLayout = "checkbox";
  private static final String RadioLayout = "radio";
  private static final String DropDownLayout = "dropdown";
  private static final String PhotoLayout = "photo";
  private static final String SignatureLayout = "signature";
  private static final String StopRegistrationLayout = "stopregistration";
  private static final String GroupLayout = "VerticalLayout";
  /**
   * Format strings for model Ids, e.g. group index 1 and element index 2 give "Group-1-Element2".
   */
  private static final String GroupIdentifier = "Group-%d";
  private static final String GroupElementIdentifier = "Group-%d-Element%d";

  public static FormLayoutContainer CreateLayout(FormDefinition definition, ValidationContainer validationContainer, FormDataManager dataManager)
  {
    FormLayoutContainer container = new FormLayoutContainer();
    // Reset before the walk because the counter survives between calls and would otherwise
    // continue from the previous layout's last index.
    groups = 0;

    List<FormLayoutModel> models = CreateLayoutModels(definition.Layout.Elements, validationContainer, dataManager);
    container.Sections = new ArrayList<>();
    // Only group models become sections; the top-level walk returns only groups, so loose
    // top-level leaf elements arrive here inside an anonymous holder group.
    for(FormLayoutModel model : models)
    {
      if (model instanceof FormGroupModel)
        container.Sections.add((FormGroupModel)model);
    }
    return container;
  }

  private static List<FormLayoutModel> CreateLayoutModels(Element[] elements, ValidationContainer validationContainer, FormDataManager dataManager)
  {
    return CreateLayoutModels(elements, validationContainer, dataManager, null);
  }

  private static List<FormLayoutModel> CreateLayoutModels(Element[] elements, ValidationContainer validationContainer, FormDataManager dataManager, FormGroupModel parent)
  {
    List<FormLayoutModel> models = new ArrayList<>();
    // The index is taken before the null check, so a call with a null element array still consumes
    // one number.
    int groupIndex = groups++;

    if (elements == null) return models;

    int elementIndex = 0;
    // In a nested call, group starts as the VerticalLayout's own model, so its leaf elements go
    // straight into it; at top level it starts null.
    FormGroupModel group = parent;

    for (Element element : elements)
    {
      // A holder group with a blank Element is created whenever no group is open, even if this
      // element is then skipped; an empty holder is dropped later by GroupIsNotEmpty.
      if (group == null)
        group = new FormGroupModel(new Element(), dataManager);

      // Skipped elements use no element index, so Ids stay consecutive.
      if (element == null || StringUtils.IsNullOrWhiteSpace(element.Type)) continue;

      if (element.IsOfType(GroupLayout))
      {
        // Flushes the group built so far so that leaf elements before and after a nested group
        // land in separate sections.
        if(GroupIsNotEmpty(group))
        models.add(group);

        FormGroupModel model = new FormGroupModel(element, dataManager, validationContainer);
        // The Id uses this call's index, while the recursion below takes a fresh one for the
        // children: at top level groupIndex is 0, so the first nested group is "Group-0" and its
        // children become "Group-1-Element0", "Group-1-Element1".
        model.Id = CreateGroupIdentifier(groupIndex);

        List<FormLayoutModel> layoutModels = CreateLayoutModels(element.Elements, validationContainer, dataManager, model);
        // This local list shadows the static counter of the same name for the rest of this block.
        List<FormGroupModel> groups = ExtractGroups(layoutModels, model);

        if (groups != null && groups.size() > 0) models.addAll(groups);
        // Leaf elements after the nested group therefore open a new holder group on the next
        // iteration.
        group = null;
      }
      else if (element.IsOfType(EditTextLayout))
      {
        // Input controls receive the scope's initial value from the data manager; labels, headers
        // and unknown types below are built without one.
        EditTextFormLayoutModel model = new EditTextFormLayoutModel(element, dataManager, validationContainer, GetActualInitialValue(element, dataManager));
        // elementIndex advances only for leaf models: header, VerticalLayout, edittext in one call
        // give the header Element0 and the edittext Element1.
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(BarcodeLayout))
      {
        BarcodeFormLayoutModel model = new BarcodeFormLayoutModel(element, dataManager, validationContainer, GetActualInitialValue(element, dataManager));
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(BarcodeCollectionLayout))
      {
        BarcodeCollectionFormLayoutModel model = new BarcodeCollectionFormLayoutModel(element, dataManager, validationContainer, GetActualInitialValue(element, dataManager));
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(LabelLayout))
      {
        FormLabelLayoutModel model = new FormLabelLayoutModel(element, dataManager, validationContainer);
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(HeaderLayout))
      {
        FormHeaderLayoutModel model = new FormHeaderLayoutModel(element, dataManager, validationContainer);
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(CheckBoxLayout))
      {
        FormCheckBoxLayoutModel model = new FormCheckBoxLayoutModel(element, dataManager, validationContainer, GetActualInitialValue(element, dataManager));
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(RadioLayout))
      {
        FormRadioLayoutModel model = new FormRadioLayoutModel(element, dataManager, validationContainer, GetActualInitialValue(element, dataManager));
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(DropDownLayout))
      {
        FormDropDownLayoutModel model = new FormDropDownLayoutModel(element, dataManager, validationContainer, GetActualInitialValue(element, dataManager));
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(PhotoLayout))
      {
        FormPhotoLayoutModel model = new FormPhotoLayoutModel(element, dataManager, validationContainer, GetActualInitialValue(element, dataManager));
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(SignatureLayout))
      {
        FormSignatureLayoutModel model = new FormSignatureLayoutModel(element, dataManager, validationContainer, GetActualInitialValue(element, dataManager));
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else if (element.IsOfType(StopRegistrationLayout))
      {
        FormStopRegistrationLayoutModel model = new FormStopRegistrationLayoutModel(element, dataManager, validationContainer, GetActualInitialValue(element, dataManager));
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
      else
      {
        // Any other non-blank type still gets a model and an Id, so unrecognised elements keep
        // their place in the group.
        FormUnknownLayoutModel model = new FormUnknownLayoutModel(element, dataManager, validationContainer);
        model.Id = CreateElementIdentifier(groupIndex, elementIndex++);
        group.AddLayoutModel(model);
      }
    }

    // Adds the last open group, either the parent passed in or a holder, unless it ended up empty.
    if(GroupIsNotEmpty(group))
      models.add(group);

    return models;
  }

  private static Object GetActualValue(Element element, FormDataManager dataManager)
  {
    return dataManager.RetrieveDataValue(element.Scope);
  }

  private static Object GetActualInitialValue(Element element, FormDataManager dataManager)
  {
    return dataManager.RetrieveInitialDataScopeValue(element.Scope);
  }

  /**
   * Flattens groups in preorder: non-group models are appended once to the given group, and each
   * group model is added if non-empty, followed by its non-empty descendants found by recursing
   * into its LayoutModels.
   */
  private static List<FormGroupModel> ExtractGroups(List<FormLayoutModel> models, FormGroupModel group)
  {
    List<FormGroupModel> groups = new ArrayList<>();
    int modelCount = models.size();

    for(int i = 0; i < modelCount; i++)
    {
      FormLayoutModel model = models.get(i);
      if(!(model instanceof FormGroupModel))
      {
        // When the list walked is the group's own LayoutModels, every model is already there, so
        // this check keeps it from being added twice.
        if(group.LayoutModels.contains(model)) continue;
        group.LayoutModels.add(model);
        continue;
      }

      FormGroupModel formGroupModel = (FormGroupModel)model;
      List<FormGroupModel> childGroups = ExtractGroups(formGroupModel.LayoutModels, formGroupModel);

      if(formGroupModel.LayoutModels != null && formGroupModel.LayoutModels.size() > 0)
        groups.add(formGroupModel);
      groups.addAll(GetNotEmptyGroups(childGroups));
    }

    return groups;
  }

  private static List<FormGroupModel> GetNotEmptyGroups(List<FormGroupModel> groups)
  {
    List<FormGroupModel> result = new ArrayList<>();
    for(FormGroupModel group : groups)
    {
      if(GroupIsNotEmpty(group))
        result.add(group);
    }

    return result;
  }

  private static boolean GroupIsNotEmpty(FormGroupModel group)
  {
    return group != null &&
           group.LayoutModels != null &&
           group.LayoutModels.size() > 0;
  }

  /**
   * True for a null list or one holding no FormGroupModel; false at the first group found.
   */
  private static boolean AreAllNotGroupModels(List<FormLayoutModel> models)
  {
    if(models == null) return true;

    for (FormLayoutModel model : models)
    {
      if(model instanceof FormGroupModel) return false;
    }

    return true;
  }

  private static String CreateGroupIdentifier(int groupIndex)
  {
    return String.format(GroupIdentifier, groupIndex);
  }

  private static String CreateElementIdentifier(int groupIndex, int elementIndex)
  {
    return String.format(GroupElementIdentifier, groupIndex, elementIndex);
  }
}

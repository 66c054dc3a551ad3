/*
 * Base model for one form field: the constructor reads type, label, scope and flags from a parsed
 * Element, binds the scope's validation container and a rules container, and picks an initial
 * value. Once a FormView is attached, UpdateValue, Validate and ExecuteRules act through it, the
 * last two recursing into FormGroupModel children, and Dispose releases it.
 */
package HelpLine.Forms.Models.Layout;

import HelpLine.Forms.Factories.RulesFactory;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ScopeValidatorContainer;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Rules.RulesContainer;
import HelpLine.Forms.Serialization.Element;
import HelpLine.Forms.Utils.BindingUtils;
import HelpLine.Forms.Validators.RequiredValidator;
import HelpLine.Forms.Views.FormView;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Global;
import mch.careware.android.Utils.StringUtils;

public class FormLayoutModel   {
    public String Id;
    public String Type;
    public String Label;
    public String Scope;

    public boolean Readonly;
    public boolean Required;

    public FormView View;
    public ScopeValidatorContainer ValidationContainer;
    public Object Value;
    public boolean Visible;

    private FormDataManager formDataManager;

    private RulesContainer RulesContainer;


    public FormLayoutModel(Element element, FormDataManager dataManager, ValidationContainer validationContainer) {
        this(element, dataManager, validationContainer, null);
    }

    public FormLayoutModel(Element element,FormDataManager dataManager,ValidationContainer validationContainer, Object value) {
        this.formDataManager = dataManager;

        this.Type = element.Type;
        // A non-blank label is replaced by the data manager's default value for that text, or null
        // when none exists.
        this.Label = this.ParseFromAppointmentData(element.Label,dataManager);
        this.Scope = element.Scope;

        this.Readonly = element.ReadOnly;
        this.Required = element.Required;

        this.ValidationContainer = validationContainer.GetContainerForScope(BindingUtils.GetScopeKey(this.Scope));

        // An explicit value wins; otherwise the scope container's DefaultValue is used, or null
        // when there is no container.
        if (value == null && this.ValidationContainer != null) {
            value = this.ValidationContainer.DefaultValue;
        } else if (value == null) {
            value = null;
        }

        this.Value = value;
        this.Visible = element.Visible;
        this.RulesContainer = RulesFactory.CreateRulesContainer(element, validationContainer,dataManager,Global.getGlobalApplicationContext());

    }



    /**
     * Marking the view changed makes the next Validate check this field even when validateAll is
     * false; without a view only the model changes.
     */
    public void UpdateValue(Object value){
        this.Value=value;
        if (this.View!= null){
            this.View.ValueHasChanged = true;
            this.View.UpdateValue(value);
        }
    }

    public List<String> Validate(){
        return this.Validate(null,false);
    }

    public List<String> Validate(List<FormLayoutModel> childModels) {
        return this.Validate(childModels, false);
    }

    /**
     * Own messages come first, then each child's, depth first; every model hands its whole result
     * to its own view, so a group with failing fields A and B shows both messages while A and B
     * each show their own.
     */
    public List<String> Validate(List<FormLayoutModel> childModels, boolean validateAll) {
        List<String> result = new ArrayList< >(0);;

        if (this.ShouldValidate(validateAll)) {


            result = this.ValidationContainer.Validate(this.Value) ;
            if (result == null) {
                result = new ArrayList <  >(0);
            }
            this.ValidateRequiredWhenNeeded(result);

        }

        // A hidden view skips its whole subtree. A FormGroupModel child passes its LayoutModels
        // down as the next level; any other child gets an empty list, which ends the recursion.
        if (this.View != null && this.View.ViewIsVisibleWithSuperview() && childModels != null) {

            for (FormLayoutModel model :
                    childModels) {
                List<FormLayoutModel> formLayoutModels = new ArrayList< >();

                if(model instanceof  FormGroupModel ){
                    List<FormLayoutModel> modelList = ((FormGroupModel) model).LayoutModels;
                    formLayoutModels.addAll(modelList);
                }


                result.addAll(model.Validate(formLayoutModels,validateAll));
            }
        }

        if (this.View != null) {
            this.View.HandleValidationResult(result);
        }

        return result;
    }

    /**
     * validateAll only bypasses the changed flag; a missing or hidden view always blocks
     * validation.
     */
    private boolean ShouldValidate(boolean validateAll) {
        return (this.View != null)
                && (this.View.ValueHasChanged || validateAll)
                && this.View.ViewIsVisibleWithSuperview();
    }



    /**
     * Recurses like Validate but without a visibility check, so rules also run on hidden subtrees;
     * null childModels runs only this model's rules.
     */
    public void ExecuteRules(List<FormLayoutModel> childModels,boolean evaluateAll){
        if (this.RulesContainer != null) {
          this.RulesContainer.ExecuteRules(this.View,evaluateAll);
        }
        List<FormLayoutModel> allModels = new ArrayList< >(0);
        if(childModels != null){
            allModels=childModels;
        }

        for (FormLayoutModel child : allModels) {
            List<FormLayoutModel> childrenLayoutModels = new ArrayList< >(0);
            if(child instanceof FormGroupModel){
                FormGroupModel childGroupModel = (FormGroupModel)child;
                childrenLayoutModels.addAll(childGroupModel.LayoutModels);
            }
            child.ExecuteRules(childrenLayoutModels,evaluateAll);
        }
    }

    private void ValidateRequiredWhenNeeded(List<String> result) {
        // Group models never get the required check; requiredness for the rest comes from the
        // view's IsRequired, not from the Required field.
        if( this instanceof FormGroupModel)return;

        if (this.View != null && this.View.IsRequired()) {
            result.addAll(new RequiredValidator(this.formDataManager,Global.getGlobalApplicationContext()).Validate(this.Value));
        }
    }

     /**
      * Blank or null input is returned unchanged; otherwise the text is a key into the data
      * manager's defaults, and the found object's toString is returned, or null when nothing is
      * found.
      */
     String ParseFromAppointmentData(String inputValue,FormDataManager dataManager){

        if(StringUtils.IsNullOrWhiteSpace(inputValue)) return inputValue;
        String value = null;


        Object defaulValueObjecte = dataManager.RetrieveDefaultValue(inputValue);

        if(defaulValueObjecte != null) value = defaulValueObjecte.toString();

        return  value;
    }


    /**
     * Only the view is released here; FormGroupModel disposes its children before calling this.
     */
    public void Dispose(){
        if(this.View != null){
            this.View.Dispose();
        }
    }

}

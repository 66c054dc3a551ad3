/*
 * Builds the controls for adding generated KM costs from the stored Context and gives each
 * match-parent layout params before returning it. CreateChooseType also applies an initial
 * resource type selection, 0 in the no-argument overload.
 */
package mch.careware.android.Gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * This is a factory to create the controls used when adding
 * generated KM costs: the type choice, the office task choice
 * and the address edit control.
 */
public final class AddGeneratedKMCostControlFactory {

    private Context context;

    public AddGeneratedKMCostControlFactory(Context context){
        this.context = context;
    }

    /**
     * A freshly created view has no layout params, so a new MATCH_PARENT pair is set; when params
     * already exist, their height is set to MATCH_PARENT.
     */
    private static void SetMatchParentSize(View control){

        if(control.getLayoutParams() == null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                             ViewGroup.LayoutParams.MATCH_PARENT);

            control.setLayoutParams(layoutParams);
        }
        else{

            ViewGroup.LayoutParams layoutParams = control.getLayoutParams();
                                   layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                   layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    public AddGenerateKMChooseTypeControl CreateChooseType(){
        return this.CreateChooseType(0);
    }

    /**
     * The value goes straight to SetResourceTypeSelected; its meaning is defined by that control.
     */
    public AddGenerateKMChooseTypeControl CreateChooseType(int resourceTypeSelection){

        AddGenerateKMChooseTypeControl control = new AddGenerateKMChooseTypeControl(this.context);
        SetMatchParentSize(control);
        control.SetResourceTypeSelected(resourceTypeSelection);
        return control;
    }

    public AddGenerateKMChooseOfficeTaskControl CreateChooseOfficeTask(){

        AddGenerateKMChooseOfficeTaskControl control = new AddGenerateKMChooseOfficeTaskControl(this.context);
        SetMatchParentSize(control);
        return control;
    }


    public AddGenerateKMEditAddressControl CreateEditAddress(){

        AddGenerateKMEditAddressControl control = new AddGenerateKMEditAddressControl(this.context);
        SetMatchParentSize(control);
        return control;
    }
}

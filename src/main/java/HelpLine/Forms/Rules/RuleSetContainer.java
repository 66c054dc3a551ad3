/*
 * Applies one rule effect to a form view when every rule condition in the set matches. Conditions
 * are checked in list order, and the first failure ends the loop. The effect then sets one flag on
 * the view's state, creating that state first if it is missing.
 */
package HelpLine.Forms.Rules;

import HelpLine.Forms.Enums.RuleType;
import HelpLine.Forms.Views.FormView;
import HelpLine.Forms.Views.FormViewState;

import java.util.ArrayList;
import java.util.List;

public class RuleSetContainer {

    public RuleType RuleType;
    public List<RuleContainer> RuleContainers = new ArrayList<>(0);

    public void ExecuteRuleSet(FormView formView, boolean showHideOnly) {
        // With showHideOnly set, a set whose type is not a show or hide effect does nothing.
        if (showHideOnly && !RuleType.IsShowHideEffect())
            return;

        boolean allRulesMatched = true;

        for (RuleContainer ruleContainer : RuleContainers) {
            boolean valid = ruleContainer.Validate();

            if (!valid) {
                allRulesMatched = false;
                break;
            }
        }

        // The size check keeps an empty set from applying its effect, since allRulesMatched starts
        // as true.
        if (RuleContainers.size() > 0 && allRulesMatched)
            AcceptRuleSet(formView);
    }

    private void AcceptRuleSet(FormView formView) {
        if (formView == null)
            return;

        EnsureViewState(formView);

        // Any rule type not listed here leaves the view state unchanged.
        switch (RuleType) {
            case Show:
                formView.ViewState.Hidden = false;
                break;
            case Hide:
                formView.ViewState.Hidden = true;
                break;
            case Required:
                formView.ViewState.Required = true;
                break;
            case Optional:
                formView.ViewState.Required = false;
                break;
            case Editable:
                formView.ViewState.ReadOnly = false;
                break;
            case ReadOnly:
                formView.ViewState.ReadOnly = true;
                break;
        }
    }

    private static void EnsureViewState(FormView formView) {
        if (formView.ViewState == null)
            formView.ViewState = new FormViewState();
    }
}

/*
 * Re-evaluates all rule sets for a form view. It snapshots the current view state, resets it, and
 * lets each rule set apply its effect in order, so a later set can overwrite a flag set earlier.
 * It then hands the snapshot to UpdateRules.
 */
package HelpLine.Forms.Rules;

import HelpLine.Forms.Views.FormView;
import HelpLine.Forms.Views.FormViewState;

import java.util.ArrayList;
import java.util.List;

public class RulesContainer {

    public List<RuleSetContainer> RuleSets = new ArrayList<>(0);

    public void ExecuteRules(FormView formView, boolean showHideOnly) {
        FormViewState currentViewState = formView != null
                ? formView.CopyCurrentViewState()
                : null;

        if (formView != null)
            formView.ResetViewState();

        for (RuleSetContainer ruleSet : RuleSets)
            ruleSet.ExecuteRuleSet(formView, showHideOnly);

        if (formView != null)
            formView.UpdateRules(currentViewState);
    }
}

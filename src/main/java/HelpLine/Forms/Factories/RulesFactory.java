/*
 * Turns an element's Rules into a RulesContainer of rule sets. Each non-null rule becomes a
 * RuleSetContainer typed from its effect string. Each SCHEMA condition in that rule becomes a
 * RuleContainer holding validators built from the condition's schema. The validation type for
 * those validators comes from the ValidationContainer's scope container for the same key and
 * defaults to Text. The returned validators are changed so that empty values fail and they run in
 * effect mode.
 */
package HelpLine.Forms.Factories;

import HelpLine.Forms.Enums.RuleType;
import HelpLine.Forms.Enums.ValidationType;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Validation.ScopeValidatorContainer;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Rules.RuleContainer;
import HelpLine.Forms.Rules.RuleSetContainer;
import HelpLine.Forms.Rules.RulesContainer;
import HelpLine.Forms.Serialization.Element;
import HelpLine.Forms.Serialization.Rule;
import HelpLine.Forms.Serialization.RuleCondition;
import HelpLine.Forms.Utils.BindingUtils;
import HelpLine.Forms.Validators.BaseValidator;

import android.content.Context;

import java.util.List;

import mch.careware.android.Utils.StringUtils;

public class RulesFactory
{
    // region Public Methods

    public static RulesContainer CreateRulesContainer(Element element, ValidationContainer validationContainer, FormDataManager formDataManager, Context context)
    {
        RulesContainer rulesContainer = new RulesContainer();

        // A missing element or empty rule list yields an empty container rather than null, so
        // callers can always iterate RuleSets.
        if (element == null || element.Rules == null || element.Rules.size() == 0)
        {
            return rulesContainer;
        }

        for (Rule rule : element.Rules)
        {
            // Null rules are dropped without a rule set, so RuleSets can be shorter than
            // element.Rules.
            if (rule == null) continue;

            RuleSetContainer ruleSetContainer = new RuleSetContainer();
            // An unrecognised effect still produces a rule set, typed Unknown.
            ruleSetContainer.RuleType = GetRuleType(rule.Effect);

            for (RuleCondition condition : rule.Conditions)
            {
                // Only SCHEMA conditions, matched case-insensitively, become containers; a rule
                // with none of them still adds a set with no RuleContainers.
                if (condition == null || !condition.Type.equalsIgnoreCase("SCHEMA"))
                {
                    continue;
                }

                String scope = condition.Scope;
                ValidationType validationType = ValidationType.Text;
                // Prefers the scope key and falls back to the data key when that is null or
                // whitespace, so both binding forms reach the same ScopeContainers map.
                String scopeKey = BindingUtils.GetScopeKey(scope);
                if (StringUtils.IsNullOrWhiteSpace(scopeKey))
                {
                    scopeKey = BindingUtils.GetDataKey(scope);
                }

                // A key that is present but mapped to null keeps the Text default.
                if (validationContainer.ScopeContainers.containsKey(scopeKey))
                {
                    ScopeValidatorContainer scopeValidatorContainer = validationContainer.ScopeContainers.get(scopeKey);
                    if (scopeValidatorContainer != null)
                    {
                        validationType = scopeValidatorContainer.ValidationType;
                    }
                }

                List<BaseValidator> validators = FormValidationFactory.CreateScopeValidators(condition.Schema, validationType, formDataManager, context);
                for (BaseValidator validator : validators)
                {
                    // Turning off EmptyIsValid makes an empty value count as failing the condition
                    // rather than passing it.
                    validator.EmptyIsValid = false;
                    validator.IsRunningForEffect = true;
                }

                RuleContainer ruleContainer = new RuleContainer(formDataManager);
                ruleContainer.Scope = scope;
                ruleContainer.SetValidators(validators);

                ruleSetContainer.RuleContainers.add(ruleContainer);
            }

            rulesContainer.RuleSets.add(ruleSetContainer);
        }

        return rulesContainer;
    }

    // endregion

    // region Private Methods

    private static RuleType GetRuleType(String effect)
    {
        // Comparison ignores case, so "show" and "Show" both map to Show, and a null effect
        // matches nothing and ends as Unknown.
        if ("SHOW".equalsIgnoreCase(effect))
        {
            return RuleType.Show;
        }

        if ("HIDE".equalsIgnoreCase(effect))
        {
            return RuleType.Hide;
        }

        if ("READONLY".equalsIgnoreCase(effect))
        {
            return RuleType.ReadOnly;
        }

        if ("EDITABLE".equalsIgnoreCase(effect))
        {
            return RuleType.Editable;
        }

        if ("REQUIRED".equalsIgnoreCase(effect))
        {
            return RuleType.Required;
        }

        if ("OPTIONAL".equalsIgnoreCase(effect))
        {
            return RuleType.Optional;
        }

        return RuleType.Unknown;
    }

    // endregion
}

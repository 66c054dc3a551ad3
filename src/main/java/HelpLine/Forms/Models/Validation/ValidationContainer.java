package HelpLine.Forms.Models.Validation;

import java.util.HashMap;

import mch.careware.android.Utils.StringUtils;

/**
 * Defines the list of scope validator containers.
 */
public class ValidationContainer {

    /**
     * Gets or sets all of the validation containers.
     */
    public HashMap<String, ScopeValidatorContainer> ScopeContainers;

    /**
     * Creates a new instance of the ValidationContainer class.
     */
    public ValidationContainer() {
        // Always non-null, so lookups below need no null check on the map.
        ScopeContainers = new HashMap<>();
    }

    /**
     * Gets the ScopeValidatorContainer for the given scope.
     *
     * @param scope The element scope to use for retrieving the validation
     *              container.
     * @return A ScopeValidatorContainer for the given scope.
     */
    public ScopeValidatorContainer GetContainerForScope(String scope) {
        // Null or blank scopes get a fresh container with no validators, so their values always
        // pass.
        if (StringUtils.IsNullOrWhiteSpace(scope))
            return new ScopeValidatorContainer(scope);

        // Unknown scopes also get a fresh container, which is not stored; repeated calls return
        // different instances. A key mapped to null returns null.
        if (ScopeContainers.containsKey(scope))
            return ScopeContainers.get(scope);
        else
            return new ScopeValidatorContainer(scope);
    }
}

package HelpLine.Forms.Models.Validation;

import HelpLine.Forms.Enums.RequiredType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Defines a single set of array validators for a scope.
 */
public class ScopeArrayValidatorContainer {

    /**
     * Gets or sets all of the array validators.
     */
    public List<ScopeArrayValidator> ScopeArrayValidators = new ArrayList<>();
    /**
     * Null until assigned, as are Unique's peers; Messages has no default map.
     */
    public RequiredType RequiredType;
    public boolean Unique;
    /**
     * Not created by default; callers must check for null before lookups.
     */
    public HashMap<String, String> Messages;
}

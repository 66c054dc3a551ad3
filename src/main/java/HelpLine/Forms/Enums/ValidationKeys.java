package HelpLine.Forms.Enums;

/**
 * Static class which contains all tokens that can be handled directly in a specific way (so not being custom validator)
 */

public class ValidationKeys {

    /**
     * The string values are the exact tokens looked up, so a changed spelling stops that validator
     * from matching. The fields are not final and can be reassigned at runtime.
     */
    public static String RequiredValidator          = "required";

    public static String MinLengthValidator         = "minLength";
    public static String MaxLengthValidator         = "maxLength"; // length or enum
    public static String DataTypeValidator          = "type";
    public static String PatternValidator           = "pattern"; // regex or mask
    public static String EqualsValidator            = "equals";
    public static String StartsWithValidator        = "startswith";
    public static String EndsWithValidator          = "endswith";
    public static String ContainsValidator          = "contains";

    public static String MaximumValidator           = "maximum";
    public static String MinimumValidator           = "minimum";
    public static String DecimalValidator           = "decimals"; // required in case of number
    public static String ExclusiveMinimumValidator  = "exclusiveminimum";
    public static String ExclusiveMaximumValidator  = "exclusivemaximum";
    public static String MultipleOfValidator        = "multipleof"; // step, e.g. 2.5 (optional)

    /**
     * After and Before compare strictly; only the OrEquals keys accept the boundary value itself.
     */
    public static String AfterValidator             = "after"; // let op: no equal !
    public static String AfterOrEqualsValidator     = "afterorequal"; // for datetime
    public static String BeforeValidator            = "before"; // let op: no equal !
    public static String BeforeOrEqualsValidator    = "beforeorequal"; // for datetime

}

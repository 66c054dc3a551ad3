/*
 * Checks a barcode-array field: the raw value is turned into a container model by
 * BarcodeArrayUtils, then a uniqueness check and a required-type check run in turn and each may
 * add one message. Uniqueness applies only when the container's Unique flag is set. The
 * required-type check compares any deviation (a blank scanned value or recorded missing matches)
 * with how strictly the container requires agreement. Each message comes from a string resource
 * unless the container's Messages map holds an override under "unique" or "requiredType".
 */
package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.RequiredType;
import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Content.BarcodeArrayContainerContentModel;
import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;
import HelpLine.Forms.Models.Validation.ScopeArrayValidatorContainer;
import HelpLine.Forms.Utils.BarcodeArrayUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

public class BarcodeArrayCollectionValidator extends BaseValidator {

    private ScopeArrayValidatorContainer validationContainer;

    public BarcodeArrayCollectionValidator(ScopeArrayValidatorContainer validationContainer, String label, FormDataManager formDataManager, Context context) {
        super(ValidationKeys.EndsWithValidator, formDataManager, context);

        this.validationContainer = validationContainer;
    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();
        BarcodeArrayContainerContentModel model = BarcodeArrayUtils.Deserialize(value);

        if (model == null)
        {
            // A value that cannot be turned into a model produces no errors here, so an empty
            // field passes this validator.
            return errors; //Exit if no value
        }

        //Run validation options
        verifyUnique(model,errors);
        // Both checks run whatever the other found, so one value can collect a uniqueness error
        // and a required-type error together.
        verifyRequiredType(model,errors);

        return errors;
    }

    private void verifyUnique(BarcodeArrayContainerContentModel model, List<String> errors)
    {
        if (validationContainer.Unique && hasDuplicateValues(model))
        {
            errors.add(tryGetMessage(getString(R.string.barcodescanner_validation_unique), "unique"));
        }
    }

    private void verifyRequiredType(BarcodeArrayContainerContentModel model,  List<String> errors) {

        RequiredType requiredType = this.validationContainer.RequiredType;

        //When there is no required type set nothing to validate.
        if (requiredType == RequiredType.Optional || requiredType == RequiredType.Unknown) return;

        //When there's no deviation then it's always valid.
        boolean hasDeviations = hasDeviations(model);
        // A collection without blank values or missing matches satisfies every required type.
        if (!hasDeviations) return;

        //Without deviation info only Hard, which fails on any deviation, can be checked.
        if (model.Deviation == null && requiredType != RequiredType.RequiredHard) return;

        // Soft needs the deviation agreed; Medium needs it agreed and a non-blank comment, so
        // Agreed true with comment "  " still fails; Hard fails whenever a deviation exists, even
        // without deviation info.
        switch (requiredType) {
            case RequiredSoft:
                if (!model.Deviation.Agreed) {
                    errors.add(tryGetMessage(getString(R.string.barcodescanner_validation_deviation_soft), "requiredType"));
                }
                break;
            case RequiredMedium:
                if (!model.Deviation.Agreed || StringUtils.IsNullOrWhiteSpace(model.Deviation.Comment)) {
                    errors.add(tryGetMessage(getString(R.string.barcodescanner_validation_deviation_medium), "requiredType"));
                }
                break;
            case RequiredHard:
                // in this scenario it's always invalid when there is a deviation
                errors.add(tryGetMessage(getString(R.string.barcodescanner_validation_deviation_hard), "requiredType"));
                break;
        }
    }

    private String tryGetMessage(String defaultMessage,String messageKey)
    {
        String customErrorMessage = tryGetCustomMessage(messageKey);

        return DefaultOrCustomErrorMessage(defaultMessage, customErrorMessage);
    }

    /**
     * Yields null when there is no message map or no entry for the key, and that null goes on to
     * DefaultOrCustomErrorMessage together with the resource text.
     */
    private String tryGetCustomMessage(String messageKey){

        if (validationContainer.Messages == null) return null;

        boolean hasValue = validationContainer.Messages.containsKey(messageKey);

        if (!hasValue) return null;

        return validationContainer.Messages.get(messageKey);
    }

    private static boolean hasDuplicateValues(BarcodeArrayContainerContentModel model)
    {
        if (model == null) return  false;

        //The collected values are shared by both lists, so duplicates across the lists are found too.
        List<String> values = new ArrayList<>();
        boolean result = hasDuplicateValues(model.BarCodes, values);

        if (result) {
            return result;
        }

        return hasDuplicateValues(model.ExtraBarCodes, values);
    }

    private static boolean hasDeviations(BarcodeArrayContainerContentModel model)
    {
        if (model == null)
            return false;

        if (model.BarCodes != null) {
            //There is a deviation when any value is found without barcode
            for (BarcodeArrayContentModel model1 : model.BarCodes) {
                // Only BarCodes entries are checked for blank values; blanks in ExtraBarCodes do
                // not count as deviations.
                if (StringUtils.IsNullOrWhiteSpace(model1.Value)) {
                    return true;
                }
            }
        }

        //There is a deviation when there are missed matches
        if (model.Deviation != null && model.Deviation.MissingMatches != null && model.Deviation.MissingMatches.size() > 0)
        {
            return true;
        }

        return false;
    }

    private static boolean hasDuplicateValues(List<BarcodeArrayContentModel> barcodes, List<String> values)
    {
        // The values list is filled as entries are read, so the second call for ExtraBarCodes also
        // compares against everything collected from BarCodes.
        if (barcodes == null) return false;

        for (BarcodeArrayContentModel model: barcodes)
        {
            // Blank entries are skipped, so several unscanned slots never count as duplicates of
            // each other.
            if (StringUtils.IsNullOrWhiteSpace(model.Value)) continue;
            // Values are trimmed and upper-cased before comparing, so " abc" and "ABC" both become
            // "ABC" and count as duplicates.
            String value = model.Value.trim().toUpperCase();
            if (values.contains(value)) {
                return true;
            }
            values.add(value);
        }

        return false;
    }
}

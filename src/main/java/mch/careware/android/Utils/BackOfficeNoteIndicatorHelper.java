/*
 * Decides whether a note indicator should be shown, based on configuration value A115, which is
 * read once and cached in a static field. The text is parsed to an Indicator; blank or non-numeric
 * text and numbers outside 1 to 3 all fall back to BackOffice. ShouldShowIndicator loads the
 * setting from the global application context when InitializeSetting has not run or ResetSetting
 * has cleared it.
 */
package mch.careware.android.Utils;

import android.content.Context;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Global;

public class BackOfficeNoteIndicatorHelper {
    private enum Indicator {
        Unknown(0),
        BackOffice(1),
        ServiceScheduleDescription(2),
        Both(3);

        private final int value;

        Indicator(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 1, 2 and 3 to their constants; any other value, including 0, yields BackOffice, so
         * Unknown is never produced here.
         */
        public static Indicator fromInteger(int value) {
            switch(value) {
                case 1:
                    return BackOffice;
                case 2:
                    return ServiceScheduleDescription;
                case 3:
                    return Both;
            }
            return BackOffice;
        }
    }

    /**
     * Null until the setting has been read; ResetSetting sets it back to null so the next check
     * reads the configuration again.
     */
    private static Nullable<Indicator> currentIndicator;

    public static void InitializeSetting(Context context) {
        ResetSetting();
        ReadSetting(context);
    }

    public static void ResetSetting() {
        currentIndicator = null;
    }

    /**
     * With setting Both, the call (true, false) returns true; with ServiceScheduleDescription the
     * same call returns false. The default branch covers Unknown.
     */
    public static boolean ShouldShowIndicator(boolean backOfficeNoteCheck, boolean serviceScheduleDescriptionCheck) {
        EnsureSetting();

        switch (currentIndicator.getValue()) {
            case BackOffice:
                return backOfficeNoteCheck;
            case ServiceScheduleDescription:
                return serviceScheduleDescriptionCheck;
            case Both:
                return backOfficeNoteCheck || serviceScheduleDescriptionCheck;
            default:
                return false;
        }
    }

    private static void EnsureSetting() {
        if (currentIndicator == null) {
            ReadSetting(Global.getGlobalApplicationContext());
        }
    }

    private static void ReadSetting(Context context) {
        ConfigAdapter adapter = new ConfigAdapter(context);
        String value = adapter.getConfigurationValue("A115");
        currentIndicator = new Nullable<Indicator>(ParseSetting(value));
    }

    private static Indicator ParseSetting(String value) {
        if (StringUtils.IsNullOrWhiteSpace(value)) {
            return Indicator.BackOffice;
        }

        int parsedValue = ParseValue(value);
        return GetValidIndicator(parsedValue);
    }

    /**
     * Text such as "2" parses to 2, while "abc" falls back to BackOffice's value 1.
     */
    private static int ParseValue(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Indicator.BackOffice.getValue();
        }
    }

    private static Indicator GetValidIndicator(int parsedValue) {
        return Indicator.fromInteger(parsedValue);
    }
}

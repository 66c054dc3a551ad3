package mch.careware.android.Utils;

import android.os.Build;
import android.provider.Settings;

import mch.careware.android.Global;

public class DeviceUtils {

    /**
     * Returns the Android id of the device.
     *
     * @return device id (String)
     */
    public static String GetDeviceId() {
        // Settings.Secure may return null here.
        String id = Settings.Secure.getString(
                Global.getGlobalApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);


        // create dummy id if necessary
        if (StringUtils.IsNullOrWhiteSpace(id)) {
            // Every device without an id shares this same value.
            id = "UNKNOWN_ANDROID_DEVICE";
        }


        return id;
    }

    /**
     * Returns the name of the device
     * @return device name
     */
    public static String GetDeviceName() {
        String name = null;

        // first check if Bluetooth is set to a custom name
        try {
            // Read by raw key. Any failure falls through to manufacturer and model.
            name = Settings.Secure.getString(Global.getGlobalApplicationContext().getContentResolver(),
                    "bluetooth_name");

            if (! StringUtils.IsNullOrWhiteSpace(name))
                return name;
        } catch (Exception e) {}

        // if not, combine manufacturer and model
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // if manufacturer is equal to the model description, display only one of the values
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
}

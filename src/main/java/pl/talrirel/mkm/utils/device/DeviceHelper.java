/*
 * Builds a device fingerprint from the Android ID, the saved user email and a fixed package-style
 * suffix. It encrypts the result with AESGenerator, keyed from KeyValueForAES, and saves it in
 * UserPreferences as the device id hash.
 */
package pl.talrirel.mkm.utils.device;

import android.content.Context;
import android.provider.Settings;

import pl.talrirel.mkm.utils.Logs;
import pl.talrirel.mkm.utils.crypto.AESGenerator;
import pl.talrirel.mkm.utils.crypto.KeyValueForAES;
import pl.talrirel.mkm.utils.user.UserPreferences;

public class DeviceHelper {

    public void generateDeviceData(Context context) {
        KeyValueForAES keyValueForAES = new KeyValueForAES();
        AESGenerator aesGenerator = new AESGenerator(keyValueForAES.getKeyValue());


        try {
            String encryptedData = aesGenerator.encrypt(prepareDeviceData(context));
            UserPreferences.setDeviceIdHash(context, encryptedData);
            Logs.d("DATA AFTER HASH ", encryptedData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String prepareDeviceData(Context context) {
        String deviceId = getUniqueId(context);
        String email = UserPreferences.getUserEmail(context);
        Logs.d("DATA TO HASH", deviceId + " " + email + " pl.talrirel.mkm.szczecin");
        // The parts are joined with no separator, and a null email becomes the text "null".
        return deviceId + email + "pl.talrirel.mkm.szczecin";
    }
}

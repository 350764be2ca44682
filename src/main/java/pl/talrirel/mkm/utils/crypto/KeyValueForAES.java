package pl.talrirel.mkm.utils.crypto;

/**
 * The key the device data is encrypted with; the server holds the same one.
 */
public class KeyValueForAES {

    private static final String KEY_VALUE = "mkm-device-data-key";

    public String getKeyValue() {
        return KEY_VALUE;
    }
}

package pl.talrirel.mkm.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import pl.talrirel.mkm.MKMActivity;
import pl.talrirel.mkm.R;

/**
 * Alerts on the activity in front, and the validation rules of the forms.
 */
public class Tools {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    private static final int[] PESEL_WEIGHTS = {1, 3, 7, 9, 1, 3, 7, 9, 1, 3};

    private static Activity activity;

    public static void setActivityContext(Activity activityContext) {
        activity = activityContext;
    }

    public static void showAlertDialog(int messageId) {
        showAlertDialog(activity.getString(messageId));
    }

    /**
     * Shows the message on the activity in front; closing it tells an MKMActivity.
     */
    public static void showAlertDialog(String message) {
        final Activity owner = activity;
        new AlertDialog.Builder(owner)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (owner instanceof MKMActivity) {
                        ((MKMActivity) owner).onAlertDialogClose();
                    }
                })
                .show();
    }

    /** Four digits. */
    public static boolean isValidPin(String pin) {
        return pin != null && pin.matches("\\d{4}");
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** At least 8 characters with a lower-case letter, an upper-case letter and a digit. */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 8 && password.matches(".*[a-z].*")
                && password.matches(".*[A-Z].*") && password.matches(".*\\d.*");
    }

    /**
     * Checks the PESEL checksum and, when a gender is given ("K" or "M"), that the 10th digit
     * matches it: even for K, odd for M.
     */
    public static boolean isValidPesel(String pesel, String gender) {
        if (pesel == null || !pesel.matches("\\d{11}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < PESEL_WEIGHTS.length; i++) {
            sum += PESEL_WEIGHTS[i] * (pesel.charAt(i) - '0');
        }
        if ((10 - sum % 10) % 10 != pesel.charAt(10) - '0') {
            return false;
        }
        if (gender == null) {
            return true;
        }
        return gender.equals((pesel.charAt(9) - '0') % 2 == 0 ? "K" : "M");
    }

    /** Nine digits, optionally after +48. */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("(\\+48)?\\d{9}");
    }
}

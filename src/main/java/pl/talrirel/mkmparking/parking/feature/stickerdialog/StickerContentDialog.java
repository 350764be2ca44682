/*
 * Dialog fragment with a fixed title and text taken from resources and one OK button that only
 * dismisses it; it takes no arguments, so newInstance just constructs it.
 */
package pl.talrirel.mkmparking.parking.feature.stickerdialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pl.talrirel.mkmparking.R;

/**
 * Tells where the parking sticker is to be had.
 */
public class StickerContentDialog extends DialogFragment {

    public static StickerContentDialog newInstance() {
        return new StickerContentDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.nav_sticker)
                .setMessage(R.string.sticker_dialog_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}

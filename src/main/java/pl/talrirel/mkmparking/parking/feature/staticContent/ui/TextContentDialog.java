/*
 * Dialog fragment that shows a page bundled in the assets. newInstance stores the icon, the title
 * and the page name as arguments, and onCreateDialog reads them back, so a re-created fragment
 * rebuilds the same dialog.
 */
package pl.talrirel.mkmparking.parking.feature.staticContent.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pl.talrirel.mkmparking.R;

/**
 * A dialog with an icon, a title and a page shipped in the assets.
 */
public class TextContentDialog extends DialogFragment {

    private static final String ICON = "ICON";
    private static final String TITLE = "TITLE";
    private static final String CONTENT_NAME = "CONTENT_NAME";

    /**
     * contentName is the asset file name without its extension; for example, "rules" loads
     * rules.html.
     */
    public static TextContentDialog newInstance(int iconRes, String title, String contentName) {
        Bundle arguments = new Bundle();
        arguments.putInt(ICON, iconRes);
        arguments.putString(TITLE, title);
        arguments.putString(CONTENT_NAME, contentName);
        TextContentDialog dialog = new TextContentDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView content = new WebView(requireContext());
        // String concatenation turns a missing name into "null.html", so callers must always
        // supply contentName.
        content.loadUrl("file:///android_asset/" + requireArguments().getString(CONTENT_NAME) + ".html");
        return new AlertDialog.Builder(requireContext())
                .setIcon(requireArguments().getInt(ICON))
                .setTitle(requireArguments().getString(TITLE))
                .setView(content)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}

/*
 * Shows one padded text view as the about screen, naming the app and the installed version that
 * the package manager reports.
 */
package pl.talrirel.mkm;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class AboutActivity extends MKMActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.nav_about_app);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package cannot be looked up, "?" is shown where the version would
            // be, so the about text still gets its second argument.
            version = "?";
        }
        text.setText(getString(R.string.about_text, getString(R.string.app_name_mkm), version));
        setContentView(text);
    }
}

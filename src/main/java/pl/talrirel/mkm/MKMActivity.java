package pl.talrirel.mkm;

import androidx.appcompat.app.AppCompatActivity;

import pl.talrirel.mkm.utils.Tools;

/**
 * Base activity for all activities.<br>
 * Contains only method to set static context.
 *
 */
public class MKMActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so Tools holds whichever activity last came to the front.
        Tools.setActivityContext(this);
    }

    /**
     * Method called when alert dialog is closed.
     */
    public void onAlertDialogClose() {
    }
}

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.talrirel.mkm.MKMApp;
import pl.talrirel.mkm.login.LoginActivity;
import stubserver.StubApiServer;

/**
 * Host stand-in for a device: starts the stub API server, lets Robolectric create the application
 * (MKMApp) and launch the launcher activity, and prints what the screen shows. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MKMApp.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubApiServer server = new StubApiServer().start();
        try {
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

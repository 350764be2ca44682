package pl.talrirel.mkm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

import pl.przelewy24.p24lib.transfer.TransferActivity;
import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.utils.user.UserPreferences;
import stubserver.StubApiServer;

/**
 * Runs each test against a fresh stub API server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String EMAIL = "jan.kowalski@example.com";
    protected static final String PASSWORD = "Haslo123";

    protected StubApiServer server;
    /** Runs the AsyncTasks' background work when the tests let it. */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new StubApiServer().start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        background.shutdownNow();
        TransferActivity.answerPaidForTest(false);
    }

    protected MKMApp app() {
        return (MKMApp) RuntimeEnvironment.getApplication();
    }

    /** Signs the shipped user in the way the login screen does. */
    protected String logIn() {
        UserApi userApi = new UserApi();
        userApi.login(EMAIL, PASSWORD, "push");
        MKMAccountManager.addUserAccount(app(), EMAIL, PASSWORD, userApi.token);
        UserPreferences.setUserEmail(app(), EMAIL);
        return userApi.token;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the background work posted so far and what it hands the main thread. */
    protected void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog showing the message. */
    protected void waitForDialog(String message) {
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && message.equals(String.valueOf(((TextView) latestDialog().findViewById(android.R.id.message)).getText())));
    }

    /** The payment screen the activity started answers it, paid or not. */
    protected static void pay(Activity activity, boolean paid) {
        Intent transfer = shadowOf(activity).getNextStartedActivityForResult().intent;
        TransferActivity.answerPaidForTest(paid);
        TransferActivity p24 = Robolectric.buildActivity(TransferActivity.class, transfer).create().get();
        shadowOf(activity).receiveResult(transfer, shadowOf(p24).getResultCode(), shadowOf(p24).getResultIntent());
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}

package pl.talrirel.mkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import pl.talrirel.mkm.api.configuration.CityConfiguration;

public class MainMenuActivityTest extends AppTestCase {

    @Before
    public void forgetShownMessage() {
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "isCityConfigInformationDialogShown", false);
        logIn();
    }

    @Test
    public void cityMessageIsShownOnce() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        waitForDialog("Od 1 stycznia bilety kupisz też na linię cmentarną.");
        latestDialog().dismiss();

        activity.onPause();
        activity.onResume();
        settle();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void serverDownShowsNoConnection() {
        server.stop();
        server = null;
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        waitForDialog(app().getString(R.string.no_connection));
    }

    @Test
    public void unknownCityIsAServerError() {
        assertEquals(CityConfiguration.Status.EMPTY, new CityConfiguration().getConfiguration(99));
    }
}

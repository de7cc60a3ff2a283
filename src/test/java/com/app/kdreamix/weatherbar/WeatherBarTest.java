/*
 * Checks the app end to end. Before each test, setUp writes a one-row observations CSV and starts
 * WeatherApiStub on it, and it resets WeatherUtil's static key, period and remembered weather.
 * Each test then launches through WeatherBarHost and inspects notification 724 or the recorded
 * activity and service state. The default time zone is moved so that the local hour is noon, which
 * fixes the icon chosen for code 0. tearDown stops the server, deletes the file and restores the
 * zone. After a committed preference edit, several tests read the notification with a zero wait,
 * so the redraw must already be queued on the main looper.
 */
package com.app.kdreamix.weatherbar;

import static com.app.kdreamix.weatherbar.WeatherBarHost.awaitNotification;
import static com.app.kdreamix.weatherbar.WeatherBarHost.launch;
import static com.app.kdreamix.weatherbar.WeatherBarHost.ongoing;
import static com.app.kdreamix.weatherbar.WeatherBarHost.startStandIn;
import static com.app.kdreamix.weatherbar.WeatherBarHost.text;
import static com.app.kdreamix.weatherbar.WeatherBarHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.kdreamix.weatherbar.service.WeatherService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app does, through MainActivity, WeatherService, Volley and the API stand-in as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class WeatherBarTest {
    /**
     * WeatherApiStub skips the first line of the file, so every rewrite must carry this header.
     */
    private static final String HEADER = "lat,lon,wx_code,wx_desc,temp_c,feelslike_c\n";
    /**
     * JUnit builds a new instance per test, so this captures the zone before setUp changes it and
     * tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Path observations;
    private HttpServer stub;

    @Before
    public void setUp() throws IOException {
        // At local noon code 0 maps to R.drawable.sunny; at midnight it would be R.drawable.clear,
        // as WeatherUtilTest shows.
        TimeZone.setDefault(WeatherUtilTest.zoneWhereItIs(12));
        observations = Files.createTempFile("observations", ".csv");
        observe("51.5,-0.12,0,Sunny,12.4,10.9");
        // The server rereads the file on every request, so a later observe() changes the next
        // answer without a restart.
        stub = startStandIn(observations);
        // WeatherApiStub answers 403 when app_key or app_id is empty, so a non-empty key is
        // needed; refusedRequestPostsNothing clears it.
        WeatherUtil.apiKey = "YOUR_API_KEY";
        WeatherUtil.refreshPeriod = 3600000;
        // These fields are static, so each test resets them to start from the same key, an hourly
        // period and no remembered weather.
        WeatherUtil.lastWeather = null;
    }

    @After
    public void tearDown() throws IOException {
        stub.stop(0);
        Files.delete(observations);
        TimeZone.setDefault(zone);
    }

    private void observe(String row) throws IOException {
        // Overwrites the whole file, so the server only ever sees this one observation.
        Files.writeString(observations, HEADER + row + "\n");
    }

    @Test
    public void launchPostsTheWeather() throws Exception {
        launch(51.5, -0.12);
        Notification notification = awaitNotification(posted -> true, 10000);
        // 12.4 comes through as sent, while the feels-like 10.9 is cut, not rounded, to 10.
        assertEquals("12.4°C feels like 10 °C", title(notification));
        assertEquals("Sunny", text(notification));
        assertEquals(R.drawable.sunny, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.amber), notification.color);
        assertTrue(ongoing(notification));
    }

    @Test
    public void unitsOffRedrawsInFahrenheitAtOnce() throws Exception {
        launch(51.5, -0.12);
        awaitNotification(posted -> true, 10000);
        prefs.edit().putBoolean(app.getString(R.string.use_c_key), false).commit();
        // The server sent temp_f 12.4 × 9/5 + 32 = 54.32, rounded to 54.3. Its feelslike_f is 10.9
        // × 9/5 + 32 = 51.62, rounded to 51.6 and then cut to 51.
        assertEquals("54.3°F feels like 51 °F", title(awaitNotification(posted -> true, 0)));
    }

    @Test
    public void stickyOffRedrawsDismissableAtOnce() throws Exception {
        WeatherService service = launch(51.5, -0.12);
        awaitNotification(posted -> true, 10000);
        prefs.edit().putBoolean(app.getString(R.string.sticky_key), false).commit();
        // A dismissable notification needs the service out of the foreground, which the next
        // assertion confirms; switching sticky back on returns it to the foreground.
        assertFalse(ongoing(awaitNotification(posted -> true, 0)));
        // A foreground service's notification cannot be dismissed.
        assertTrue(shadowOf(service).isForegroundStopped());
        prefs.edit().putBoolean(app.getString(R.string.sticky_key), true).commit();
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void newPeriodFetchesAgainAtOnce() throws Exception {
        launch(51.5, -0.12);
        awaitNotification(posted -> true, 10000);
        observe("51.5,-0.12,61,Light rain,9.1,6.8");
        // The period is stored as a string of milliseconds, 1800000 here, and the app parses it
        // into refreshPeriod, as the next line checks.
        prefs.edit().putString(app.getString(R.string.period_key), "1800000").commit();
        assertEquals(1800000, WeatherUtil.refreshPeriod);
        // Waits for the rewritten row to show, which needs a new request after the period change.
        Notification notification = awaitNotification(posted -> text(posted).equals("Light rain"), 10000);
        // 9.1 comes through as sent, and the feels-like 6.8 is cut to 6.
        assertEquals("9.1°C feels like 6 °C", title(notification));
    }

    @Test
    public void timerRefreshesFromTheServiceStart() throws Exception {
        // A 300 ms period lets the timer fetch again well inside the ten-second wait and pick up
        // the row written after the first post.
        WeatherUtil.refreshPeriod = 300;
        launch(51.5, -0.12);
        awaitNotification(posted -> true, 10000);
        observe("51.5,-0.12,61,Light rain,9.1,6.8");
        Notification notification = awaitNotification(posted -> text(posted).equals("Light rain"), 10000);
        assertEquals("9.1°C feels like 6 °C", title(notification));
        // Puts the timer back to an hour.
        prefs.edit().putString(app.getString(R.string.period_key), "3600000").commit();
    }

    @Test
    public void tappingTheNotificationOpensMainActivity() throws Exception {
        launch(51.5, -0.12);
        // send() on the PendingIntent makes Robolectric record the activity start, which
        // getNextStartedActivity then returns.
        awaitNotification(posted -> true, 10000).contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedRequestPostsNothing() throws Exception {
        WeatherUtil.apiKey = "";
        launch(51.5, -0.12);
        // With the 403 answer, no notification 724 appears within three seconds.
        assertNull(awaitNotification(posted -> true, 3000));
    }

    @Test
    public void responseLackingAFieldPostsThePartBeforeIt() throws Exception {
        // The empty temp_c also leaves temp_f out of the answer, leaving wx_desc, wx_code and the
        // feels-like pair.
        observe("51.5,-0.12,0,Sunny,,10.9");
        launch(51.5, -0.12);
        Notification notification = awaitNotification(posted -> true, 10000);
        assertEquals("Sunny", text(notification));
        assertEquals(app.getColor(R.color.amber), notification.color);
        // Text and colour are set, but the title extra is absent, so it reads as "null", and the
        // ongoing flag is not set.
        assertEquals("null", title(notification));
        assertFalse(ongoing(notification));
    }

    @Test
    public void withoutAKnownFixTheNextFixStartsTheService() {
        LocationManager locationManager = WeatherBarHost.grantLocation();
        // With no cached fix, onCreate only registers for a single update, so no service has been
        // started yet.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedService());
        shadowOf(locationManager).simulateLocation(WeatherBarHost.fix(48.86, 2.35));
        // Runs any callback posted to the main looper for the simulated fix before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The app_id is whatever WeatherUtil holds, since setUp changes only the key, and 48.86
        // and 2.35 print as written.
        assertEquals(WeatherUtil.apiBase + "/api/current/48.86,2.35?app_id=YOUR_APP_ID&app_key=YOUR_API_KEY",
                WeatherUtil.location);
        assertEquals(activity.getPackageName() + ".service.WeatherService",
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}

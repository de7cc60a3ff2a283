/*
 * Drives the app end to end under Robolectric. It starts WeatherApiStub on an observations CSV and
 * points WeatherUtil.apiBase at it, then grants coarse location and seeds a cached network fix. It
 * builds MainActivity so that it asks for WeatherService, then builds and starts that service from
 * the recorded intent. Finally it idles the main looper until notification 724 is posted.
 * startStandIn has to run before launch, because MainActivity builds its URL from apiBase during
 * setup. WeatherBarTest reuses these static helpers, and run() only prints what was posted.
 */
package com.app.kdreamix.weatherbar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.app.kdreamix.weatherbar.service.WeatherService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherapi.WeatherApiStub;

/**
 * Runs the app in Robolectric, its host here, against the weather API stand-in:
 * mvn -B -ntp test -Dtest=WeatherBarHost -Dlat=51.5 -Dlon=-0.12 [-Dobservations=stubs/observations.csv]
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherBarHost {

    @Test
    public void run() throws Exception {
        // Without -Dobservations the path is resolved against the JVM's working directory.
        HttpServer stub = startStandIn(Paths.get(System.getProperty("observations", "stubs/observations.csv")));
        // lat and lon have no default; if either property is missing, parseDouble receives null
        // and throws.
        launch(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
        // Accepts the first posting of 724 within ten seconds; on timeout null comes back and
        // reading its extras below fails.
        Notification notification = awaitNotification(posted -> true, 10000);
        // Stops the server with no grace period once the notification is in hand, before the
        // printing.
        stub.stop(0);
        System.out.println("title:  " + title(notification));
        System.out.println("text:   " + text(notification));
        System.out.println("icon:   " + RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(notification.getSmallIcon().getResId()));
        // %08X prints the ARGB int as eight hex digits, two's complement for negative values, so
        // an opaque colour starts with FF and 0 prints #00000000.
        System.out.println("colour: " + String.format("#%08X", notification.color));
        System.out.println("ongoing: " + ongoing(notification));
    }

    /** Starts the weather API stand-in on the given data file and points the app at it. */
    static HttpServer startStandIn(Path observations) throws IOException {
        HttpServer stub = WeatherApiStub.start(observations);
        // Port 0 was requested, so the port actually bound is read back from the server's address.
        WeatherUtil.apiBase = "http://127.0.0.1:" + stub.getAddress().getPort();
        return stub;
    }

    static String title(Notification notification) {
        // String.valueOf turns a missing extra into the text "null", which WeatherBarTest compares
        // against.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static boolean ongoing(Notification notification) {
        return (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        return fix;
    }

    static LocationManager grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Launches MainActivity as Android does with a known fix, then starts the service it asked for. */
    static WeatherService launch(double lat, double lon) {
        // A cached fix sends MainActivity's onCreate straight to onLocationChanged, so the service
        // is requested during setup().
        shadowOf(grantLocation()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(lat, lon));
        // setup() drives create, start, postCreate and resume, so onCreate has finished by the
        // next line.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records startService; the service is built by hand from that intent,
        // and startCommand(0, 1) delivers it with flags 0 and start id 1.
        return Robolectric.buildService(WeatherService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    /** Idles the main looper until notification 724 is posted and passes the check, or the time is up. */
    static Notification awaitNotification(Predicate<Notification> check, long millis) throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // Runs tasks posted to the main looper, including callbacks other threads handed over
            // while this loop slept.
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(manager).getNotification(724);
            // && binds tighter than ||, so the deadline ends the wait whether or not a
            // notification exists. With millis 0 the loop returns after at most two passes,
            // possibly with null or with a notification that fails the check.
            if (notification != null && check.test(notification) || System.currentTimeMillis() > deadline)
                return notification;
            // The pause gives background threads time to post their results to the main looper.
            Thread.sleep(20);
        }
    }
}

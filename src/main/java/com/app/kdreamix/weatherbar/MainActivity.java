/*
 * Loads the preference screen from R.xml.preferences, then finds a position from the network
 * provider. If that provider has a cached fix, it is used at once; otherwise the activity waits
 * for one fresh fix. On the fix, onLocationChanged writes the coordinates and the request URL into
 * WeatherUtil's static fields and starts WeatherService. The URL is written before startService in
 * the same call.
 */
package com.app.kdreamix.weatherbar;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.app.kdreamix.weatherbar.service.WeatherService;

/**
 * Shows the settings that WeatherService reads, and starts the service once the phone's position
 * is known.
 */
public class MainActivity extends PreferenceActivity implements LocationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // A null last fix falls through to requestSingleUpdate with a null Looper, so the callback
        // comes on the calling thread's looper, here the main one.
        if (last != null)
            onLocationChanged(last);
        else
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
    }

    @Override
    public void onLocationChanged(Location location) {
        WeatherUtil.latitude = location.getLatitude();
        WeatherUtil.longitude = location.getLongitude();
        WeatherUtil.location = WeatherUtil.apiBase + "/api/current/" + WeatherUtil.latitude + "," + WeatherUtil.longitude
                + "?app_id=" + WeatherUtil.apiId + "&app_key=" + WeatherUtil.apiKey;
        // The intent carries no extras, so the fix reaches onward only through the static fields
        // set just above.
        startService(new Intent(this, WeatherService.class));
    }

    /**
     * These three callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

/*
 * Keeps a weather notification up to date. Each start schedules a repeating timer that fetches the
 * JSON at WeatherUtil.location with Volley, caches the reply in WeatherUtil.lastWeather and
 * rebuilds the notification from it. Timer ticks run on a background thread and are posted to a
 * handler, so fetching and drawing happen on the thread that created the service. A preference
 * listener redraws from the cached reply and reschedules the timer when the period key changes.
 * onCreate must run before any drawing, because showNotification reads prefs.
 */
package com.app.kdreamix.weatherbar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.kdreamix.weatherbar.MainActivity;
import com.app.kdreamix.weatherbar.R;
import com.app.kdreamix.weatherbar.WeatherUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    public WeatherService() {
    }

    public SharedPreferences prefs;

    /**
     * Created along with the service, so it is bound to the thread that constructs it; RefreshTask
     * uses it to move each tick off the Timer thread.
     */
    private Handler handler = new Handler();
    private Timer timer=null;
    private Notification notification;
    Notification.Builder notificationBuilder;

    class RefreshTask extends TimerTask {
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    fetchWeather(WeatherUtil.location);
                }
            });
        }
    };
    /**
     * Cancels any previous schedule before making a new one, so a repeated start or a period
     * change never leaves two timers fetching. The delay of 0 makes the first fetch happen at
     * once.
     */
    public void restartTimer(){
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new RefreshTask(),0,WeatherUtil.refreshPeriod);

    }

    /**
     * Uses the url as given and builds a new Volley request queue on each call. The error listener
     * does nothing, so a failed fetch leaves the previous notification and lastWeather in place.
     */
    public void fetchWeather(final String url){

        Volley.newRequestQueue(this).add(new JsonObjectRequest(Request.Method.GET, url,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                WeatherUtil.lastWeather = response;
                showNotification(response);

                Log.v("TAG",response.toString());
                Log.v("TAG",url);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }));
    }

    /**
     * Reads wx_desc, wx_code and a temperature pair from the reply. If a key is missing,
     * JSONException skips the rest of the try block and the notification is built with the fields
     * set so far. For example, with use_c on, temp_c "21" and feelslike_c "19.6" give the title
     * "21°C" + the feels_like text + "19 °C".
     */
    public void showNotification(JSONObject current_weather){
        String temp="";
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setAutoCancel(false);

        try {
            notificationBuilder.setContentText(current_weather.getString("wx_desc"));
            int wx = current_weather.getInt("wx_code");
            notificationBuilder.setColor(this.getResources().getColor(WeatherUtil.getWeatherColor(wx)));

            notificationBuilder.setSmallIcon(WeatherUtil.getWeatherIcon(wx));

            Boolean use_c = prefs.getBoolean(getResources().getString(R.string.use_c_key), true);
            Boolean sticky = prefs.getBoolean(getResources().getString(R.string.sticky_key), true);
            if (use_c) {
                temp = current_weather.getString("temp_c") + "\u00b0C" + this.getString(R.string.feels_like) + WeatherUtil.trimDecimal(current_weather.getString("feelslike_c")) +" \u00b0C";
            } else {
                temp = current_weather.getString("temp_f") + "\u00b0F" + this.getString(R.string.feels_like) + WeatherUtil.trimDecimal(current_weather.getString("feelslike_f")) +" \u00b0F";
            }
            notificationBuilder.setContentTitle(temp);
            if(sticky)
                notificationBuilder.setOngoing(true);
            else
                notificationBuilder.setOngoing(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across redraws. On tap,
        // the task stack puts MainActivity's declared parent activities beneath it.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notification = notificationBuilder.build();
        // Going foreground with the same id 724 as the notify call below keeps a single
        // notification entry that is replaced on each update; a foreground notification cannot
        // be dismissed, so a non-sticky one leaves the foreground.
        if (prefs.getBoolean(getResources().getString(R.string.sticky_key), true))
            startForeground(724 ,notification);
        else
            stopForeground(false);

        mNotifyMgr.notify(724, notificationBuilder.build());

    }
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, including a system restart under START_STICKY, replaces the timer
        // and fetches at once.
        restartTimer();

        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        // Cancelling here stops further ticks from posting fetches after the service is destroyed.
        if (timer != null)
            timer.cancel();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Any key change redraws from the cached reply, so unit and sticky changes apply without a
        // new fetch.
        if(WeatherUtil.lastWeather!=null)
            showNotification(WeatherUtil.lastWeather);
        if(key.equals(getResources().getString(R.string.period_key))){
            Log.v("TAG", "" + sharedPreferences.getString(key, "1"));
            // The stored string is parsed as an int and used directly as the period in
            // milliseconds; a non-numeric value throws NumberFormatException. restartTimer is
            // needed because the running schedule keeps its old period.
            WeatherUtil.refreshPeriod =Integer.parseInt(prefs.getString(getResources().getString(R.string.period_key), "1"));
            restartTimer();
        }

    }
}

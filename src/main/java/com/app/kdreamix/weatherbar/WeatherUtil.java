/*
 * Holds shared static state and lookup tables for the weather display. A polling service reads
 * location and refreshPeriod, stores each fetched JSON reply in lastWeather, and turns the reply's
 * integer weather code into a notification icon and an accent colour through getWeatherIcon and
 * getWeatherColor. The icon lookup also depends on the device's current hour, so the same code can
 * give a day or a night drawable. trimDecimal shortens numeric strings from the reply for display.
 * All members are static and unsynchronized, and every value lasts only as long as the process.
 */
package com.app.kdreamix.weatherbar;

import java.util.Calendar;

import org.json.JSONObject;

public class WeatherUtil {
    /**
     * The service's timer task passes this straight to Volley as the request URL, so it must hold
     * a complete URL, not a place name.
     */
    public static String location;
    public static double latitude;
    public static double longitude;
    /**
     * Timer period in milliseconds, passed to scheduleAtFixedRate: 1*60*60*1000 = 3,600,000 ms,
     * one hour. The service overwrites it with the integer parsed from the period preference and
     * then restarts its timer, because a running schedule keeps the period it was created with.
     */
    public static long refreshPeriod = 1*60*60*1000;

    public static String apiBase = "http://api.weatherunlocked.com";
    public static String apiId = "YOUR_APP_ID";
    public static String apiKey = "YOUR_API_KEY";

    /**
     * Most recent JSON reply, written on each successful fetch and null until the first reply
     * arrives. The service redraws from it when a preference changes, so a unit or sticky change
     * shows at once without a new request.
     */
    public static JSONObject lastWeather;

    /**
     * Returns a drawable resource id for a weather code, choosing between two tables by the
     * current local hour. Both tables list the same codes, and so does getWeatherColor. A code
     * missing from a table falls through every case and yields 0, so adding a code means adding it
     * to all three switches.
     */
    public static int getWeatherIcon(int wx){
        int icon = 0;
        // The hour is read on every call, so an icon built at 17:59 and one built at 18:00 differ.
        // The displayed icon changes only when showNotification runs again.
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Day means hours 7 through 17 inclusive. Both bounds are strict, so hours 6 and 18 fall
        // to the night table; for example, at 06:45 the hour is 6, 6 > 6 is false, and code 0
        // gives clear rather than sunny.
        if(hour> 6 && hour < 18){
            // Day table. Codes 0, 1, 21, 22, 23, 60, 62, 64, 69, 70, 72, 74, 80, 91 and 93 map to
            // a different drawable here than in the night table; every other code uses the same
            // drawable in both.
            switch (wx){
                case 0:
                    icon = R.drawable.sunny;
                    break;
                case 1:
                    icon= R.drawable.partlycloudyday;
                    break;
                case 2:
                    icon = R.drawable.cloudy;
                    break;
                case 3:
                    icon = R.drawable.overcast;
                    break;
                case 10:
                    icon = R.drawable.mist;
                    break;
                case 21:
                    icon = R.drawable.modsleetswrsday;
                    break;
                case 22:
                    icon = R.drawable.modsnowswrsday;
                    break;
                case 23:
                    icon = R.drawable.modsleetswrsday;
                    break;
                // Codes 24, 50, 51, 56 and 57 all share the freezingdrizzle drawable, in both
                // tables.
                case 24:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 29:
                    icon = R.drawable.cloudrainthunder;
                    break;
                case 38:
                    icon = R.drawable.modsnow;
                    break;
                case 39:
                    icon = R.drawable.blizzard;
                    break;
                case 45:
                    icon = R.drawable.fog;
                    break;
                case 49:
                    icon = R.drawable.freezingfog;
                    break;
                case 50:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 51:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 56:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 57:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 60:
                    icon = R.drawable.isorainswrsday;
                    break;
                case 61:
                    icon = R.drawable.occlightrain;
                    break;
                case 62:
                    icon = R.drawable.modrainswrsday;
                    break;
                case 63:
                    icon = R.drawable.modrain;
                    break;
                case 64:
                    icon = R.drawable.heavyrainswrsday;
                    break;
                case 65:
                    icon = R.drawable.heavyrain;
                    break;
                case 66:
                    icon = R.drawable.freezingrain;
                    break;
                case 67:
                    icon = R.drawable.freezingrain;
                    break;
                case 68:
                    icon = R.drawable.occlightsleet;
                    break;
                case 69:
                    icon = R.drawable.modsleetswrsday;
                    break;
                case 70:
                    icon = R.drawable.modsnowswrsday;
                    break;
                case 71:
                    icon = R.drawable.occlightsnow;
                    break;
                case 72:
                    icon = R.drawable.modsnowswrsday;
                    break;
                case 73:
                    icon = R.drawable.modsnow;
                    break;
                case 74:
                    icon = R.drawable.heavysnowswrsday;
                    break;
                case 75:
                    icon = R.drawable.heavysnow;
                    break;
                case 79:
                    icon = R.drawable.heavysleet;
                    break;
                // Code 80 gives occlightrain here but modrainswrsnight in the night table, whereas
                // 61 uses occlightrain in both.
                case 80:
                    icon = R.drawable.occlightrain;
                    break;
                case 81:
                    icon = R.drawable.modrain;
                    break;
                case 82:
                    icon = R.drawable.heavyrain;
                    break;
                case 83:
                    icon = R.drawable.occlightsleet;
                    break;
                case 84:
                    icon = R.drawable.modsleet;
                    break;
                case 85:
                    icon = R.drawable.heavysleet;
                    break;
                case 86:
                    icon = R.drawable.modsnow;
                    break;
                case 87:
                    icon = R.drawable.occlightsleet;
                    break;
                case 88:
                    icon = R.drawable.modsleet;
                    break;
                case 91:
                    icon = R.drawable.partcloudrainthunderday;
                    break;
                case 92:
                    icon = R.drawable.cloudrainthunder;
                    break;
                case 93:
                    icon = R.drawable.partcloudsleetsnowthunderday;
                    break;
                case 94:
                    icon = R.drawable.cloudsleetsnowthunder;
                    break;
            }
        }
        else{
            // Night table, used for hours 0-6 and 18-23. The codes that differ from the day table
            // take their night drawable here; for example, 0 gives clear and 1 gives
            // partlycloudynight.
            switch (wx){
                case 0:
                    icon = R.drawable.clear;
                    break;
                case 1:
                    icon= R.drawable.partlycloudynight;
                    break;
                case 2:
                    icon = R.drawable.cloudy;
                    break;
                case 3:
                    icon = R.drawable.overcast;
                    break;
                case 10:
                    icon = R.drawable.mist;
                    break;
                case 21:
                    icon = R.drawable.modsleetswrsnight;
                    break;
                case 22:
                    icon = R.drawable.modsnowswrsnight;
                    break;
                case 23:
                    icon = R.drawable.modsleetswrsnight;
                    break;
                case 24:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 29:
                    icon = R.drawable.cloudrainthunder;
                    break;
                case 38:
                    icon = R.drawable.modsnow;
                    break;
                case 39:
                    icon = R.drawable.blizzard;
                    break;
                case 45:
                    icon = R.drawable.fog;
                    break;
                case 49:
                    icon = R.drawable.freezingfog;
                    break;
                case 50:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 51:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 56:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 57:
                    icon = R.drawable.freezingdrizzle;
                    break;
                case 60:
                    icon = R.drawable.isorainswrsnight;
                    break;
                case 61:
                    icon = R.drawable.occlightrain;
                    break;
                case 62:
                    icon = R.drawable.modrainswrsnight;
                    break;
                case 63:
                    icon = R.drawable.modrain;
                    break;
                case 64:
                    icon = R.drawable.heavyrainswrsnight;
                    break;
                case 65:
                    icon = R.drawable.heavyrain;
                    break;
                case 66:
                    icon = R.drawable.freezingrain;
                    break;
                case 67:
                    icon = R.drawable.freezingrain;
                    break;
                case 68:
                    icon = R.drawable.occlightsleet;
                    break;
                case 69:
                    icon = R.drawable.modsleetswrsnight;
                    break;
                case 70:
                    icon = R.drawable.modsnowswrsnight;
                    break;
                case 71:
                    icon = R.drawable.occlightsnow;
                    break;
                case 72:
                    icon = R.drawable.modsnowswrsnight;
                    break;
                case 73:
                    icon = R.drawable.modsnow;
                    break;
                case 74:
                    icon = R.drawable.heavysnowswrsnight;
                    break;
                case 75:
                    icon = R.drawable.heavysnow;
                    break;
                case 79:
                    icon = R.drawable.heavysleet;
                    break;
                case 80:
                    icon = R.drawable.modrainswrsnight;
                    break;
                case 81:
                    icon = R.drawable.modrain;
                    break;
                case 82:
                    icon = R.drawable.heavyrain;
                    break;
                case 83:
                    icon = R.drawable.occlightsleet;
                    break;
                case 84:
                    icon = R.drawable.modsleet;
                    break;
                case 85:
                    icon = R.drawable.heavysleet;
                    break;
                case 86:
                    icon = R.drawable.modsnow;
                    break;
                case 87:
                    icon = R.drawable.occlightsleet;
                    break;
                case 88:
                    icon = R.drawable.modsleet;
                    break;
                case 91:
                    icon = R.drawable.partcloudrainthundernight;
                    break;
                case 92:
                    icon = R.drawable.cloudrainthunder;
                    break;
                case 93:
                    icon = R.drawable.partcloudsleetsnowthundernight;
                    break;
                case 94:
                    icon = R.drawable.cloudsleetsnowthunder;
                    break;
            }
        }
        // Stays 0 when the code matched no case in the chosen table; the service passes this value
        // straight to setSmallIcon.
        return icon;
    }
    /**
     * Truncates a numeric string at its first '.' rather than rounding it: "19.6" becomes "19",
     * "-3.9" becomes "-3" and "-0.4" becomes "-0". A string that begins with '.' becomes empty,
     * and a null argument throws NullPointerException from indexOf.
     */
    public static String trimDecimal(String degree){
        // Values without a decimal part are returned unchanged
        if(degree.indexOf(".")<0)
            return degree;
        // The substring end index is exclusive, so the dot itself is dropped. Only the first dot
        // matters, so "1.2.3" gives "1".
        return degree.substring(0,degree.indexOf("."));
    }
    /**
     * Returns a colour resource id, not an ARGB value, for a weather code; the caller resolves it
     * through getResources().getColor. Unlike the icon, the colour does not depend on the time of
     * day. Codes group as follows: 0 amber; 1, 2, 3, 10, 45, 49, 68, 69, 83 and 84 dust; 21, 60-67
     * and 80-82 dark_blue; 22-24, 38, 39, 50, 51, 56, 57, 70-75, 79 and 85-88 light_blue; 29 and
     * 91-94 yellow.
     */
    public static int getWeatherColor(int wx){
        int color = 0;
        switch (wx){
            case 0:
                color = R.color.amber;
                break;
            case 1:
                color = R.color.dust;
                break;
            case 2:
                color = R.color.dust;
                break;

            case 3:
                color = R.color.dust;
                break;

            case 10:
                color = R.color.dust;
                break;

            // Code 21 is the only code below 60 that gets dark_blue; its neighbours 22-24 are
            // light_blue.
            case 21:
                color = R.color.dark_blue;
                break;
            case 22:
                color = R.color.light_blue;
                break;

            case 23:
                color = R.color.light_blue;
                break;

            case 24:
                color = R.color.light_blue;
                break;
            case 29:
                color = R.color.yellow;
                break;

            case 38:
                color = R.color.light_blue;
                break;
            case 39:
                color = R.color.light_blue;
                break;

            case 45:
                color = R.color.dust;
                break;
            case 49:
                color = R.color.dust;
                break;
            case 50:
                color = R.color.light_blue;
                break;

            case 51:
                color = R.color.light_blue;
                break;

            case 56:
                color = R.color.light_blue;
                break;
            case 57:
                color = R.color.light_blue;
                break;
            case 60:
                color = R.color.dark_blue;
                break;
            case 61:
                color = R.color.dark_blue;
                break;

            case 62:
                color = R.color.dark_blue;
                break;

            case 63:
                color = R.color.dark_blue;
                break;
            case 64:
                color = R.color.dark_blue;
                break;

            case 65:
                color = R.color.dark_blue;
                break;
            case 66:
                color = R.color.dark_blue;
                break;
            case 67:
                color = R.color.dark_blue;
                break;
            // Codes 68 and 69 use dust, although 60-67 around them are dark_blue and 70-75 are
            // light_blue, so any range-based rewrite of this switch must keep them apart.
            case 68:
                color = R.color.dust;
                break;
            case 69:
                color = R.color.dust;
                break;
            case 70:
                color = R.color.light_blue;
                break;
            case 71:
                color = R.color.light_blue;
                break;
            case 72:
                color = R.color.light_blue;
                break;
            case 73:
                color = R.color.light_blue;
                break;

            case 74:
                color = R.color.light_blue;
                break;
            case 75:
                color = R.color.light_blue;
                break;
            case 79:
                color = R.color.light_blue;
                break;

            case 80:
                color = R.color.dark_blue;
                break;

            case 81:
                color = R.color.dark_blue;
                break;

            case 82:
                color = R.color.dark_blue;
                break;

            // Codes 83 and 84 are dust, while 80-82 are dark_blue and 85-88 are light_blue.
            case 83:
                color = R.color.dust;
                break;
            case 84:
                color = R.color.dust;
                break;
            case 85:
                color = R.color.light_blue;
                break;

            case 86:
                color = R.color.light_blue;
                break;

            case 87:
                color = R.color.light_blue;
                break;

            case 88:
                color = R.color.light_blue;
                break;
            case 91:
                color = R.color.yellow;
                break;

            case 92:
                color = R.color.yellow;
                break;

            case 93:
                color = R.color.yellow;
                break;
            case 94:
                color = R.color.yellow;
                break;
        }
        // Returns 0 for any code with no case above; the covered codes are the same set as in both
        // icon tables.
        return color;
    }
}

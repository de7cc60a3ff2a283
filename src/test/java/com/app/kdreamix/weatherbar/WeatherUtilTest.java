/*
 * Checks WeatherUtil's icon, colour and decimal-trimming lookups. It also provides zoneWhereItIs,
 * which WeatherBarTest uses to pin the local hour.
 */
package com.app.kdreamix.weatherbar;

import static org.junit.Assert.assertEquals;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class WeatherUtilTest {
    private final TimeZone zone = TimeZone.getDefault();

    /** A time zone in which the local hour is now the given one. */
    static TimeZone zoneWhereItIs(int hour) {
        // Whole hours since the epoch, modulo 24, give the current UTC hour.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // Example: at 15:00 UTC, asking for 12 gives (12 − 15 + 36) % 24 − 12 = −3, a UTC−3 zone.
        // The +36 keeps the operand positive, and the −12 keeps offsets within −12 to +11 hours.
        return new SimpleTimeZone(((hour - utcHour + 36) % 24 - 12) * 3600000, "hour" + hour);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void iconFollowsTheCodeAndTheHour() {
        TimeZone.setDefault(zoneWhereItIs(12));
        assertEquals(R.drawable.sunny, WeatherUtil.getWeatherIcon(0));
        // Code 4 gives 0 at both noon and midnight, while code 0 switches between sunny and clear.
        assertEquals(0, WeatherUtil.getWeatherIcon(4));
        TimeZone.setDefault(zoneWhereItIs(0));
        assertEquals(R.drawable.clear, WeatherUtil.getWeatherIcon(0));
        assertEquals(0, WeatherUtil.getWeatherIcon(4));
    }

    @Test
    public void colourFollowsTheCode() {
        assertEquals(R.color.amber, WeatherUtil.getWeatherColor(0));
        assertEquals(0, WeatherUtil.getWeatherColor(4));
    }

    @Test
    public void trimDecimalCutsAtTheDot() {
        assertEquals("12", WeatherUtil.trimDecimal("12.9"));
        assertEquals("10", WeatherUtil.trimDecimal("10"));
    }
}

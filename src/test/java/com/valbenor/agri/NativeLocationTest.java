/*
 * Tests drive NativeLocation through Robolectric shadows, with each test getting a fresh
 * Application, LocationManager, resumed Activity and plugin, loaded in @Before with every pushed
 * event collected. Plugin methods run through call(), which wraps JSON options in a PluginCall
 * whose Outcome records the resolve or reject, then idles the main looper so immediate work
 * settles. Timed behaviour is checked by advancing the clock with idle(ms) and reading the same
 * Outcome again. grant() sets exactly the permissions held. Location input comes from simulated
 * fixes, last-known locations and GNSS status, and assertions read Outcome fields, events,
 * registered listeners and started intents.
 */
package com.valbenor.agri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class NativeLocationTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NET = LocationManager.NETWORK_PROVIDER;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    private final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    private final NativeLocation plugin = new NativeLocation();
    /**
     * Holds the data of every pushed event in arrival order; the event names are dropped.
     */
    private final List<JSObject> events = new ArrayList<>();

    /** How a call ended: the resolved data, or the reject message and code. */
    private static class Outcome implements PluginCall.Result {
        /**
         * Each field stays null until the call ends, so a null data with a null message means the
         * call is still pending.
         */
        JSObject data;
        String message;
        String code;

        @Override public void resolved(JSObject data) {
            this.data = data;
        }

        @Override public void rejected(String message, String code) {
            this.message = message;
            this.code = code;
        }
    }

    @Before
    public void load() {
        plugin.setActivity(activity.get());
        // The listener goes in before load() so no event is missed.
        plugin.addListener((name, data) -> events.add(data));
        plugin.load();
    }

    /**
     * Taking a Consumer lets method references such as plugin::checkPermissions be passed. idle(0)
     * runs only work already due, so timeouts stay pending on return.
     */
    private Outcome call(Consumer<PluginCall> method, String options) throws Exception {
        Outcome outcome = new Outcome();
        method.accept(new PluginCall(new JSObject(options), outcome));
        idle(0);
        return outcome;
    }

    private void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then; with 0 it
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Denying both first makes the arguments the exact set held; grant() with no arguments leaves
     * both denied.
     */
    private void grant(String... permissions) {
        shadowOf(app).denyPermissions(FINE, COARSE);
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Only the wall-clock time carries the age. For example, ageMs 60000 puts getTime a minute
     * back while the elapsed-realtime stamp is now.
     */
    private Location fix(String provider, float accuracy, long ageMs) {
        Location loc = new Location(provider);
        loc.setLatitude(31.23);
        loc.setLongitude(121.47);
        loc.setAccuracy(accuracy);
        loc.setTime(System.currentTimeMillis() - ageMs);
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return loc;
    }

    /**
     * Pushes one GPS satellite, svid 9, used in the fix, then idles so the plugin's callback runs.
     */
    private void gpsSatellite() {
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 30f, 40f, 120f, true, true, true, false, 0f, false, 0f).build());
        idle(0);
    }

    private String source(Outcome o) throws Exception {
        // Yields "<source> <accuracy>", for example "gps 40.0".
        return o.data.getString("source") + " " + o.data.getJSONObject("coords").getDouble("accuracy");
    }

    @Test
    public void loadLogsAndCallsReachThePlugin() throws Exception {
        // Nothing is granted yet, so checkPermissions reports location as denied.
        assertTrue(ShadowLog.getLogsForTag("TL_NativeLoc").get(0).msg.contains("loaded"));
        assertEquals("denied", call(plugin::checkPermissions, "{}").data.getString("location"));
    }

    @Test
    public void checkPermissionsTellsCoarseFromFine() throws Exception {
        // With COARSE alone, location is granted and fineLocation is denied.
        grant(COARSE);
        JSONObject coarse = call(plugin::checkPermissions, "{}").data;
        assertEquals("granted denied", coarse.getString("location") + " " + coarse.getString("fineLocation"));
        grant(FINE, COARSE);
        JSONObject fine = call(plugin::checkPermissions, "{}").data;
        assertEquals("granted granted", fine.getString("location") + " " + fine.getString("fineLocation"));
    }

    @Test
    public void requestPermissionsAsksTheDialogUnlessFineIsHeld() throws Exception {
        grant(COARSE);
        Outcome asked = call(plugin::requestPermissions, "{}");
        // With only COARSE held, the call opens a dialog for FINE and COARSE and stays pending.
        // Once the answer arrives with both denied, it resolves with denied instead of rejecting.
        assertNull(asked.data);
        assertEquals(Arrays.asList(FINE, COARSE),
                Arrays.asList(shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions));
        grant();
        plugin.onPermissionResult();
        assertEquals("denied", asked.data.getString("location"));
        assertNull(asked.message);

        grant(FINE, COARSE);
        assertEquals("granted", call(plugin::requestPermissions, "{}").data.getString("fineLocation"));
    }

    @Test
    public void isLocationEnabledReadsProviders() throws Exception {
        JSONObject gpsOnly = call(plugin::isLocationEnabled, "{}").data;
        // In Robolectric's default state GPS is on and network is off. Turning GPS off then makes
        // enabled false.
        assertEquals("true true false", gpsOnly.get("enabled") + " " + gpsOnly.get("gps") + " " + gpsOnly.get("network"));
        shadowOf(lm).setProviderEnabled(GPS, false);
        assertFalse(call(plugin::isLocationEnabled, "{}").data.getBoolean("enabled"));
    }

    @Test
    public void getCurrentPositionResolvesAGoodGpsFix() throws Exception {
        grant(FINE, COARSE);
        Outcome o = call(plugin::getCurrentPosition, "{\"enableHighAccuracy\": false}");
        // A 40 m GPS fix arriving after the call resolves it with source gps.
        shadowOf(lm).simulateLocation(fix(GPS, 40, 0));
        idle(0);
        assertEquals("gps 40.0", source(o));
    }

    @Test
    public void getCurrentPositionRejectsWithoutPermissionOrProviders() throws Exception {
        Outcome denied = call(plugin::getCurrentPosition, "{}");
        // Without permission the call waits on the dialog, and the denied answer rejects it with
        // PERMISSION_DENIED.
        plugin.onPermissionResult();
        assertEquals("PERMISSION_DENIED", denied.code);

        grant(COARSE);
        // With COARSE held, GPS off and network off by default, the call rejects at once with
        // LOCATION_DISABLED.
        shadowOf(lm).setProviderEnabled(GPS, false);
        assertEquals("LOCATION_DISABLED", call(plugin::getCurrentPosition, "{}").code);
    }

    @Test
    public void getCurrentPositionReturnsTheMoreAccurateFreshCache() throws Exception {
        grant(FINE, COARSE);
        shadowOf(lm).setProviderEnabled(NET, true);
        shadowOf(lm).setLastKnownLocation(NET, fix(NET, 20, 3000));
        shadowOf(lm).setLastKnownLocation(GPS, fix(GPS, 40, 1000));
        // Both caches are younger than maximumAge 5000 (ages 3000 and 1000), and the older 20 m
        // network fix wins over the 40 m GPS one, reported as last.
        assertEquals("last 20.0", source(call(plugin::getCurrentPosition, "{\"maximumAge\": 5000}")));
    }

    @Test
    public void getCurrentPositionWaitsForGpsThenTakesTheNetworkFix() throws Exception {
        grant(FINE, COARSE);
        shadowOf(lm).setProviderEnabled(NET, true);
        Outcome o = call(plugin::getCurrentPosition, "{\"gpsTimeout\": 3000, \"timeout\": 6000}");
        // The minute-old GPS fix does not end the call. The network fix arrives at once but is
        // returned only when gpsTimeout is reached: nothing at 2900 ms, network 60.0 at 3000 ms.
        shadowOf(lm).simulateLocation(fix(GPS, 40, 60000));
        shadowOf(lm).simulateLocation(fix(NET, 60, 60000));
        idle(2900);
        assertNull(o.data);
        idle(100);
        assertEquals("network 60.0", source(o));

        Outcome late = call(plugin::getCurrentPosition, "{\"gpsTimeout\": 3000, \"timeout\": 6000}");
        // Once gpsTimeout has passed, a network fix resolves the call as soon as it arrives.
        idle(3000);
        shadowOf(lm).simulateLocation(fix(NET, 70, 60000));
        idle(0);
        assertEquals("network 70.0", source(late));

        // With gpsTimeout 9000 beyond timeout 6000, the held network fix is returned when the 6000
        // ms timeout fires.
        Outcome held = call(plugin::getCurrentPosition, "{\"gpsTimeout\": 9000, \"timeout\": 6000}");
        shadowOf(lm).simulateLocation(fix(NET, 80, 60000));
        idle(6000);
        assertEquals("network 80.0", source(held));
    }

    @Test
    public void getCurrentPositionAtTimeoutFallsBackToTheStaleCacheOrRejects() throws Exception {
        grant(FINE, COARSE);
        Outcome none = call(plugin::getCurrentPosition, "{\"timeout\": 2000}");
        // With no fix and no cache, the timeout rejects with LOCATION_UNAVAILABLE. A minute-old
        // cached GPS fix is instead returned at the timeout, reported as last.
        idle(2000);
        assertEquals("LOCATION_UNAVAILABLE", none.code);

        shadowOf(lm).setLastKnownLocation(GPS, fix(GPS, 15, 60000));
        Outcome stale = call(plugin::getCurrentPosition, "{\"timeout\": 2000}");
        idle(2000);
        assertEquals("last 15.0", source(stale));
    }

    @Test
    public void getCurrentPositionWithGpsOffTakesTheFirstNetworkFix() throws Exception {
        grant(COARSE);
        shadowOf(lm).setProviderEnabled(GPS, false);
        shadowOf(lm).setProviderEnabled(NET, true);
        Outcome o = call(plugin::getCurrentPosition, "{}");
        // With GPS off, the first network fix resolves the call without any wait.
        shadowOf(lm).simulateLocation(fix(NET, 80, 60000));
        idle(0);
        assertEquals("network 80.0", source(o));
    }

    @Test
    public void isGnssSupported() throws Exception {
        JSONObject r = call(plugin::isGnssSupported, "{}").data;
        assertTrue(r.getBoolean("supported") && r.getBoolean("gnss"));
    }

    @Test
    public void startGnssPushesParsedSatellites() throws Exception {
        grant(FINE, COARSE);
        assertTrue(call(plugin::startGnss, "{}").data.getBoolean("ok"));
        // Five satellites, two of them used (BEIDOU 21 and GPS 5). QZSS is counted as OTHER.
        // Satellites keep the order they were added in, so index 1 is GPS, and az and el appear as
        // whole numbers while cn0 keeps 38.5.
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 21, 33f, 30f, 200f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 38.5f, 45f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 2, 20f, 10f, 10f, true, true, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 7, 28f, 15f, 300f, true, true, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_QZSS, 193, 25f, 60f, 90f, true, true, false, false, 0f, false, 0f)
                .build());
        idle(0);
        JSONObject e = events.get(0);
        assertEquals("5 2", e.getInt("total") + " " + e.getInt("used"));
        assertEquals("{\"BEIDOU\":1,\"GPS\":1,\"GLONASS\":1,\"GALILEO\":1,\"OTHER\":1}", e.getString("byConstellation"));
        assertEquals("{\"type\":\"GPS\",\"svid\":5,\"cn0\":38.5,\"az\":120,\"el\":45,\"used\":true}",
                e.getJSONArray("sats").getString(1));
    }

    @Test
    public void startGnssNeedsFinePermission() throws Exception {
        assertEquals("PERMISSION_DENIED", call(plugin::startGnss, "{}").code);
        grant(COARSE);
        // COARSE alone is not enough for GNSS and rejects with FINE_REQUIRED.
        assertEquals("FINE_REQUIRED", call(plugin::startGnss, "{}").code);
    }

    @Test
    public void getGnssStatusReturnsTheLastSnapshot() throws Exception {
        grant(FINE, COARSE);
        JSONObject empty = call(plugin::getGnssStatus, "{}").data;
        // Before startGnss the snapshot has total 0 and events 0, and fine reflects the held
        // permission; after one status push both are 1.
        assertEquals("0 0 true", empty.getInt("total") + " " + empty.getLong("events") + " " + empty.getBoolean("fine"));
        call(plugin::startGnss, "{}");
        gpsSatellite();
        JSONObject last = call(plugin::getGnssStatus, "{}").data;
        assertEquals("1 1", last.getInt("total") + " " + last.getLong("events"));
    }

    @Test
    public void stopGnssEndsEventsAndResume() throws Exception {
        grant(FINE, COARSE);
        call(plugin::startGnss, "{}");
        call(plugin::stopGnss, "{}");
        // After stopGnss, resume does not start GNSS again, so no event arrives and no GPS
        // location listener remains.
        plugin.handleOnResume();
        idle(0);
        gpsSatellite();
        assertTrue(events.isEmpty());
        assertTrue(shadowOf(lm).getLocationUpdateListeners(GPS).isEmpty());
    }

    @Test
    public void pauseAndResumeReRegister() throws Exception {
        grant(FINE, COARSE);
        call(plugin::startGnss, "{}");
        gpsSatellite();
        plugin.handleOnPause();
        // A status sent while paused is not delivered. Resume re-registers only after the looper
        // idles.
        gpsSatellite();
        assertEquals(1, events.size());
        plugin.handleOnResume();
        idle(0);
        gpsSatellite();
        assertEquals(2, events.size());
    }

    @Test
    public void silentGnssIsReRegisteredAtMostThreeTimes() throws Exception {
        grant(FINE, COARSE);
        call(plugin::startGnss, "{}");
        List<LocationListener> seen = new ArrayList<>();
        // The GPS listener is checked at 0, 5000, 10000, 15000 and 20000 ms with no status pushed.
        // Four distinct listeners are the first one plus three re-registrations, so the last check
        // finds the same listener as the one before.
        for (int i = 0; i < 5; i++) {
            LocationListener keepAlive = shadowOf(lm).getLocationUpdateListeners(GPS).get(0);
            if (!seen.contains(keepAlive)) seen.add(keepAlive);
            idle(5000);
        }
        assertEquals(4, seen.size());
    }

    @Test
    public void diagnoseReportsStateWithoutRequests() throws Exception {
        grant(FINE, COARSE);
        shadowOf(lm).setLastKnownLocation(GPS, fix(GPS, 15, 0));
        JSONObject r = call(plugin::diagnose, "{}").data;
        // A fresh 15 m GPS cache shows in lastGps, while lastNet is empty with no network cache.
        // diagnose leaves no location listener registered.
        assertEquals("true true false false 0", r.get("fine") + " " + r.get("gps") + " " + r.get("network") + " "
                + r.get("wantGnss") + " " + r.get("events"));
        assertTrue(r.getString("lastGps").startsWith("31.23,121.47 acc=15.0"));
        assertEquals("", r.getString("lastNet"));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void openLocationSettingsFallsBackToAppDetails() throws Exception {
        call(plugin::openLocationSettings, "{}");
        // By default any intent starts, so location source settings opens. With checkActivities on
        // and only app details resolvable, the call falls back to that screen and resolves.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null)), details);
        Outcome o = call(plugin::openLocationSettings, "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNotNull(o.data);
    }

    @Test
    public void openAppSettingsOpensThisAppsDetailsOrRejects() throws Exception {
        call(plugin::openAppSettings, "{}");
        Intent started = shadowOf(app).getNextStartedActivity();
        // The data is the package URI of this app. With checkActivities on and nothing resolvable,
        // the call rejects with a message.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.valbenor.agri",
                started.getAction() + " " + started.getData());

        shadowOf(app).checkActivities(true);
        Outcome failed = call(plugin::openAppSettings, "{}");
        assertNotNull(failed.message);
    }
}

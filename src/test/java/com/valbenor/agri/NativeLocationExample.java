/*
 * The README's start: plays the Capacitor host for NativeLocation under Robolectric, which stands for
 * the device. It creates the plugin, hands it an Activity, loads it, then plays the session file named
 * by -Dsession line by line and prints each outcome (see README.md for the lines).
 */
package com.valbenor.agri;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * Runs as one JUnit test, so Robolectric's shadows of the Application, the LocationManager and the
 * main Looper can be driven line by line from a text file.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLocationExample {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    // Indexed by GnssStatus.CONSTELLATION_*.
    private static final List<String> TYPES =
            List.of("UNKNOWN", "GPS", "SBAS", "GLONASS", "QZSS", "BEIDOU", "GALILEO", "IRNSS");

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    /**
     * setup() takes the Activity through create, start and resume before the plugin receives it.
     */
    private final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    private final NativeLocation plugin = new NativeLocation();

    @Test
    public void run() throws Exception {
        // The listener is added before load(), so every event the plugin pushes from then on is
        // printed as "event <name> <data>".
        plugin.setActivity(activity.get());
        plugin.addListener((name, data) -> System.out.println("event " + name + " " + data));
        plugin.load();
        // Without -Dsession, the path example/session.txt is read relative to the working
        // directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "example/session.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The words are split on runs of whitespace, and the whole line goes along too, so a
            // method call keeps its JSON options intact even when they contain spaces.
            play(line.split("\\s+"), line);
            // Draining the main looper after each line runs posted and zero-delay work before the
            // next line; tasks delayed into the future wait for a "wait" line.
            shadowOf(Looper.getMainLooper()).idle();
            // Every Intent started since the previous line is printed, with "-" when it has no
            // data.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started " + i.getAction() + " " + (i.getData() == null ? "-" : i.getData()));
            }
        }
    }

    private void play(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "grant":
            case "deny":
                // Both permissions are denied first, so the grant replaces the earlier state:
                // "grant fine" holds FINE and COARSE, "grant" with any other word holds COARSE
                // only, and "deny" holds none. onPermissionResult then answers a pending dialog
                // call, if there is one.
                shadowOf(app).denyPermissions(FINE, COARSE);
                if (w[0].equals("grant")) shadowOf(app).grantPermissions(w[1].equals("fine") ? FINE : COARSE, COARSE);
                plugin.onPermissionResult();
                break;
            case "provider":
                // "provider <name> on" enables the provider; any third word other than "on"
                // disables it.
                shadowOf(lm).setProviderEnabled(w[1], w[2].equals("on"));
                break;
            case "last":
                // "last <provider> <lat> <lon> <acc> <ageMs>": only the wall-clock time is set
                // back, so with ageMs 60000 the fix is a minute old while its elapsed-realtime
                // stamp stays at now.
                Location last = location(w);
                last.setTime(last.getTime() - Long.parseLong(w[5]));
                shadowOf(lm).setLastKnownLocation(w[1], last);
                break;
            case "fix":
                shadowOf(lm).simulateLocation(location(w));
                break;
            case "sats":
                GnssStatus.Builder sats = new GnssStatus.Builder();
                // Each word after "sats" is TYPE:svid:cn0:elevation:azimuth:used. For example,
                // GPS:5:38.5:45:120:1 adds GPS (index 1) satellite 5 at 38.5 dB-Hz, elevation 45,
                // azimuth 120, used in the fix. A type missing from TYPES gives index -1.
                for (int i = 1; i < w.length; i++) {
                    String[] s = w[i].split(":");
                    sats.addSatellite(TYPES.indexOf(s[0]), Integer.parseInt(s[1]), Float.parseFloat(s[2]),
                            Float.parseFloat(s[3]), Float.parseFloat(s[4]), true, true, s[5].equals("1"),
                            false, 0f, false, 0f);
                }
                shadowOf(lm).simulateGnssStatus(sats.build());
                break;
            case "wait":
                // Advances the looper clock by the given milliseconds, running every delayed task
                // that falls due within them.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
                break;
            case "pause":
                // The Activity's lifecycle moves first, then the plugin is told, in the order the
                // host forwards them.
                activity.pause();
                plugin.handleOnPause();
                break;
            case "resume":
                activity.resume();
                plugin.handleOnResume();
                break;
            default:
                // Any other first word is taken as a plugin method name, and the trimmed rest of
                // the line as its JSON options.
                call(w[0], line.substring(w[0].length()).trim());
        }
    }

    private Location location(String[] w) {
        Location loc = new Location(w[1]);
        loc.setLatitude(Double.parseDouble(w[2]));
        loc.setLongitude(Double.parseDouble(w[3]));
        loc.setAccuracy(Float.parseFloat(w[4]));
        // The wall-clock and elapsed-realtime stamps are both now, so a "fix" line is always
        // fresh.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return loc;
    }

    private void call(String name, String options) throws Exception {
        // getMethods sees public methods, inherited ones included, but a method counts only when
        // it carries @PluginMethod.
        for (Method m : NativeLocation.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(PluginMethod.class)) {
                // Empty options become "{}". The Result may fire later, during a following idle,
                // which prints "<name> resolve <data>" or "<name> reject <code or -> <message>".
                m.invoke(plugin, new PluginCall(new JSObject(options.isEmpty() ? "{}" : options), new PluginCall.Result() {
                    @Override public void resolved(JSObject data) {
                        System.out.println(name + " resolve " + data);
                    }

                    @Override public void rejected(String message, String code) {
                        System.out.println(name + " reject " + (code == null ? "-" : code) + " " + message);
                    }
                }));
                // Only the first matching method is invoked.
                return;
            }
        }
        // Printed when no public annotated method has that name.
        System.out.println(name + " unknown");
    }
}

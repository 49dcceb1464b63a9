/*
 * Exposes device location and satellite status to a Capacitor web layer through the platform
 * LocationManager. A position request checks permission, then provider state, then returns a
 * cached last-known fix if it is fresh enough, and otherwise races single GPS and network updates
 * against two main-looper timers. GNSS tracking registers a continuous location listener plus a
 * satellite-status callback on the main thread, and caches each parsed snapshot for polling while
 * also pushing it as a "GnssStatus" event. The fields hold that shared GNSS state, and the
 * wantGnss flag lets pause and resume tear down and rebuild registrations.
 */
package com.valbenor.agri;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

/**
 * 基于 Android 原生 LocationManager 的定位 + GNSS 卫星状态插件。
 *
 * 设计要点：
 *  1. 定位只调用 getLastKnownLocation / requestSingleUpdate，不使用 FusedLocation。
 *  2. 无权限时先申请权限，onPermThenPos 回调后再执行 getCurrentPosition。
 *  3. 快速返回：lastKnown 缓存足够新则直接返回；否则 requestSingleUpdate。
 *  4. 错误路径：定位关闭 / 超时 / 无权限 → 明确的 reject 码，前端可友好提示。
 *  5. GNSS：按星座统计卫星数与信噪比，通过 GnssStatus 事件推送。
 */
@CapacitorPlugin(
        name = "NativeLocation",
        permissions = {
                @Permission(
                        alias = NativeLocation.LOC,
                        strings = {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }
                )
        }
)
public class NativeLocation extends Plugin {

    // Alias that ties the annotation's fine and coarse permission pair to
    // requestPermissionForAlias calls; both places must use the same string.
    static final String LOC = "location";
    private static final String TAG = "TL_NativeLoc";

    /* -------------------- GNSS 卫星状态 -------------------- */
    private Handler gnssHandler = null;
    private android.location.GnssStatus.Callback gnssCallback = null; // API 24+
    private GpsStatus.Listener legacyGpsListener = null; // API 23
    // 保持 GNSS 引擎运行的持续位置监听（gps + network）
    private LocationListener gnssKeepAlive = null;
    // keep-alive 监听收到的最近一次位置
    private Location lastGnssLocation = null;
    // 记录用户是否启动过 GNSS；resume 据此补注册
    private boolean wantGnss = false;
    private long lastGnssLog = 0L;
    // 缓存最后一次卫星解析结果，供 getGnssStatus 主动拉取
    private JSObject lastGnssPayload = null;
    // 事件计数 + 最近一次事件时间：用于判断 callback 是否真在收卫星数据
    private volatile long gnssEventCount = 0L;
    // Wall-clock milliseconds of the last cached satellite snapshot; stays 0 until the first event
    // arrives.
    private volatile long gnssLastEventAt = 0L;
    // registerGnssStatusCallback 返回值（false=回调订阅被拒=永远不会有卫星数据）
    private boolean gnssCbOk = false;
    // 自动重注册重试次数（注册后 5s 若仍无事件，重新注册）
    private int gnssRetry = 0;

    @Override
    public void load() {
        super.load();
        Log.i(TAG, "NativeLocation plugin loaded/registered");
    }

    /* -------------------- 生命周期 -------------------- */
    // 进入后台时停止 GNSS 监听；恢复时若用户仍需要 GNSS(wantGnss) 则重新注册。
    @Override
    protected void handleOnPause() {
        // wantGnss is left untouched here, so a resume can restore tracking that the user never
        // stopped.
        super.handleOnPause();
        unregisterGnss();
    }
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // registerGnss only posts work to the main looper, so this catch sees posting failures,
        // not registration failures.
        if (wantGnss) {
            try { registerGnss(); } catch (Exception ignored) { /* gnss optional */ }
        }
    }

    /* -------------------- 权限 -------------------- */

    private boolean hasFine() {
        return ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Coarse alone is enough for true here; callers that need satellite data check hasFine
    // separately.
    private boolean hasAny() {
        return hasFine() || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    @Override
    public void checkPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        // "location" reports granted with coarse only, while "fineLocation" tells the caller
        // whether precise access exists.
        String p = hasAny() ? "granted" : "denied";
        ret.put("location", p);
        ret.put("fineLocation", hasFine() ? "granted" : "denied");
        call.resolve(ret);
    }

    @PluginMethod
    @Override
    public void requestPermissions(PluginCall call) {
        // Short-circuits only when fine is held, so a coarse-only app still goes through the
        // system dialog and can be upgraded.
        if (hasFine()) {
            JSObject ret = new JSObject();
            ret.put("location", "granted");
            ret.put("fineLocation", "granted");
            call.resolve(ret);
            return;
        }
        Log.i(TAG, "requestPermissions: fine=" + hasFine() + " coarse=" + hasAny() + " -> request alias");
        requestPermissionForAlias(LOC, call, "onPermResult");
    }

    @PermissionCallback
    private void onPermResult(PluginCall call) {
        // Reports the state after the dialog, whatever the user chose; this path never rejects.
        JSObject ret = new JSObject();
        ret.put("location", hasAny() ? "granted" : "denied");
        ret.put("fineLocation", hasFine() ? "granted" : "denied");
        call.resolve(ret);
    }

    /* -------------------- 定位服务开关 -------------------- */

    @PluginMethod
    public void isLocationEnabled(PluginCall call) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false, net = false;
        // A provider whose check throws, for example one absent on the device, counts as disabled
        // rather than failing the call.
        try { gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception e) {}
        try { net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception e) {}
        JSObject ret = new JSObject();
        ret.put("enabled", gps || net);
        ret.put("gps", gps);
        ret.put("network", net);
        call.resolve(ret);
    }

    /* -------------------- 定位 -------------------- */

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        // Resolution order: fresh cache, then a GPS fix within the accuracy threshold, then a
        // network fix once gpsTimeout passes, then on total timeout the stale cache, and
        // reject only when nothing at all is available.
        Log.i(TAG, "getCurrentPosition: highAcc=" + call.getBoolean("enableHighAccuracy", true) + " fine=" + hasFine() + " coarse=" + hasAny());
        // The permission callback re-enters this method with the same call, so the options are
        // read again after the grant.
        if (!hasAny()) {
            Log.i(TAG, "no permission, requestPermissionForAlias");
            requestPermissionForAlias(LOC, call, "onPermThenPos");
            return;
        }
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean hasGps = false, hasNet = false;
        try { hasGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception e) {}
        try { hasNet = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception e) {}
        Log.i(TAG, "providers: gps=" + hasGps + " network=" + hasNet + " providers=" + (lm.getAllProviders() == null ? "null" : lm.getAllProviders().toString()));
        // Both main providers off ends the call before any cache lookup, even if another provider
        // holds a last-known fix.
        if (!hasGps && !hasNet) {
            Log.w(TAG, "reject LOCATION_DISABLED");
            call.reject("LOCATION_DISABLED: 定位服务已关闭", "LOCATION_DISABLED");
            return;
        }

        final boolean highAcc = call.getBoolean("enableHighAccuracy", true);
        // With the defaults, gpsWindow fires at 9000 ms and giveUp at 12000 ms; if gpsTimeout is
        // set at or above timeout, giveUp runs first and cancels the window.
        final int timeoutMs = call.getInt("timeout", 12000);
        // 优先等 GPS 高精度 fix；gps 可用时，gpsTimeout 之前 network fix 只缓存不返回。
        final int gpsTimeout = call.getInt("gpsTimeout", 9000);
        // Cached fixes up to this age in ms skip the live request entirely.
        final int maxAge = call.getInt("maximumAge", 5000);
        // gps fix 精度不超过此阈值才直接 resolve，否则继续等待。
        final float goodGpsAcc = highAcc ? 25f : 50f;

        // 1) 先取各 provider 的 lastKnown，选最好的
        Location last = null;
        try {
            if (hasNet) last = pickBetter(last, lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            // GPS last-known is read only with fine permission; network and the remaining
            // providers are tried with coarse alone.
            if (hasFine() && hasGps) last = pickBetter(last, lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            // 其它 provider（如 fused / passive）也尝试
            List<String> all = lm.getAllProviders();
            if (all != null) {
                for (String p : all) {
                    if (LocationManager.GPS_PROVIDER.equals(p) || LocationManager.NETWORK_PROVIDER.equals(p)) continue;
                    // A failure on one extra provider is swallowed per provider so the loop still
                    // tries the rest.
                    try { last = pickBetter(last, lm.getLastKnownLocation(p)); } catch (Exception ignore) {}
                }
            }
        } catch (Exception ignore) {}

        Log.i(TAG, "lastKnown: " + (last == null ? "null" : (last.getProvider() + " acc=" + (last.hasAccuracy() ? last.getAccuracy() : -1) + " ageMs=" + (System.currentTimeMillis() - last.getTime()))));

        // 2) 缓存比较新 → 直接返回（快速路径）
        if (last != null) {
            long age = System.currentTimeMillis() - last.getTime();
            // Example: a fix 3000 ms old with maximumAge 5000 is returned at once with source
            // "last" and its age; at 6000 ms it is kept only as the fallback fLast.
            if (age <= maxAge) {
                Log.i(TAG, "resolve fast last (fresh cache)");
                call.resolve(toJS(last, "last", age));
                return;
            }
        }

        // 3) 启动 requestSingleUpdate（GPS 优先于 network）
        // The timers and both listeners run on the main looper, so the plain flag array below is
        // read and written from one thread only.
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener[] holder = new LocationListener[2]; // [0]=Listener
        // First writer wins: every path checks and sets this before resolving, which keeps the
        // call from being settled twice.
        final boolean[] settled = {false}; // 是否已 resolve/reject
        // network fix 先缓存，等 gpsTimeout 结束再 resolve（期间可能等到精确 GPS）
        final Location[] netBest = {null};
        // Set when gpsWindow passes with no network fix, so a later one resolves as it arrives.
        final boolean[] windowOver = {false};
        // giveUp is built before gpsWindow exists, so it reaches gpsWindow through this slot when
        // cancelling it.
        final Runnable[] gpsWindowRef = new Runnable[1];
        final Location fLast = last;
        // Without fine permission no GPS fix can come, so network fixes are not held back for one.
        final boolean useGps = hasGps && hasFine();

        // giveUp: 总超时, resolve(fLast) 或 reject
        final Runnable giveUp = new Runnable() {
            @Override public void run() {
                // Returns a network fix still held in netBest (gpsTimeout at or above timeout), else
                // whatever cache was found before the live request, however old, with its age now.
                if (settled[0]) return; settled[0] = true;
                handler.removeCallbacks(gpsWindowRef[0]);
                removeListeners(lm, holder);
                if (netBest[0] != null) {
                    Log.w(TAG, "giveUp -> resolve network fix held for the GPS window");
                    call.resolve(toJS(netBest[0], "network", 0));
                } else if (fLast != null) {
                    Log.w(TAG, "giveUp -> resolve last ageMs=" + (System.currentTimeMillis() - fLast.getTime()));
                    call.resolve(toJS(fLast, "last", System.currentTimeMillis() - fLast.getTime()));
                } else {
                    Log.w(TAG, "giveUp -> reject LOCATION_UNAVAILABLE (no fix, no cache)");
                    call.reject("LOCATION_UNAVAILABLE: GPS 无信号且无缓存位置", "LOCATION_UNAVAILABLE");
                }
            }
        };

        // gpsWindow: gpsTimeout 到达时若已有 network fix 则返回它，否则等总超时 giveUp。
        final Runnable gpsWindow = new Runnable() {
            @Override public void run() {
                if (settled[0]) return;
                // A network fix reports age 0 and source "network"; if none has arrived yet the
                // first one before giveUp resolves the call.
                if (netBest[0] != null) {
                    settled[0] = true;
                    handler.removeCallbacks(giveUp);
                    removeListeners(lm, holder);
                    Log.i(TAG, "gpsWindow end -> resolve network fallback acc=" + (netBest[0].hasAccuracy()?netBest[0].getAccuracy():-1));
                    call.resolve(toJS(netBest[0], "network", 0));
                } else {
                    // 还没网络 fix → 之后第一个 network fix 直接返回，否则等总超时
                    windowOver[0] = true;
                    Log.i(TAG, "gpsWindow end, no network fix yet; waiting for one or giveUp");
                }
            }
        };
        gpsWindowRef[0] = gpsWindow;

        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location loc) {
                Log.i(TAG, "onLocationChanged: provider=" + loc.getProvider() + " acc=" + (loc.hasAccuracy()?loc.getAccuracy():-1) + " settled=" + settled[0]);
                if (settled[0]) return;
                String p = loc.getProvider();
                // A fix without accuracy is treated as 50 m, so with high accuracy (threshold 25)
                // such a GPS fix never resolves, while with low accuracy (threshold 50) it does.
                float acc = loc.hasAccuracy() ? loc.getAccuracy() : 50f;
                if (LocationManager.GPS_PROVIDER.equals(p)) {
                    // Example: highAcc true, GPS fix at 18 m is at most 25, so it resolves and
                    // cancels both timers; a 40 m fix falls to the else branch.
                    if (acc <= goodGpsAcc) {
                        settled[0] = true;
                        handler.removeCallbacks(gpsWindowRef[0]);
                        handler.removeCallbacks(giveUp);
                        removeListeners(lm, holder);
                        Log.i(TAG, "resolve gps (high accuracy)");
                        call.resolve(toJS(loc, "gps", 0));
                    } else {
                        // requestSingleUpdate delivers one fix per provider, so after a
                        // low-accuracy GPS fix the outcome rests with gpsWindow or giveUp.
                        Log.i(TAG, "gps fix but low accuracy, keep refining");
                    }
                } else {
                    // network / passive / fused 缓存
                    netBest[0] = pickBetter(netBest[0], loc);
                    // 若设备无法 gps（useGps=false）, 则 network/passive fix 即 fallback
                    if (!useGps || windowOver[0]) {
                        // With GPS disabled or its window over there is no better fix to wait
                        // for, so the first non-GPS fix resolves immediately.
                        settled[0] = true;
                        handler.removeCallbacks(gpsWindowRef[0]);
                        handler.removeCallbacks(giveUp);
                        removeListeners(lm, holder);
                        Log.i(TAG, "resolve network (gps unavailable)");
                        call.resolve(toJS(loc, "network", 0));
                    } else {
                        Log.i(TAG, "network fix cached, gps window still open");
                    }
                }
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        // Both slots hold the same listener object; removeListeners simply removes it once per
        // slot.
        holder[0] = holder[1] = listener;

        try {
            // Without fine permission the GPS request is skipped, leaving only network fixes and
            // the timers to settle the call.
            if (hasFine() && useGps) {
                lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
                Log.i(TAG, "requestSingleUpdate GPS ok");
            } else {
                Log.i(TAG, "skip GPS request (fine=" + hasFine() + ", gps=" + useGps + ")");
            }
        } catch (Exception e) { Log.w(TAG, "requestSingleUpdate GPS failed: " + e); }
        try {
            // A failed request is only logged; the timers still guarantee the call settles by
            // timeoutMs.
            if (hasNet) {
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
                Log.i(TAG, "requestSingleUpdate NETWORK ok");
            } else {
                Log.i(TAG, "skip NETWORK request (network provider disabled)");
            }
        } catch (Exception e) { Log.w(TAG, "requestSingleUpdate NETWORK failed: " + e); }

        // Timers are posted after the requests, so a fix delivered before this point cancels
        // nothing; each timer then exits on the settled check.
        handler.postDelayed(gpsWindow, gpsTimeout);
        handler.postDelayed(giveUp, timeoutMs);
        Log.i(TAG, "waiting: gpsTimeout=" + gpsTimeout + " timeout=" + timeoutMs);
    }

    @PermissionCallback
    private void onPermThenPos(PluginCall call) {
        Log.i(TAG, "onPermThenPos: fine=" + hasFine() + " any=" + hasAny());
        // A denial here rejects, which is the only PERMISSION_DENIED path for position requests.
        if (hasAny()) getCurrentPosition(call);
        else { Log.w(TAG, "reject PERMISSION_DENIED"); call.reject("PERMISSION_DENIED: 定位权限未授予", "PERMISSION_DENIED"); }
    }

    // Removal errors are ignored so cleanup never keeps a result from being delivered.
    private void removeListeners(LocationManager lm, LocationListener[] holder) {
        for (LocationListener l : holder) {
            if (l != null) {
                try { lm.removeUpdates(l); } catch (Exception ignore) {}
            }
        }
    }

    // Chooses between two fixes, returning the other when either is null; a fix with accuracy
    // beats one without.
    private Location pickBetter(Location a, Location b) {
        if (b == null) return a;
        if (a == null) return b;
        boolean aAcc = a.hasAccuracy(), bAcc = b.hasAccuracy();
        if (aAcc && !bAcc) return a;
        if (!aAcc && bAcc) return b;
        // Example: a at 30 m and b at 20 m returns b; with both at 20 m the timestamps decide.
        if (aAcc && bAcc && b.getAccuracy() < a.getAccuracy()) return b;
        if (aAcc && bAcc && a.getAccuracy() < b.getAccuracy()) return a;
        return b.getTime() > a.getTime() ? b : a;
    }

    // Shapes a fix like a browser geolocation result; age is passed in because only the cache
    // paths know it, while live fixes pass 0.
    private JSObject toJS(Location loc, String source, long age) {
        JSObject coords = new JSObject();
        coords.put("latitude", loc.getLatitude());
        coords.put("longitude", loc.getLongitude());
        // Missing accuracy, altitude, speed or bearing are sent as 0.0, so the caller cannot tell
        // absent from zero.
        coords.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : 0.0);
        coords.put("altitude", loc.hasAltitude() ? loc.getAltitude() : 0.0);
        coords.put("speed", loc.hasSpeed() ? loc.getSpeed() : 0.0);
        coords.put("heading", loc.hasBearing() ? loc.getBearing() : 0.0);
        coords.put("ageMs", age);
        JSObject pos = new JSObject();
        pos.put("coords", coords);
        pos.put("timestamp", loc.getTime());
        pos.put("provider", source);
        pos.put("source", source);
        return pos;
    }

    /* -------------------- GNSS 卫星状态 -------------------- */

    @PluginMethod
    public void isGnssSupported(PluginCall call) {
        JSObject r = new JSObject();
        // "supported" is always true; "gnss" is true only on API 24 and above, where the
        // GnssStatus callback exists.
        r.put("supported", true);
        r.put("gnss", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
        call.resolve(r);
    }

    /** 启动 GNSS 卫星状态接收（持续推送 GnssStatus 事件）。
     *  后台暂停/恢复由 handleOnPause/handleOnResume 管理。
     *  要求 fine location（卫星状态回调需此权限）。失败/不支持不影响定位。 */
    @PluginMethod
    public void startGnss(PluginCall call) {
        Log.i(TAG, "startGnss: fine=" + hasFine() + " any=" + hasAny() + " SDK=" + Build.VERSION.SDK_INT);
        // Coarse-only permission gets the distinct FINE_REQUIRED code so the web layer can ask for
        // precise access specifically.
        if (!hasAny()) { Log.w(TAG, "startGnss reject permission denied"); call.reject("permission denied", "PERMISSION_DENIED"); return; }
        if (!hasFine()) { Log.w(TAG, "startGnss reject: fine location required (coarse only)"); call.reject("需要精确位置权限", "FINE_REQUIRED"); return; }
        wantGnss = true;
        gnssRetry = 0;
        try {
            // Registration is posted to the main looper and runs later, so cbOk below reflects the
            // previous registration, false on a first start.
            registerGnss();
            JSObject r = new JSObject();
            r.put("ok", true);
            r.put("fine", hasFine());
            r.put("cbOk", gnssCbOk);
            call.resolve(r);
            Log.i(TAG, "startGnss ok fine=" + hasFine() + " cbOk=" + gnssCbOk);
        } catch (Exception e) { wantGnss = false; Log.e(TAG, "startGnss failed: " + e); call.reject("gnss unsupported: " + e.getMessage()); }
    }

    /** 返回最近一次解析的卫星状态快照（同 GnssStatus 事件的 emit 形态），附带事件计数与最近事件时间。 */
    @PluginMethod
    public void getGnssStatus(PluginCall call) {
        // The returned object is the cached payload itself, so the keys added below stay on it
        // until the next event replaces it.
        JSObject ret = lastGnssPayload != null ? lastGnssPayload : emptyGnssPayload();
        ret.put("events", gnssEventCount);
        // Carries the last event time in ms, 0 before any event.
        ret.put("safe", gnssLastEventAt);
        ret.put("fine", hasFine());
        call.resolve(ret);
    }

    /** 诊断信息：权限、provider、lastKnown、事件计数与最近事件时间、registerGnssStatusCallback 返回结果。 */
    @PluginMethod
    public void diagnose(PluginCall call) {
        // Collects permission, provider, GNSS-state and last-known data in one response without
        // starting any location request.
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false, net = false;
        try { gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignore) {}
        try { net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignore) {}
        JSObject r = new JSObject();
        r.put("fine", hasFine());
        r.put("any", hasAny());
        r.put("gps", gps);
        r.put("network", net);
        r.put("gnss", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
        r.put("wantGnss", wantGnss);
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("cbOk", gnssCbOk);
        r.put("events", gnssEventCount);
        // -1 means no satellite event has been received since the plugin loaded.
        r.put("eventAgeMs", gnssLastEventAt == 0 ? -1 : System.currentTimeMillis() - gnssLastEventAt);
        List<String> providers = lm.getAllProviders();
        r.put("providers", providers == null ? "" : TextUtils.join(",", providers));
        try {
            if (hasAny()) {
                // Last-known fixes are read only for enabled providers and only with some
                // permission; a thrown error is reported as lastError instead of failing.
                Location lg = gps ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
                Location ln = net ? lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
                r.put("lastGps", locSummary(lg));
                r.put("lastNet", locSummary(ln));
            }
        } catch (Exception e) { r.put("lastError", String.valueOf(e)); }
        Log.i(TAG, "diagnose: fine=" + hasFine() + " gps=" + gps + " net=" + net + " providers=[" + (providers == null ? "" : TextUtils.join(",", providers)) + "]");
        call.resolve(r);
    }

    private String locSummary(Location loc) {
        // An absent fix gives an empty string rather than null, so the JSON field is always a
        // string.
        if (loc == null) return "";
        return loc.getLatitude() + "," + loc.getLongitude() + " acc=" + (loc.hasAccuracy() ? loc.getAccuracy() : -1)
                + " ageMs=" + (System.currentTimeMillis() - loc.getTime()) + " " + loc.getProvider();
    }

    @PluginMethod
    public void stopGnss(PluginCall call) {
        // Clearing wantGnss first stops resume and pending retry checks from registering again.
        wantGnss = false;
        unregisterGnss();
        call.resolve();
    }

    // 单参数 registerGnssStatusCallback / requestLocationUpdates 需要调用线程有 Looper，统一切到 main 线程注册。
    private void registerGnss() {
        // The handler is created once and shared with the retry timer and the 2-arg callback
        // fallback.
        if (gnssHandler == null) gnssHandler = new Handler(Looper.getMainLooper());
        gnssHandler.post(() -> {
            try { doRegisterGnss(); }
            catch (Exception e) { Log.w(TAG, "registerGnss on main failed: " + e); }
        });
    }

    private void doRegisterGnss() throws Exception {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Clearing earlier registrations first keeps retries and resumes from stacking duplicate
        // listeners and callbacks.
        unregisterGnss();

        // 持续位置监听，保持 GNSS 引擎运行
        gnssKeepAlive = new LocationListener() {
            @Override public void onLocationChanged(Location loc) {
                lastGnssLocation = loc;
                Log.i(TAG, "gnssKeepAlive fix provider=" + loc.getProvider() + " acc=" + (loc.hasAccuracy() ? loc.getAccuracy() : -1));
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        if (hasFine()) {
            try {
                // Updates every 1000 ms with no distance filter keep the GNSS engine active so
                // satellite status keeps arriving; the fix is only stored.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gnssKeepAlive);
                Log.i(TAG, "gnss keep-alive GPS requestLocationUpdates started (main thread, 4-arg)");
            } catch (Exception e) { Log.w(TAG, "gnss keep-alive GPS failed: " + e); }
        } else {
            Log.w(TAG, "gnss keep-alive GPS skipped (no fine perm)");
        }
        try {
            // Runs regardless of permission; any failure is logged and does not stop the satellite
            // callback from being registered.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, gnssKeepAlive);
            Log.i(TAG, "gnss keep-alive NETWORK requestLocationUpdates started (main thread, 4-arg)");
        } catch (Exception e) { Log.w(TAG, "gnss keep-alive NETWORK failed: " + e); }

        // 卫星状态回调（API 24+ 用 GnssStatusCallback）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Each satellite update is parsed and pushed straight from this callback.
            gnssCallback = new android.location.GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(android.location.GnssStatus status) {
                    emitGnss(status);
                }
                @Override
                public void onStarted() { Log.i(TAG, "GnssStatus callback onStarted"); }
                @Override
                public void onStopped() { Log.i(TAG, "GnssStatus callback onStopped"); }
                @Override
                public void onFirstFix(int ttffMillis) {
                    Log.i(TAG, "GnssStatus onFirstFix ttff=" + ttffMillis);
                }
            };
            boolean cbOk = false;
            // 先用单参数版本注册，失败则降级为带 Handler 的双参数版本
            try {
                // This overload needs a Looper on the calling thread, which holds because
                // doRegisterGnss runs on the main looper.
                cbOk = lm.registerGnssStatusCallback(gnssCallback);
            } catch (Throwable t) {
                Log.w(TAG, "registerGnssStatusCallback 1-arg failed, fallback 2-arg: " + t);
                cbOk = lm.registerGnssStatusCallback(gnssCallback, gnssHandler);
            }
            // A false result means the system refused the subscription and no satellite events
            // will follow; it is exposed as cbOk.
            gnssCbOk = cbOk;
            Log.i(TAG, "registerGnssStatusCallback returned=" + cbOk + " SDK=" + Build.VERSION.SDK_INT + " fine=" + hasFine()
                    + " thread=" + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "bg"));
        } else {
            // API 23 遗留：GpsStatus 监听，只走 GPS satellite 信息。
            legacyGpsListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    // Only satellite-status events carry a list worth parsing; start, stop and
                    // first-fix events are ignored.
                    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                        try { emitLegacyGps(lm.getGpsStatus(null)); } catch (Exception ignore) {}
                    }
                }
            };
            lm.addGpsStatusListener(legacyGpsListener);
            // The legacy listener returns no result, so it is always recorded as accepted.
            gnssCbOk = true;
            Log.i(TAG, "legacy addGpsStatusListener (API 23)");
        }
        // 5 秒内无卫星事件则自动重注册（最多 3 次）。
        scheduleGnssRetry(5000);
    }

    private void scheduleGnssRetry(long delayMs) {
        // Without a handler, registerGnss has never run and there is nothing to retry.
        if (gnssHandler == null) return;
        gnssHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!wantGnss) return;
                // The event counter is never reset in this class, so once any event has arrived,
                // later checks, even after a stop and start, return here.
                if (gnssEventCount > 0) return; // 已收到事件
                // At most 3 re-registrations follow the first one; each one schedules its own 5 s
                // check, so a silent callback ends about 20 s after start.
                if (gnssRetry >= 3) {
                    Log.w(TAG, "no GnssStatus event after retries; fine=" + hasFine());
                    return;
                }
                gnssRetry++;
                Log.w(TAG, "no GnssStatus event, re-register #" + gnssRetry);
                // Each event resets gnssRetry in cacheGnss, so the limit counts consecutive silent
                // rounds only.
                try { registerGnss(); } catch (Exception e) { Log.w(TAG, "retry register failed: " + e); }
            }
        }, delayMs);
    }

    private void unregisterGnss() {
        // Each removal is guarded separately so a failure on one does not leave the others
        // registered.
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        try { if (gnssCallback != null) lm.unregisterGnssStatusCallback(gnssCallback); } catch (Exception ignore) {}
        try { if (legacyGpsListener != null) lm.removeGpsStatusListener(legacyGpsListener); } catch (Exception ignore) {}
        try { if (gnssKeepAlive != null) { lm.removeUpdates(gnssKeepAlive); Log.i(TAG, "gnss keep-alive removed"); } } catch (Exception ignore) {}
        // Nulling the references lets a repeated call skip removal and lets doRegisterGnss start
        // from a clean state.
        gnssCallback = null;
        legacyGpsListener = null;
        gnssKeepAlive = null;
    }

    private int constellationIndex(String t) {
        // Maps the names from constellationName to byC slots; every unmatched name, including
        // "OTHER", lands in slot 4.
        switch (t) {
            case "BEIDOU": return 0;
            case "GPS": return 1;
            case "GLONASS": return 2;
            case "GALILEO": return 3;
            default: return 4;
        }
    }

    private JSObject emptyGnssPayload() {
        // Zeroed snapshot used when polling before any event and as the base each parser fills in.
        JSObject r = new JSObject();
        r.put("supported", true);
        r.put("total", 0);
        r.put("used", 0);
        r.put("sats", new JSArray());
        JSObject byC = new JSObject();
        byC.put("BEIDOU", 0); byC.put("GPS", 0); byC.put("GLONASS", 0); byC.put("GALILEO", 0); byC.put("OTHER", 0);
        r.put("byConstellation", byC);
        return r;
    }

    private void emitGnss(android.location.GnssStatus status) {
        // The index passed to each getter must stay below getSatelliteCount, which the loop keeps.
        final int n = status.getSatelliteCount();
        // Index 0 is only read when at least one satellite is listed.
        Log.i(TAG, "GnssStatus event #" + (gnssEventCount + 1) + " total=" + n
                + (n > 0 ? " firstCn0=" + String.format("%.1f", status.getCn0DbHz(0)) : ""));
        int[] byC = new int[5]; // BEIDOU GPS GLONASS GALILEO OTHER
        int used = 0;
        JSArray arr = new JSArray();
        for (int i = 0; i < n; i++) {
            String t = constellationName(status.getConstellationType(i));
            // Example: a satellite whose constellation is not one of the four named ones becomes
            // "OTHER" and increments byC[4].
            byC[constellationIndex(t)]++;
            boolean u = status.usedInFix(i);
            if (u) used++;
            JSObject s = new JSObject();
            s.put("type", t);
            s.put("svid", status.getSvid(i));
            // Carrier-to-noise density; the legacy path fills the same key from getSnr.
            s.put("cn0", status.getCn0DbHz(i)); // dB-Hz
            s.put("az", status.getAzimuthDegrees(i));
            s.put("el", status.getElevationDegrees(i));
            s.put("used", u);
            arr.put(s);
        }
        // The base payload's zero counts and empty list are overwritten, so every key is present
        // even with no satellites.
        JSObject r = emptyGnssPayload();
        r.put("total", n);
        r.put("used", used);
        r.put("sats", arr);
        JSObject byCo = new JSObject();
        byCo.put("BEIDOU", byC[0]); byCo.put("GPS", byC[1]); byCo.put("GLONASS", byC[2]);
        byCo.put("GALILEO", byC[3]); byCo.put("OTHER", byC[4]);
        r.put("byConstellation", byCo);
        cacheGnss(r);
        notifyListeners("GnssStatus", r);
    }

    /** legacy GpsStatus (SDK 23) — 只能拿到 GPS 卫星列表。 */
    private void emitLegacyGps(GpsStatus status) {
        // Every satellite from the legacy status is counted as GPS, so total and the GPS count are
        // always equal.
        int total = 0, used = 0;
        JSArray arr = new JSArray();
        for (android.location.GpsSatellite s : status.getSatellites()) {
            total++;
            boolean u = s.usedInFix();
            if (u) used++;
            JSObject sat = new JSObject();
            sat.put("type", "GPS");
            sat.put("svid", s.getPrn());
            sat.put("cn0", s.getSnr());
            sat.put("az", s.getAzimuth());
            sat.put("el", s.getElevation());
            sat.put("used", u);
            arr.put(sat);
        }
        JSObject r = emptyGnssPayload();
        r.put("total", total);
        r.put("used", used);
        r.put("sats", arr);
        JSObject byCo = new JSObject();
        // The other constellations stay at 0 because the legacy API labels nothing else.
        byCo.put("BEIDOU", 0); byCo.put("GPS", total); byCo.put("GLONASS", 0); byCo.put("GALILEO", 0); byCo.put("OTHER", 0);
        r.put("byConstellation", byCo);
        cacheGnss(r);
        notifyListeners("GnssStatus", r);
    }

    /** 缓存最新一次卫星快照 + 事件计数 + 时间戳，供 getGnssStatus 读取。 */
    private void cacheGnss(JSObject payload) {
        // The payload is also what notifyListeners receives, and getGnssStatus later adds keys to
        // this same object.
        lastGnssPayload = payload;
        gnssEventCount++;
        gnssLastEventAt = System.currentTimeMillis();
        // Any event resets the retry budget, so a later silence starts a fresh count of 3.
        gnssRetry = 0; // 有事件就重置
        if (gnssEventCount == 1) Log.i(TAG, "first GnssStatus event received");
    }

    /** 打开系统定位服务设置（用户没开定位/权限时引导入口）。 */
    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        // A failure to open location settings falls through to the app details page with the same
        // call, so the call is settled once either way.
        try {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Needed because the plugin context need not be an Activity, and starting an activity
            // from a non-Activity context requires a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // 回退打开应用详情
            openAppSettings(call);
        }
    }

    /** 打开本应用详情页（权限被拒后需用户手动授予时引导入口）。 */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            // The package URI selects this app's own details page.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    private String constellationName(int t) {
        // Named constants come from android.location.GnssStatus; every other constellation type
        // becomes "OTHER".
        switch (t) {
            case android.location.GnssStatus.CONSTELLATION_GPS: return "GPS";
            case android.location.GnssStatus.CONSTELLATION_GLONASS: return "GLONASS";
            case android.location.GnssStatus.CONSTELLATION_GALILEO: return "GALILEO";
            case android.location.GnssStatus.CONSTELLATION_BEIDOU: return "BEIDOU";
            default: return "OTHER";
        }
    }
}

// Stand-in for the Capacitor host: the base of a plugin. The host hands it its Activity, calls load(),
// forwards the Activity's pause and resume and the user's answer to a permission dialog, and hears the
// events that the plugin pushes.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Plugin {
    private Activity activity;
    private final List<BiConsumer<String, JSObject>> listeners = new ArrayList<>();
    private PluginCall permissionCall;
    private String permissionCallback;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void addListener(BiConsumer<String, JSObject> listener) {
        listeners.add(listener);
    }

    public void load() {
    }

    public Context getContext() {
        return activity;
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    public void checkPermissions(PluginCall call) {
        call.reject("not implemented");
    }

    public void requestPermissions(PluginCall call) {
        call.reject("not implemented");
    }

    /** Opens the system dialog for the alias's permissions; the answer comes to onPermissionResult. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) {
                permissionCall = call;
                permissionCallback = callbackName;
                activity.requestPermissions(p.strings(), 0);
                return;
            }
        }
        call.reject("unknown permission alias " + alias);
    }

    /** The host reports that the user answered the open permission dialog. */
    public void onPermissionResult() throws ReflectiveOperationException {
        PluginCall call = permissionCall;
        if (call == null) return;
        permissionCall = null;
        Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
        callback.setAccessible(true);
        callback.invoke(this, call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (BiConsumer<String, JSObject> listener : listeners) listener.accept(eventName, data);
    }
}

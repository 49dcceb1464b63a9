// Stand-in for the Capacitor host: one call of the web layer, with its options, whose outcome goes
// back to the host.
package com.getcapacitor;

public class PluginCall {
    /** The host's side of a call: it hears how the call ends. */
    public interface Result {
        void resolved(JSObject data);

        void rejected(String message, String code);
    }

    private final JSObject data;
    private final Result result;

    public PluginCall(JSObject data, Result result) {
        this.data = data;
        this.result = result;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result.resolved(data);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        result.rejected(message, code);
    }
}

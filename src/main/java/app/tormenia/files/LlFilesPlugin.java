/*
 * Connects the page to the shared FileStore. load adds one listener to the store, and that
 * listener turns each progress or done event into a JSObject and resolves it on every kept-alive
 * watch call. At most one watch call is held at a time, because a new one releases and replaces
 * the old. status, prefs and askNotify read and write store preferences kept as "1"/"0" strings,
 * while check and repair do their blocking work on their own threads. store is set in load, so
 * every plugin method relies on load having run first.
 */
package app.tormenia.files;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// The page's way into the store. Progress and done arrive as callback events
// (one open call stays listening); everything else is a plain method.
@CapacitorPlugin(
    name = "LlFiles",
    permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
    }
)
public class LlFilesPlugin extends Plugin {
    private FileStore store;
    // Both send and watch synchronize on this list itself, so an event is never sent while the
    // watcher is being replaced.
    private final List<PluginCall> watchers = new ArrayList<>();
    private final FileStore.Listener listener = new FileStore.Listener() {
        @Override
        public void progress(String phase, int done, int total, long bytes, long totalBytes, String kind, String reason) {
            JSObject o = new JSObject();
            o.put("t", "progress");
            o.put("phase", phase);
            o.put("done", done);
            o.put("total", total);
            o.put("bytes", bytes);
            o.put("totalBytes", totalBytes);
            o.put("kind", kind);
            o.put("reason", reason);
            send(o);
        }

        @Override
        public void done(JSONObject payload) {
            try {
                // The payload is passed on as it is; if conversion fails, the event is dropped.
                send(JSObject.fromJSONObject(payload));
            } catch (Exception ignored) {}
        }
    };

    @Override
    public void load() {
        store = FileStore.get(getContext());
        // handleOnDestroy removes the listener again, so a destroyed plugin stops receiving store
        // events.
        store.listeners.add(listener);
    }

    @Override
    protected void handleOnDestroy() {
        if (store != null) store.listeners.remove(listener);
    }

    private void send(JSObject o) {
        synchronized (watchers) {
            // Resolving a kept-alive call sends one more event without ending the call.
            for (PluginCall c : watchers) c.resolve(o);
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void watch(PluginCall call) {
        call.setKeepAlive(true);
        synchronized (watchers) {
            // Releasing earlier calls means events reach only the latest watcher.
            for (PluginCall old : watchers) {
                try { old.release(getBridge()); } catch (Exception ignored) {}
            }
            watchers.clear();
            watchers.add(call);
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject o;
        try {
            // If status() fails, the reply still carries the three fields below, just without
            // store fields.
            o = JSObject.fromJSONObject(store.status());
        } catch (Exception e) {
            o = new JSObject();
        }
        o.put("notify", notifyGranted());
        o.put("asked", "1".equals(store.pref("asked", "0")));
        // wifiOnly defaults to true and is false only when stored as exactly "0".
        o.put("wifiOnly", !"0".equals(store.pref("wifiOnly", "1")));
        call.resolve(o);
    }

    @PluginMethod
    public void check(PluginCall call) {
        new Thread(() -> {
            try {
                // update blocks, so it runs on this thread. FileStore.Off resolves as {t:"off"},
                // and any other failure resolves as {t:"error", why} with the message, or "null"
                // if there is none; the call is never rejected.
                call.resolve(JSObject.fromJSONObject(store.update("check", true).json()));
            } catch (FileStore.Off off) {
                JSObject o = new JSObject();
                o.put("t", "off");
                call.resolve(o);
            } catch (Exception e) {
                JSObject o = new JSObject();
                o.put("t", "error");
                o.put("why", String.valueOf(e.getMessage()));
                call.resolve(o);
            }
        }, "ll-check").start();
    }

    @PluginMethod
    public void kick(PluginCall call) {
        UpdateWorker.kick(getContext(), call.getString("reason", "page"));
        call.resolve();
    }

    @PluginMethod
    public void force(PluginCall call) {
        store.force();
        call.resolve();
    }

    @PluginMethod
    public void repair(PluginCall call) {
        new Thread(() -> {
            // The order is wipe, then force, then kick a worker run, and the call resolves only
            // after all three.
            store.wipe("repair");
            store.force();
            UpdateWorker.kick(getContext(), "repair");
            call.resolve();
        }, "ll-repair").start();
    }

    @PluginMethod
    public void prefs(PluginCall call) {
        String lang = call.getString("lang");
        // "mix" is accepted but stored as "en"; any other value leaves lang unchanged.
        if (lang != null && (lang.equals("en") || lang.equals("ms") || lang.equals("mix"))) {
            store.setPref("lang", lang.equals("ms") ? "ms" : "en");
        }
        Boolean asked = call.getBoolean("asked");
        if (asked != null) store.setPref("asked", asked ? "1" : "0");
        Boolean wifiOnly = call.getBoolean("wifiOnly");
        if (wifiOnly != null) {
            store.setPref("wifiOnly", wifiOnly ? "1" : "0");
            // Re-enqueue the schedule right now so the new setting applies.
            UpdateWorker.schedule(getContext(), true);
        }
        call.resolve();
    }

    private boolean notifyGranted() {
        // Below Android 13 there is no runtime notification permission, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void askNotify(PluginCall call) {
        // asked is set before any prompt, so status reports true even if the dialog is dismissed.
        store.setPref("asked", "1");
        if (notifyGranted()) {
            JSObject o = new JSObject();
            o.put("granted", true);
            call.resolve(o);
        } else {
            requestPermissionForAlias("notifications", call, "notifyCb");
        }
    }

    @PermissionCallback
    private void notifyCb(PluginCall call) {
        JSObject o = new JSObject();
        o.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(o);
    }
}

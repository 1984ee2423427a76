package app.tormenia;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.tormenia.files.FileStore;
import app.tormenia.files.LlFilesPlugin;
import app.tormenia.files.StoreWebViewClient;
import app.tormenia.files.UpdateWorker;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    // If the renderer process dies, the activity is recreated to get a fresh one.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super(): BridgeActivity's onCreate creates the Bridge, so plugins
        // must be registered first.
        registerPlugin(LlFilesPlugin.class);
        super.onCreate(savedInstanceState);
        // After super so the bridge + webview exist. Serve the SPA from the store.
        Bridge bridge = getBridge();
        if (bridge != null) StoreWebViewClient.install(bridge, FileStore.get(this));
        // Check for an update on start and keep the periodic check scheduled.
        UpdateWorker.kick(this, "start");
        UpdateWorker.schedule(this, false);
        // Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        if (bridge != null) {
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // Returning true tells the WebView the crash was handled, so the app process
                    // is not killed with it. The recreate is posted to the UI thread.
                    runOnUiThread(() -> recreate());
                    return true;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Going to the background is a good moment to slip in a quiet update.
        UpdateWorker.kick(this, "background");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars can come back while focus is elsewhere, for example after a transient swipe or a
        // dialog, so they are hidden again whenever focus returns.
        if (hasFocus) immersive();
    }

    // Deliver a pad's keys straight to the webview and keep them ours; everything
    // else goes through untouched.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (fromPad(event)) {
            WebView w = getBridge() != null ? getBridge().getWebView() : null;
            if (w != null) w.dispatchKeyEvent(event);
            // The pad key is consumed even when there is no WebView. A pad's BACK therefore never
            // reaches the activity's default handling.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean fromPad(KeyEvent e) {
        int s = e.getSource();
        // Compare the full masks. SOURCE_GAMEPAD shares its class bit with SOURCE_KEYBOARD, so
        // testing any single bit would also catch ordinary keyboards.
        boolean pad = (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!pad) return false;
        int k = e.getKeyCode();
        // Other keys from a pad source, such as volume, still go through super.
        return KeyEvent.isGamepadButton(k)
                || k == KeyEvent.KEYCODE_BACK
                || k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                || k == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    // Hide the system bars; a swipe from the edge shows them transiently.
    private void immersive() {
        // Content draws under the bar areas, so nothing reflows when the bars appear transiently.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}

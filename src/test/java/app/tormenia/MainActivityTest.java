/*
 * Robolectric checks of the activity as host. At start it must register the plugin and its WebView
 * client, enqueue a one-off update and a periodic one, keep the screen on and hide the system
 * bars. Stopping must enqueue a background update, regaining focus must hide the bars again,
 * gamepad keys must go to the WebView, and a dead renderer must make the activity recreate itself.
 */
package app.tormenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.work.NetworkType;
import androidx.work.impl.model.WorkSpec;
import androidx.work.WorkInfo;

import app.tormenia.files.StoreWebViewClient;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends Harness {
    private static boolean barsHidden(MainActivity a) {
        WindowInsetsController c = a.getWindow().getInsetsController();
        // True only when neither status nor navigation bars are requested visible and a swipe
        // shows them only briefly.
        return (c.getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars())) == 0
            && c.getSystemBarsBehavior() == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
    }

    /** Job 1, and the README's start: prints what the start did. */
    @Test
    public void startJoinsTheApp() throws Exception {
        MainActivity a = start();
        Bridge b = a.getBridge();
        assertNotNull(b.getPlugin("LlFiles"));
        System.out.println("start: plugin LlFiles registered: " + b.getPlugin("LlFiles").getInstance());
        assertTrue(b.getWebViewClient() instanceof StoreWebViewClient);
        System.out.println("start: WebView client " + b.getWebViewClient().getClass().getName());
        // The one-off work is the ll-update spec with reason "start"; the periodic one has reason
        // "periodic".
        WorkSpec one = work("ll-update", "start");
        WorkSpec periodic = work("ll-update-6h", "periodic");
        assertTrue(periodic.isPeriodic());
        assertTrue(periodic.constraints.requiresBatteryNotLow());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(barsHidden(a));
        System.out.println("start: kicked ll-update (" + one.input.getString("reason") + "), scheduled ll-update-6h, screen kept on, bars hidden");
        // The one-off update runs through WorkManager against the local origin and must succeed,
        // leaving the store ready.
        assertEquals(WorkInfo.State.SUCCEEDED, run(one, WorkInfo.State.SUCCEEDED));
        System.out.println("start: update run against " + origin.url + "; the store holds " + store.status());
        assertTrue(store.status().getBoolean("ready"));
    }

    @Test
    public void stopKicksABackgroundUpdate() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing then stopping, as on leaving the app, must enqueue ll-update with reason
        // "background".
        c.pause().stop();
        assertNotNull(work("ll-update", "background"));
    }

    @Test
    public void focusBackHidesTheBars() {
        MainActivity a = start();
        // Showing the bars first makes the check prove that focus hides them, not just that start
        // did.
        a.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        assertFalse(barsHidden(a));
        a.onWindowFocusChanged(true);
        assertTrue(barsHidden(a));
    }

    /** Records the keys that reach the WebView. */
    @Implements(WebView.class)
    public static class KeyWebView extends ShadowWebView {
        /**
         * Static and shared across tests, so the test clears it after start before sending keys.
         */
        static final List<Integer> keys = new ArrayList<>();

        @Implementation
        public boolean dispatchKeyEvent(KeyEvent e) {
            keys.add(e.getKeyCode());
            // Returns false, so a true from the activity is the activity's own answer, not the
            // WebView's.
            return false;
        }
    }

    @Test
    @Config(shadows = KeyWebView.class)
    public void padKeysGoToTheWebView() {
        MainActivity a = start();
        KeyWebView.keys.clear();
        // BUTTON_A, BACK and DPAD_LEFT from a gamepad are consumed and reach the WebView; volume
        // and keyboard keys are not consumed and never reach it.
        for (int k : new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT}) {
            assertTrue(a.dispatchKeyEvent(key(k, InputDevice.SOURCE_GAMEPAD)));
        }
        assertFalse(a.dispatchKeyEvent(key(KeyEvent.KEYCODE_VOLUME_UP, InputDevice.SOURCE_GAMEPAD)));
        assertFalse(a.dispatchKeyEvent(key(KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD)));
        assertEquals(List.of(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT), KeyWebView.keys);
    }

    private static KeyEvent key(int code, int source) {
        // A key-down with no repeat or meta state, device id 1 and the given source.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, source);
    }

    @Test
    public void rendererGoneRecreates() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView web = a.getBridge().getWebView();
        // The detail reports a crash at priority 0, and the client must claim the event by
        // returning true.
        assertTrue(a.getBridge().getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        // Idling runs the posted work; the controller then holds a new activity with its own
        // bridge.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isDestroyed());
        assertTrue(c.get() != a && c.get().getBridge() != null);
    }
}

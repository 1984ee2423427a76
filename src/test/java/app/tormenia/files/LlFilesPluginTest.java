/*
 * Tests the files plugin through a started activity's bridge: each test posts or calls a plugin
 * method with a JSON argument, then checks the JSON it resolves, the store's status and prefs, or
 * the WorkManager work it enqueues. Most tests first run store.update("start", false) so the store
 * already holds a full set of files. Calls that stay open, like watch and askNotify, are posted to
 * get their call id, and their later answers are collected by that id.
 */
package app.tormenia.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.work.NetworkType;

import app.tormenia.Harness;
import app.tormenia.MainActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LlFilesPluginTest extends Harness {
    @Test
    public void watchGetsTheUpdatesEventsAndReleasesTheOlderCall() throws Exception {
        MainActivity a = start();
        String older = post(a, "watch", "{}");
        String newer = post(a, "watch", "{}");
        // post returns before the plugin has saved the call, so this polls for up to five seconds
        // until the newer watch is saved; checking the older call any earlier would pass by
        // accident.
        for (long end = System.currentTimeMillis() + 5000; a.getBridge().getSavedCall(newer) == null && System.currentTimeMillis() < end; ) Thread.sleep(5);
        // Saving a second watch releases the first, so only one call at a time receives update
        // events.
        assertNull(a.getBridge().getSavedCall(older));
        store.update("start", false);
        // The update triggered here answers the newer watch six times: the first event is an
        // install progress event and the sixth is done.
        List<JSONObject> events = answers(a, newer, 6);
        assertEquals("progress", events.get(0).getJSONObject("data").getString("t"));
        assertEquals("install", events.get(0).getJSONObject("data").getString("kind"));
        assertEquals("done", events.get(5).getJSONObject("data").getString("t"));
    }

    @Test
    public void statusCarriesTheStoresStatusAndThePrefs() throws Exception {
        store.update("start", false);
        JSONObject s = call(start(), "status", "{}");
        assertEquals("1.0.0", s.getString("version"));
        // The start update left four files in the store, and status reports that count.
        assertEquals(4, s.getInt("files"));
        assertFalse(s.getBoolean("notify"));
        assertFalse(s.getBoolean("asked"));
        // No prefs were written in this test, so notify and asked read false and wifiOnly reads
        // true.
        assertTrue(s.getBoolean("wifiOnly"));
    }

    @Test
    public void checkAnswersCheckOffOrError() throws Exception {
        MainActivity a = start();
        JSONObject check = call(a, "check", "{}");
        assertEquals("check", check.getString("t"));
        assertEquals(4, check.getInt("updated"));
        // With version.json gone the origin offers no version, and check answers "off" rather than
        // an error.
        new File(origin.dir, "version.json").delete();
        assertEquals("off", call(a, "check", "{}").getString("t"));
        // Nothing listens on port 1 of the loopback address, so the fetch fails with a refused
        // connection and check answers "error" with that text in why.
        store.setPref("origin", "http://127.0.0.1:1");
        JSONObject error = call(a, "check", "{}");
        assertEquals("error", error.getString("t"));
        assertTrue(error.getString("why"), error.getString("why").contains("refused"));
    }

    @Test
    public void kickEnqueuesTheUpdateWithThePagesReason() throws Exception {
        call(start(), "kick", "{\"reason\":\"menu\"}");
        // The reason given by the page becomes the reason on the unique "ll-update" work.
        assertNotNull(work("ll-update", "menu"));
    }

    @Test
    public void forceMakesTheNextUpdateCheckEveryFile() throws Exception {
        store.update("start", false);
        call(start(), "force", "{}");
        // Without force, a second update straight after the start update would report already.
        assertFalse(store.update("periodic", false).already);
    }

    @Test
    public void repairWipesForcesAndKicksBeforeItResolves() throws Exception {
        store.update("start", false);
        call(start(), "repair", "{}");
        // repair has wiped the store by the time it resolves, so status is no longer ready, and
        // its update is queued with reason "repair".
        assertFalse(store.status().getBoolean("ready"));
        assertNotNull(work("ll-update", "repair"));
    }

    @Test
    public void prefsStoreLangAskedAndWifiOnly() throws Exception {
        MainActivity a = start();
        call(a, "prefs", "{\"lang\":\"mix\",\"asked\":true,\"wifiOnly\":false}");
        // "mix" is stored as "en", and a true asked is stored as "1".
        assertEquals("en", store.pref("lang", null));
        assertEquals("1", store.pref("asked", null));
        // Setting wifiOnly to false reschedules the periodic work so any connected network will
        // do.
        assertEquals(NetworkType.CONNECTED, work("ll-update-6h", "periodic").constraints.getRequiredNetworkType());
        call(a, "prefs", "{\"lang\":\"ms\"}");
        call(a, "prefs", "{\"lang\":\"fr\"}");
        // "fr" leaves the earlier "ms" in place.
        assertEquals("ms", store.pref("lang", null));
    }

    @Test
    public void askNotifyAnswersAtOnceWhenGranted() throws Exception {
        // With the permission already held, askNotify resolves at once without a request and still
        // records asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call(start(), "askNotify", "{}").getBoolean("granted"));
        assertEquals("1", store.pref("asked", null));
    }

    @Test
    public void askNotifyAsksAndAnswersWhatWasChosen() throws Exception {
        MainActivity a = start();
        String id = post(a, "askNotify", "{}");
        ShadowActivity.PermissionsRequest asked = null;
        // The permission request reaches the activity asynchronously, so this polls for up to five
        // seconds until it has been made.
        for (long end = System.currentTimeMillis() + 5000; asked == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            asked = shadowOf(a).getLastRequestedPermission();
        }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Feeding the grant back through the activity is what resolves the saved askNotify call
        // with granted true.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(answers(a, id, 1).get(0).getJSONObject("data").getBoolean("granted"));
    }
}

/*
 * Tests UpdateWorker both through WorkManager, via kick and schedule, and by running it directly.
 * Unique "ll-update" work replaces a pending run but keeps one that is running, and the periodic
 * "ll-update-6h" work follows the wifiOnly pref. runWorker executes the worker once and records
 * each foreground notice text in notes. The shadow notification manager shows which notices stay
 * posted afterwards.
 */
package app.tormenia.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.testing.TestListenableWorkerBuilder;

import app.tormenia.Harness;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class UpdateWorkerTest extends Harness {
    /**
     * Filled by runWorker in order, and kept across several runs within one test.
     */
    private final List<String> notes = new ArrayList<>();

    /** Runs the worker as WorkManager would, keeping the text of each foreground notice. */
    private ListenableWorker.Result runWorker() throws Exception {
        // The permission lets the worker post notices, so the ready notice can be checked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return TestListenableWorkerBuilder.from(app, UpdateWorker.class)
            .setInputData(new Data.Builder().putString("reason", "periodic").build())
            .setForegroundUpdater((context, id, info) -> {
                notes.add(String.valueOf(info.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
                SettableFuture<Void> done = SettableFuture.create();
                done.set(null);
                return done;
            })
            .build().startWork().get();
    }

    /**
     * Gives access to posted notices by id, such as N_PROGRESS and N_READY.
     */
    private ShadowNotificationManager notices() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void kickKeepsARunningUpdateAndReplacesAPendingOne() throws Exception {
        UpdateWorker.kick(app, "start");
        assertNotNull(work("ll-update", "start"));
        // The second kick replaces the still pending "start" work, and the work it enqueues needs
        // a connected network.
        UpdateWorker.kick(app, "background");
        assertNull(work("ll-update", "start"));
        WorkSpec pending = work("ll-update", "background");
        assertEquals(NetworkType.CONNECTED, pending.constraints.getRequiredNetworkType());
        CountDownLatch release = new CountDownLatch(1);
        // Blocking in the first progress callback holds the worker in RUNNING until release is
        // counted down.
        store.listeners.add(new FileStore.Listener() {
            public void progress(String phase, int done, int total, long bytes, long totalBytes, String kind, String reason) {
                try { release.await(); } catch (InterruptedException ignored) {}
            }

            public void done(JSONObject payload) {}
        });
        assertEquals(WorkInfo.State.RUNNING, run(pending, WorkInfo.State.RUNNING));
        // A kick while the update is running keeps the running work, so no "page" work is
        // enqueued.
        UpdateWorker.kick(app, "page");
        assertNull(work("ll-update", "page"));
        release.countDown();
        assertEquals(WorkInfo.State.SUCCEEDED, run(pending, WorkInfo.State.SUCCEEDED));
    }

    @Test
    public void scheduleAsksForUnmeteredOnlyWhileWifiOnly() throws Exception {
        // With wifiOnly unset, the periodic work needs an unmetered network and a battery that is
        // not low.
        UpdateWorker.schedule(app, false);
        WorkSpec s = work("ll-update-6h", "periodic");
        assertEquals(NetworkType.UNMETERED, s.constraints.getRequiredNetworkType());
        assertTrue(s.constraints.requiresBatteryNotLow());
        // After wifiOnly is set to "0", rescheduling asks only for a connected network.
        store.setPref("wifiOnly", "0");
        UpdateWorker.schedule(app, true);
        assertEquals(NetworkType.CONNECTED, work("ll-update-6h", "periodic").constraints.getRequiredNetworkType());
    }

    @Test
    public void runShowsProgressThenUpdateReadyOnlyWhenNewlyApplied() throws Exception {
        // The first run shows its progress from 0%, removes the progress notice at the end and
        // posts the ready notice.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals("Saving the game's files 0%", notes.get(0));
        assertNull(notices().getNotification(UpdateWorker.N_PROGRESS));
        assertNotNull(notices().getNotification(UpdateWorker.N_READY));
        app.getSystemService(NotificationManager.class).cancelAll();
        // Switching lang to "ms" makes both the notice text and the ready title come out in that
        // language.
        store.setPref("lang", "ms");
        // Publishing version "2" with a changed game.js gives the next run something new to apply.
        origin.publish("2", "game.js", "// two");
        runWorker();
        assertTrue(notes.contains("Tengah download update 100%"));
        assertEquals("Update dah siap", notices().getNotification(UpdateWorker.N_READY).extras.getCharSequence(Notification.EXTRA_TITLE));
        app.getSystemService(NotificationManager.class).cancelAll();
        // With nothing new published, this run posts no ready notice.
        runWorker();
        assertNull(notices().getNotification(UpdateWorker.N_READY));
    }

    @Test
    public void aNetworkErrorShowsWaitingThenTriesAgain() throws Exception {
        // The origin drops the game.js request, so the worker shows a waiting notice; the store
        // still ends ready, so a later attempt got the file.
        origin.drop.add("/game.js");
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertTrue(notes.toString(), notes.stream().anyMatch(n -> n.startsWith("Waiting for the network... ")));
        assertTrue(store.status().getBoolean("ready"));
    }

    @Test
    public void offEndsInSuccess() throws Exception {
        // With no version.json the worker still ends in success.
        new File(origin.dir, "version.json").delete();
        assertEquals(ListenableWorker.Result.success(), runWorker());
    }
}

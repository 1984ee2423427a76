/*
 * Runs the app's file update in the background with WorkManager and reports download progress in
 * notifications. kick enqueues a one-off run unless one is already running, and schedule registers
 * a six-hourly periodic run. Both run doWork, which registers a listener on the FileStore
 * singleton, calls update with a bounded retry loop, and removes the listener in a finally block.
 * The listener turns download ticks into a foreground or plain progress notification, and the
 * worker state fields track which of the two is in use. When a new version was fetched, a separate
 * "ready" notification is posted.
 */
package app.tormenia.files;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UpdateWorker extends Worker {

    /**
     * Unique work names: the one-off name lets kick find and replace its own request, and the
     * periodic name keeps a single periodic schedule.
     */
    static final String ONE = "ll-update";
    static final String PERIODIC = "ll-update-6h";

    /**
     * Notification channel id, plus the two notification ids; progress and waiting updates share
     * N_PROGRESS so they overwrite each other, while N_READY stays separate.
     */
    static final String CH = "ll-updates";
    static final int N_PROGRESS = 4101;
    static final int N_READY = 4102;

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Per-run state used only on the worker thread: whether foreground promotion has been tried
     * and worked, the last percent drawn (to skip duplicate redraws), and the percent kept for the
     * "waiting" text.
     */
    private boolean isForeground = false;
    private boolean foregroundTried = false;
    private int lastPercent = -1;
    private int barPercent = -1;   // last known progress (survives a "waiting" screen)

    /** Enqueues a one-time update unless one is already running (keeping its progress bar). */
    public static void kick(Context context, String reason) {
        // Uses the application context because the thread may outlive the caller's context.
        Context app = context.getApplicationContext();
        // Checks on a separate thread so the caller never waits on WorkManager
        new Thread(() -> {
            // If the lookup throws or takes longer than 5 seconds, running stays false and a new
            // request is enqueued anyway.
            boolean running = false;
            try {
                List<WorkInfo> infos = WorkManager.getInstance(app)
                        .getWorkInfosForUniqueWork(ONE)
                        .get(5, TimeUnit.SECONDS);
                for (WorkInfo wi : infos) if (wi.getState() == WorkInfo.State.RUNNING) running = true;
            } catch (Exception ignored) {}
            Log.i("LlFiles", "kick " + reason + (running ? " (one is running: kept)" : ""));
            // REPLACE is reached only when nothing is RUNNING, so it swaps out a queued request
            // (and its reason) without cutting off a download in progress.
            if (running) return;
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                    .setConstraints(constraints)
                    .setInputData(new Data.Builder().putString("reason", reason).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build();
            WorkManager.getInstance(app).enqueueUniqueWork(
                    ONE, ExistingWorkPolicy.REPLACE, req);
        }, "ll-kick").start();
    }

    /** Schedules the periodic update job. */
    public static void schedule(Context context, boolean replace) {
        FileStore store = FileStore.get(context);
        // Wi-Fi-only is the default; only a stored value of exactly "0" allows metered networks.
        boolean wifiOnly = !"0".equals(store.pref("wifiOnly", "1"));
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                UpdateWorker.class, 6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putString("reason", "periodic").build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .build();
        // With replace=false (KEEP) an existing schedule and its timing survive; with UPDATE the
        // new constraints take effect on the existing job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                replace ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP,
                req);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        FileStore store = FileStore.get(context);
        String reason = getInputData().getString("reason");
        Log.i("LlFiles", "worker start " + reason + " attempt " + getRunAttemptCount());

        // Download progress goes to a foreground notification when granted, otherwise to a plain one.
        FileStore.Listener listener = new FileStore.Listener() {
            @Override
            public void progress(String phase, int done, int total, long bytes, long totalBytes,
                                 String kind, String from) {
                // Only download-phase ticks with a positive total count. The percent comes from
                // bytes when the byte total is known (30 MB of 120 MB gives 25), otherwise from
                // the item count (3 of 12 gives 25).
                if (!"download".equals(phase) || total <= 0) return;
                int percent = totalBytes > 0
                        ? (int) Math.min(100, bytes * 100 / totalBytes)
                        : done * 100 / total;
                // Skips repeat percents so the notification is not rebuilt for every byte chunk.
                if (percent == lastPercent) return;
                lastPercent = percent;
                barPercent = percent;
                showProgress(percent, "update".equals(kind));
            }

            @Override
            public void done(JSONObject report) {
            }
        };
        // The listener must be removed in finally, or it would keep receiving callbacks after this
        // run ends.
        store.listeners.add(listener);
        try {
            FileStore.Report report = null;
            int attempt = 0;
            // Only IOException is retried here. Sleeps grow by 8 s and cap at 40 s (8, 16, 24, 32,
            // 40), so the sixth failure, at attempt 5, leaves the loop after about two minutes of
            // waiting.
            while (true) {
                try {
                    if (report == null) report = store.update(reason != null ? reason : "worker", false);
                    break;
                } catch (IOException e) {
                    Log.w("LlFiles", "worker " + reason + " try " + attempt + ": " + e);
                    if (attempt >= 5 || isStopped()) {
                        clearProgress();
                        // Hands the retry back to WorkManager's 30 s/60 s exponential backoff
                        // until ten run attempts, then gives up.
                        return getRunAttemptCount() < 10 ? Result.retry() : Result.failure();
                    }
                    // show "waiting" on the bar while the network is down, then try again
                    if (barPercent >= 0) showWaiting();
                    long nap = Math.min(40_000L, 8_000L * (attempt + 1));
                    try {
                        Thread.sleep(nap);
                    } catch (InterruptedException ie) {
                        clearProgress();
                        // An interrupt usually means the work is being stopped, so the run ends as
                        // a retry instead of sleeping on.
                        return Result.retry();
                    }
                    attempt++;
                }
            }
            clearProgress();
            Log.i("LlFiles", "worker done " + reason + ": " + report.json());
            // The ready notice needs all three: the update is ready, it was not already in place,
            // and at least one item changed.
            if (report.ready && !report.already && report.updated > 0) showReady();
            return Result.success();
        } catch (FileStore.Off e) {
            clearProgress();
            return Result.success();
        } catch (Exception e) {
            Log.e("LlFiles", "worker " + reason + " failed", e);
            clearProgress();
            return Result.failure();
        } finally {
            store.listeners.remove(listener);
        }
    }

    private boolean isMalay() {
        return "ms".equals(FileStore.get(getApplicationContext()).pref("lang", "en"));
    }

    /**
     * Called before posting so the channel exists; the name and description follow the "ms"
     * language preference, and below Android O there are no channels.
     */
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        boolean ms = "ms".equals(FileStore.get(context).pref("lang", "en"));
        NotificationChannel ch = new NotificationChannel(CH,
                ms ? "Update game" : "Game updates", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(ms ? "Kemajuan download update" : "Update download progress");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Runtime notification permission exists only from Android 13 (TIRAMISU); earlier versions
     * pass.
     */
    private boolean canNotify() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the app's launch activity, reusing an existing instance. Request code 0 with
     * FLAG_UPDATE_CURRENT makes every notification share one PendingIntent, and FLAG_IMMUTABLE is
     * required by Android 12 and later.
     */
    private PendingIntent openIntent() {
        Context context = getApplicationContext();
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) launch = new Intent();
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Ongoing, silent and alerting once, so repeated percent updates replace the bar without
     * sound.
     */
    private Notification progressNote(int percent, boolean update) {
        Context context = getApplicationContext();
        boolean ms = isMalay();
        String text = ms
                ? (update ? "Tengah download update " : "Tengah simpan fail game ") + percent + "%"
                : (update ? "Downloading update " : "Saving the game's files ") + percent + "%";
        return new NotificationCompat.Builder(context, CH)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Little Lifetimes")
                .setContentText(text)
                .setProgress(100, percent, false)
                .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
                .setContentIntent(openIntent())
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /** Keeps the worker in the foreground while that is granted (waiting up to 5s per try);
     *  once refused, posts a plain notification instead. */
    private void showProgress(int percent, boolean update) {
        Context context = getApplicationContext();
        channel(context);
        Notification note = progressNote(percent, update);
        // Foreground promotion is tried on the first tick and repeated only while it keeps
        // working; after one refusal every later tick goes straight to the plain notification.
        if (!foregroundTried || isForeground) {
            foregroundTried = true;
            try {
                ForegroundInfo fg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new ForegroundInfo(N_PROGRESS, note,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                        : new ForegroundInfo(N_PROGRESS, note);
                // Blocks for at most 5 s; a timeout or rejection lands in the catch and counts as
                // a refusal.
                setForegroundAsync(fg).get(5, TimeUnit.SECONDS);
                isForeground = true;
                return; // the foreground notification is already shown
            } catch (Exception e) {
                Log.w("LlFiles", "foreground refused: " + e);
                isForeground = false;
            }
        }
        // Without permission on Android 13+ nothing is shown, but the download continues.
        if (canNotify())
            context.getSystemService(NotificationManager.class).notify(N_PROGRESS, note);
    }

    /** Shows the last known progress while waiting for the network. */
    private void showWaiting() {
        Context context = getApplicationContext();
        boolean ms = isMalay();
        String text = (ms ? "Tunggu line... " : "Waiting for the network... ") + barPercent + "%";
        Notification note = new NotificationCompat.Builder(context, CH)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Little Lifetimes").setContentText(text)
                .setProgress(100, barPercent, false)
                .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
                .setContentIntent(openIntent())
                .setPriority(NotificationCompat.PRIORITY_LOW).build();
        try {
            if (isForeground) {
                ForegroundInfo fg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new ForegroundInfo(N_PROGRESS, note,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                        : new ForegroundInfo(N_PROGRESS, note);
                // Not waited on, because this runs between retries and a failure here only affects
                // the text shown.
                setForegroundAsync(fg);
            } else if (canNotify()) {
                context.getSystemService(NotificationManager.class).notify(N_PROGRESS, note);
            }
        } catch (Exception ignored) {}
        // -2 differs from every real percent, so the next tick redraws the progress text even when
        // the percent has not changed.
        lastPercent = -2; // so the next progress tick is shown again
    }

    /**
     * Exceptions are swallowed because this runs on every exit path, including inside catch
     * blocks.
     */
    private void clearProgress() {
        try {
            getApplicationContext().getSystemService(NotificationManager.class)
                    .cancel(N_PROGRESS);
        } catch (Exception ignored) {}
    }

    /**
     * Posted under its own id, so clearing the progress bar does not remove it, and auto-cancel
     * dismisses it on tap.
     */
    private void showReady() {
        if (!canNotify()) return;
        Context context = getApplicationContext();
        channel(context);
        boolean ms = isMalay();
        Notification note = new NotificationCompat.Builder(context, CH)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(ms ? "Update dah siap" : "Update ready")
                .setContentText(ms ? "Buka Little Lifetimes untuk guna versi baru."
                        : "Open Little Lifetimes to play the new version.")
                .setAutoCancel(true).setContentIntent(openIntent())
                .setPriority(NotificationCompat.PRIORITY_LOW).build();
        context.getSystemService(NotificationManager.class)
                .notify(N_READY, note);
    }
}

/*
 * Base of the Robolectric tests. Before each test it starts a test WorkManager, sets a WebView
 * package and starts a local HTTP origin, then takes the FileStore for the test's application and
 * points its "origin" preference at that server; after each test it stops the server. Subclasses
 * start the activity with start, find enqueued work with work and push it through with run, and
 * call the plugin over the bridge with post, answers and call. Origin serves a copy of the stub
 * files, records each path asked for, and can publish new versions or cut a response short.
 */
package app.tormenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.tormenia.files.FileStore;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's parts that Robolectric lacks: WorkManager as the manifest's startup provider would
 * initialise it, a WebView package, a ServiceWorkerController; and the origin served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.ShadowServiceWorkerController.class)
public abstract class Harness {
    protected Application app;
    protected FileStore store;
    protected Origin origin;
    /**
     * Counter for callback ids, so each post in one test gets a fresh id: cb1, cb2 and so on.
     */
    private int calls;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // PRESERVE_EXECUTORS keeps WorkManager's own executors, so workers run on their threads
        // and run has to poll for their state.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "124.0";
        // Gives ShadowWebView a current WebView package to report.
        ShadowWebView.setCurrentWebViewPackage(web);
        origin = new Origin();
        // The origin is already started here, so setPref can point the store at origin.url before
        // any update runs.
        store = FileStore.get(app);
        store.setPref("origin", origin.url);
    }

    @After
    public void stopOrigin() {
        // Stopping with no delay frees the port chosen at start.
        origin.server.stop(0);
    }

    protected static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    protected MainActivity start() {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Once every kick has enqueued: the unique work's spec with that reason, or null. */
    protected WorkSpec work(String name, String reason) throws Exception {
        // Waits for every live thread named "ll-kick" to finish, so whatever it enqueues is
        // written before the lookup.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("ll-kick")) t.join();
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get(); // after the enqueues, on the same serial executor
        WorkDatabase db = WorkManagerImpl.getInstance(app).getWorkDatabase();
        // Scans every spec under the unique name and returns the one whose input "reason" matches;
        // no match gives null.
        for (String id : db.workNameDao().getWorkSpecIdsWithName(name)) {
            WorkSpec s = db.workSpecDao().getWorkSpec(id);
            if (s != null && reason.equals(s.input.getString("reason"))) return s;
        }
        return null;
    }

    /** Meets the constraints of enqueued work; idles the main thread, where WorkManager starts workers, till that state or the end. */
    protected WorkInfo.State run(WorkSpec spec, WorkInfo.State state) throws Exception {
        UUID id = UUID.fromString(spec.id);
        WorkManager wm = WorkManager.getInstance(app);
        // Only enqueued work needs its constraints met; work already running or finished is left
        // alone.
        if (wm.getWorkInfoById(id).get().getState() == WorkInfo.State.ENQUEUED) WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
        // Polls every 10 ms for up to 30 s; each pass idles the main looper so WorkManager can
        // start the worker.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo.State now = wm.getWorkInfoById(id).get().getState();
            // Any finished state also ends the wait, so a caller expecting SUCCEEDED gets FAILED
            // or CANCELLED back rather than a timeout.
            if (now == state || now.isFinished()) return now;
        }
        throw new AssertionError("work not " + state);
    }

    /** Posts the page's call to the bridge's MessageHandler, as its JavaScript does; gives the callback id. */
    protected String post(MainActivity a, String method, String options) {
        String id = "cb" + ++calls;
        MessageHandler h = (MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // options goes in as raw JSON text, so it must be an object literal such as "{}".
        h.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"LlFiles\",\"methodName\":\"" + method
            + "\",\"options\":" + options + "}");
        return id;
    }

    /** The first n answers that the bridge sends back to the WebView for the call. */
    protected List<JSONObject> answers(MainActivity a, String id, int n) throws Exception {
        ShadowWebView web = shadowOf(a.getBridge().getWebView());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        List<JSONObject> out = new ArrayList<>();
        // Sleeps 5 ms between passes and fails the test once 10 s pass without n answers.
        for (long end = System.currentTimeMillis() + 10_000; out.size() < n; Thread.sleep(5)) {
            assertTrue("no answer to " + id, System.currentTimeMillis() < end);
            // Runs main-thread tasks one at a time, so each evaluated script is seen before the
            // next replaces it.
            while (!main.isIdle() && out.size() < n) {
                String before = web.getLastEvaluatedJavascript();
                main.runOneTask();
                String js = web.getLastEvaluatedJavascript();
                if (js != before && js.contains("\"callbackId\":\"" + id + "\"")) {
                    // The answer is the JSON between the first '(' and the last ')' of the
                    // evaluated script.
                    out.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
                }
            }
        }
        return out;
    }

    /** The data that a call resolves with. */
    protected JSONObject call(MainActivity a, String method, String options) throws Exception {
        JSONObject r = answers(a, post(a, method, options), 1).get(0);
        // On failure the assertion message is the whole answer.
        assertTrue(r.toString(), r.getBoolean("success"));
        // A resolve without data gives an empty object.
        return r.has("data") ? r.getJSONObject("data") : new JSONObject();
    }

    /** The origin's stand-in: a copy of stubs/origin on 127.0.0.1; a path in drop loses its connection mid-body, once. */
    public static class Origin {
        /**
         * Each Origin has its own temporary folder, so publish never touches the stub files.
         */
        public final File dir = Files.createTempDirectory("origin").toFile();
        /**
         * Concurrent because the server thread removes paths while the test adds them.
         */
        public final Set<String> drop = ConcurrentHashMap.newKeySet();
        /**
         * Request paths in arrival order, guarded by synchronizing on the list; tests clear it
         * before counting requests.
         */
        public final List<String> asked = new ArrayList<>();
        /**
         * Port 0 lets the system choose a free port, which url reads back.
         */
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        public final String url = "http://127.0.0.1:" + server.getAddress().getPort();

        Origin() throws Exception {
            // Copies the entries at the top of stubs/origin, resolved from the working directory.
            for (File f : new File("stubs/origin").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            server.createContext("/", ex -> {
                String p = ex.getRequestURI().getPath();
                synchronized (asked) { asked.add(p); }
                // The request path maps straight onto the folder; anything that is not a file gets
                // a 404 with no body.
                File f = new File(dir, p);
                try (OutputStream out = ex.getResponseBody()) {
                    if (!f.isFile()) {
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    byte[] b = Files.readAllBytes(f.toPath());
                    ex.sendResponseHeaders(200, b.length);
                    // The header announces the full length, but a path in drop gets only half the
                    // body, so the client reads fewer bytes than announced. remove makes this
                    // happen once per add.
                    out.write(b, 0, drop.remove(p) ? b.length / 2 : b.length);
                }
            });
            server.start();
        }

        /** Publishes a new version: writes the files (path, text, …) and the manifest of all files. */
        public void publish(String version, String... files) throws Exception {
            // Takes pairs of path and text relative to the folder: publish("2", "game.js", "//
            // two") replaces game.js only.
            for (int i = 0; i < files.length; i += 2) Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
            JSONArray list = new JSONArray();
            // The manifest lists every non-JSON file in the folder, changed or not, so unchanged
            // files keep hashes the store already holds.
            for (File f : dir.listFiles()) {
                if (f.getName().endsWith(".json")) continue;
                byte[] b = Files.readAllBytes(f.toPath());
                StringBuilder hex = new StringBuilder();
                for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x));
                // Paths get a leading slash to match request paths, e.g. "/game.js".
                list.put(new JSONObject().put("path", "/" + f.getName()).put("size", b.length).put("hash", hex));
            }
            Files.write(new File(dir, "sw-manifest.json").toPath(), new JSONObject().put("files", list).toString().getBytes("UTF-8"));
            // version.json is written after the manifest it announces.
            Files.write(new File(dir, "version.json").toPath(), new JSONObject().put("version", version).toString().getBytes("UTF-8"));
        }
    }

    /**
     * Each getInstance returns a new controller with no service worker settings; any client set on
     * it is kept in the static client field for tests.
     */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        public static ServiceWorkerClient client;

        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient c) {
                    client = c;
                }
            };
        }
    }
}

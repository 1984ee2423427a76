/*
 * Keeps the game's files on the device, one folder per version, and installs new versions from an
 * HTTP origin. update holds a lock that it shares with wipe. It reads the origin's version and
 * manifest, then fills a scratch folder: each file whose hash the current version already holds is
 * copied, and the rest are fetched, each checked for size and SHA-256. The scratch folder is then
 * renamed into place, its manifest is stored beside it, and the version is recorded as current in
 * preferences. launch sets pageId to the current version and serve reads from that version, so a
 * running page keeps its files while newer ones install. Cleanup after each install keeps only the
 * new version and the page's version.
 */
package app.tormenia.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The game's files on the device, one folder per version under files/store. The origin publishes
// /version.json ({"version": …}), /sw-manifest.json ({"files": [{"path", "size", "hash"}]}, the
// hash a SHA-256 in hex) and each file at its path. A version becomes current only once all of its
// files are in and checked.
public class FileStore {
    static final String TAG = "LlFiles";

    /**
     * Called on the thread running update: progress once before the first download and again after
     * each fetched file, and done with the Report's JSON, both for an install and for the
     * same-version shortcut, never for a check.
     */
    public interface Listener {
        void progress(String phase, int done, int total, long bytes, long totalBytes, String kind, String reason);

        void done(JSONObject payload);
    }

    /** The origin offers no files for the store. */
    public static class Off extends Exception {
        /**
         * The message is the requested path followed by " not offered", e.g. "/sw-manifest.json
         * not offered".
         */
        Off(String what) {
            super(what + " not offered");
        }
    }

    /**
     * Result of update; json() is the payload handed to Listener.done.
     */
    public static class Report {
        final boolean check;
        final String version;
        public final boolean ready;
        public final boolean already;
        /** Files fetched by this update; after a check, the files that an update would fetch. */
        public final int updated;
        final long bytes;

        Report(boolean check, String version, boolean ready, boolean already, int updated, long bytes) {
            this.check = check;
            this.version = version;
            this.ready = ready;
            this.already = already;
            this.updated = updated;
            this.bytes = bytes;
        }

        public JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                // "t" is "check" when check is set and "done" otherwise.
                o.put("t", check ? "check" : "done").put("version", version).put("ready", ready)
                    .put("already", already).put("updated", updated).put("bytes", bytes);
            } catch (JSONException ignored) {}
            return o;
        }
    }

    private static FileStore instance;

    /**
     * There is one instance per application context; a call with a different application context
     * replaces it, so its pageId, forced flag and listeners start empty.
     */
    public static synchronized FileStore get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new FileStore(app);
        return instance;
    }

    /**
     * Copy-on-write, so listeners can be added or removed while update walks the list on another
     * thread.
     */
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** The version that the open page was launched from. */
    public volatile String pageId;
    private final Context app;
    private final SharedPreferences prefs;
    private final File root;
    /**
     * Held for the whole of update and wipe, so a wipe never interleaves with an install and two
     * updates run one after the other.
     */
    private final Object updating = new Object();
    /**
     * Set by force and cleared only after a successful install, so a forced update that fails
     * stays forced for the next attempt.
     */
    private volatile boolean forced;

    private FileStore(Context app) {
        this.app = app;
        // Holds "current" (the installed version) and whatever pref and setPref store, such as
        // "origin".
        prefs = app.getSharedPreferences("llfiles", Context.MODE_PRIVATE);
        root = new File(app.getFilesDir(), "store");
    }

    public String pref(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setPref(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private String current() {
        return prefs.getString("current", null);
    }

    private File dir(String version) {
        // Characters other than letters, digits, underscore, dot and hyphen become underscores:
        // "1.0.0" maps to store/v1.0.0 and "2/beta" to store/v2_beta, so the folder stays a direct
        // child of root.
        return new File(root, "v" + version.replaceAll("[^\\w.-]", "_"));
    }

    private File manifestOf(String version) {
        // The manifest sits next to its folder, e.g. store/v1.0.0.json, so the folder holds only
        // the game's files.
        return new File(dir(version).getPath() + ".json");
    }

    private JSONArray manifest(String version) throws IOException, JSONException {
        // Throws when the version has no stored manifest; read closes the stream.
        return new JSONArray(read(new FileInputStream(manifestOf(version))));
    }

    public void force() {
        // The next non-check update then reinstalls even when the origin's version equals current,
        // checking every held file again.
        forced = true;
    }

    public void wipe(String reason) {
        // Deletes every version folder, manifest and the scratch folder, and forgets current and
        // pageId, so status reports not ready and launch and serve give null until the next
        // install.
        synchronized (updating) {
            delete(root);
            prefs.edit().remove("current").apply();
            pageId = null;
            Log.i(TAG, "wipe " + reason);
        }
    }

    public JSONObject status() throws JSONException, IOException {
        // Counts come from the current version's stored manifest, not from its folder; bytes is
        // the sum of its "size" fields, and an unreadable manifest throws.
        String cur = current();
        int files = 0;
        long bytes = 0;
        if (cur != null) {
            JSONArray list = manifest(cur);
            files = list.length();
            for (int i = 0; i < files; i++) bytes += list.getJSONObject(i).getLong("size");
        }
        return new JSONObject().put("version", cur).put("ready", cur != null).put("files", files)
            .put("bytes", bytes).put("pageId", pageId);
    }

    /** The page for a main-frame load of path, from the current version; pageId follows it. */
    public File launch(String path) {
        String cur = current();
        // Set before the null check, so with nothing installed pageId becomes null and serve falls
        // back to current.
        pageId = cur;
        if (cur == null) return null;
        // "/" gives "/index.html", "/a.html" stays as it is, and "/town/square" gives
        // "/town/square.html".
        String p = path.endsWith("/") ? path + "index.html" : path.endsWith(".html") ? path : path + ".html";
        File f = inside(dir(cur), p);
        // A page that is missing or lies outside the folder falls back to the current version's
        // index.html, so "/town/square" without town/square.html loads index.html.
        return f != null && f.isFile() ? f : new File(dir(cur), "index.html");
    }

    /** A file of the page's version (the current one before any launch), or null. */
    public File serve(String path) {
        // Reading from the launched version keeps a running page on one version while newer ones
        // install; before any launch, files come from current.
        String v = pageId != null ? pageId : current();
        if (v == null) return null;
        File f = inside(dir(v), path);
        return f != null && f.isFile() ? f : null;
    }

    private static File inside(File dir, String path) {
        try {
            // Canonicalising resolves ".." and symbolic links before the prefix test, so
            // "/../shared_prefs/llfiles.xml" lands outside dir and gives null.
            File f = new File(dir, path).getCanonicalFile();
            // The trailing separator keeps a sibling such as store/v1.0.0x from passing as inside
            // store/v1.0.0; dir itself is not accepted either.
            return f.getPath().startsWith(dir.getCanonicalPath() + File.separator) ? f : null;
        } catch (IOException e) {
            // A path that cannot be canonicalised counts as outside.
            return null;
        }
    }

    /** check: what an update would bring, changing nothing. Otherwise installs the origin's version. */
    public Report update(String reason, boolean check) throws IOException, Off {
        synchronized (updating) {
            String cur = current();
            // The origin comes from the "origin" preference, with a built-in default when it is
            // unset.
            String origin = pref("origin", "https://app-origin.example");
            String version;
            JSONArray files;
            try {
                version = new JSONObject(read(get(origin, "/version.json", true))).getString("version");
                // Same version and not forced: only version.json is fetched, and listeners still
                // get done with already set and zero counts. A check never takes this shortcut, so
                // it always reads the manifest.
                if (!check && !forced && version.equals(cur)) {
                    Report r = new Report(false, version, true, true, 0, 0);
                    for (Listener l : listeners) l.done(r.json());
                    return r;
                }
                files = new JSONObject(read(get(origin, "/sw-manifest.json", true))).getJSONArray("files");
            } catch (JSONException e) {
                throw new IOException("bad json from " + origin, e);
            }
            // The files that the current version holds, by hash, to reuse rather than fetch.
            Map<String, File> held = new HashMap<>();
            // With nothing installed the map stays empty and every file is fetched.
            if (cur != null) {
                try {
                    JSONArray old = manifest(cur);
                    for (int i = 0; i < old.length(); i++) {
                        JSONObject o = old.getJSONObject(i);
                        // Keyed by hash, so a file moved to a new path still matches; when two
                        // entries share a hash, the later path wins.
                        held.put(o.getString("hash"), new File(dir(cur), o.getString("path")));
                    }
                } catch (JSONException | IOException e) {
                    // An unreadable current manifest is only logged; the update then fetches every
                    // file.
                    Log.w(TAG, "current manifest unreadable: " + e);
                }
            }
            try {
                int need = 0;
                long needBytes = 0;
                for (int i = 0; i < files.length(); i++) {
                    JSONObject o = files.getJSONObject(i);
                    // Counts the entries whose hash is not held: one changed game.js gives need 1
                    // and needBytes its size. These are the totals in progress events and, for a
                    // check, the report's updated and bytes.
                    if (!held.containsKey(o.getString("hash"))) {
                        need++;
                        needBytes += o.getLong("size");
                    }
                }
                // A check returns here without touching disk or listeners; already is true only
                // when nothing is needed and the origin's version equals current.
                if (check) return new Report(true, version, cur != null, need == 0 && version.equals(cur), need, needBytes);
                String kind = cur != null ? "update" : "install";
                File tmp = new File(root, ".tmp");
                // Leftovers in .tmp from a failed update are removed first; mkdirs also creates
                // root on the first install.
                delete(tmp);
                tmp.mkdirs();
                int done = 0;
                long bytes = 0;
                for (Listener l : listeners) l.progress("download", 0, need, 0, needBytes, kind, reason);
                for (int i = 0; i < files.length(); i++) {
                    JSONObject o = files.getJSONObject(i);
                    String path = o.getString("path");
                    File to = inside(tmp, path);
                    // A manifest path that escapes the scratch folder aborts the whole update.
                    if (to == null) throw new IOException("bad path " + path);
                    File have = held.get(o.getString("hash"));
                    // A held copy is reused only if it still matches the new entry's size and
                    // hash; otherwise a download overwrites the same file. Reused files don't
                    // advance done, so done counts fetched files. It can exceed need when a held
                    // copy fails its check: after force, need is 0 and one broken file gives done
                    // 1.
                    if (have != null && have.isFile() && save(new FileInputStream(have), to, o)) continue;
                    // A mismatch throws before anything moves, so current, its folder and the
                    // page's version stay as they were.
                    if (!save(get(origin, path, false), to, o)) throw new IOException("size or hash mismatch for " + path);
                    done++;
                    bytes += o.getLong("size");
                    for (Listener l : listeners) l.progress("download", done, need, bytes, needBytes, kind, reason);
                }
                // All files are in: the new version becomes current. The page's version stays.
                File target = dir(version);
                // A folder of the same version, as after force, is deleted so the rename has
                // nothing in its way.
                delete(target);
                if (!tmp.renameTo(target)) throw new IOException("cannot move " + tmp + " to " + target);
                // The manifest is written after the move and current changes after that; commit
                // writes synchronously, so current is on disk before older versions are removed.
                write(files.toString(), manifestOf(version));
                prefs.edit().putString("current", version).commit();
                forced = false;
                // With no page launched, the new version counts as the page and cleanup keeps only
                // it.
                String page = pageId != null ? pageId : version;
                File[] all = root.listFiles();
                // Everything else under root is deleted: with the page on 2 and new version 3, it
                // keeps v2, v2.json, v3 and v3.json and drops v1.0.0 and v1.0.0.json.
                for (File f : all != null ? all : new File[0]) {
                    String n = f.getName();
                    if (!n.equals(target.getName()) && !n.equals(manifestOf(version).getName())
                        && !n.equals(dir(page).getName()) && !n.equals(manifestOf(page).getName())) delete(f);
                }
                // updated counts fetched files only and bytes their manifest sizes.
                Report r = new Report(false, version, true, false, done, bytes);
                Log.i(TAG, "update " + reason + ": " + r.json());
                for (Listener l : listeners) l.done(r.json());
                return r;
            } catch (JSONException e) {
                throw new IOException("bad manifest", e);
            }
        }
    }

    /** The body of origin + path; a 404 is Off where the store's own files are asked for. */
    private static InputStream get(String origin, String path, boolean store) throws IOException, Off {
        HttpURLConnection c = (HttpURLConnection) new URL(origin + path).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        // With caches off, each update sees the origin's latest version.json and manifest;
        // connecting may take up to 15 s and each read up to 30 s.
        c.setUseCaches(false);
        int code = c.getResponseCode();
        // Only the store's own files (store true) turn a 404 into Off; a missing game file is a
        // plain IOException.
        if (code == 404 && store) throw new Off(path);
        if (code != 200) throw new IOException("HTTP " + code + " for " + path);
        // The caller gets the open stream; read and save close it through copy.
        return c.getInputStream();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, null);
        // The whole body is held in memory and decoded as UTF-8.
        return out.toString("UTF-8");
    }

    private static void write(String text, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Copies in to the file and tells whether it matches the manifest entry's size and hash. */
    private static boolean save(InputStream in, File to, JSONObject entry) throws IOException, JSONException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // Creates the folders named in the manifest path, e.g. /town/a.js needs town inside the
        // scratch folder.
        to.getParentFile().mkdirs();
        long n;
        try (OutputStream out = new FileOutputStream(to)) {
            // The hash is computed while copying, so each file is read once.
            n = copy(in, out, md);
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, compared with the manifest hash ignoring case.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        // Both the byte count and the hash must match; the written file stays on disk either way,
        // and the caller decides what false means.
        return n == entry.getLong("size") && hex.toString().equalsIgnoreCase(entry.getString("hash"));
    }

    private static long copy(InputStream in, OutputStream out, MessageDigest md) throws IOException {
        long n = 0;
        byte[] buf = new byte[65536];
        // The input is closed here but the output is not; the digest, when given, sees exactly the
        // bytes written.
        try (InputStream i = in) {
            for (int r; (r = i.read(buf)) > 0; n += r) {
                out.write(buf, 0, r);
                if (md != null) md.update(buf, 0, r);
            }
        }
        return n;
    }

    private static void delete(File f) {
        // Deletes depth-first so each folder is empty when its turn comes; a plain file has no
        // listing, a missing path does nothing, and results are not checked.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }
}

/*
 * Exercises FileStore against the harness's local origin: a first install and page launch, updates
 * that fetch only changed files while the page keeps its version, a check that downloads nothing,
 * a missing manifest, rejected files, wipe, and a forced repair. Requests are counted through
 * origin.asked, and new versions come from origin.publish.
 */
package app.tormenia.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.tormenia.Harness;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class FileStoreTest extends Harness {
    @Test
    public void installsThenLaunchesAndServes() throws Exception {
        List<String> events = new ArrayList<>();
        // The stubs hold four files of 696 bytes in all, so events are one progress before
        // downloading, four after each file, then done at index 5.
        store.listeners.add(new FileStore.Listener() {
            @Override
            public void progress(String phase, int done, int total, long bytes, long totalBytes, String kind, String reason) {
                events.add(phase + " " + done + "/" + total + " " + bytes + "/" + totalBytes + " " + kind + " " + reason);
            }

            @Override
            public void done(JSONObject payload) {
                events.add(payload.optString("t") + " " + payload.optInt("updated"));
            }
        });
        FileStore.Report r = store.update("start", false);
        assertTrue(r.ready && !r.already);
        assertEquals(4, r.updated);
        assertEquals("download 0/4 0/696 install start", events.get(0));
        assertEquals("download 4/4 696/696 install start", events.get(4));
        assertEquals("done 4", events.get(5));
        // Launching "/" serves index.html and sets pageId to the stubs' version 1.0.0.
        assertEquals(new File(origin.dir, "index.html").length(), store.launch("/").length());
        assertEquals("1.0.0", store.pageId);
        // There is no town/square.html, so launch falls back to index.html.
        assertEquals("index.html", store.launch("/town/square").getName());
        assertEquals(text(new File(origin.dir, "game.js")), text(store.serve("/game.js")));
        assertNull(store.serve("/missing.js"));
        // A path that climbs out of the version folder gives null.
        assertNull(store.serve("/../shared_prefs/llfiles.xml"));
        assertEquals(4, store.status().getInt("files"));
    }

    @Test
    public void updateFetchesOnlyChangedFilesWhileThePageKeepsItsVersion() throws Exception {
        store.update("start", false);
        store.launch("/");
        // Version 2 changes only game.js, so the update asks for the two store files and game.js
        // alone.
        origin.publish("2", "game.js", "// two");
        origin.asked.clear();
        FileStore.Report r = store.update("periodic", false);
        assertEquals(1, r.updated);
        assertEquals(List.of("/version.json", "/sw-manifest.json", "/game.js"), origin.asked);
        assertEquals("2", store.status().getString("version"));
        // The page stays on 1.0.0 until the next launch.
        assertFalse(text(store.serve("/game.js")).equals("// two"));
        store.launch("/");
        assertEquals("// two", text(store.serve("/game.js")));
        origin.publish("3", "style.css", "/* three */");
        // With the page now on 2, installing 3 drops v1.0.0 and keeps v2, so game.js still reads
        // "// two".
        store.update("periodic", false);
        assertFalse(new File(app.getFilesDir(), "store/v1.0.0").exists());
        assertEquals("// two", text(store.serve("/game.js")));
    }

    @Test
    public void checkTellsWhatAnUpdateWouldBringAndDownloadsNothing() throws Exception {
        store.update("start", false);
        origin.publish("2", "game.js", "// two");
        origin.asked.clear();
        // A check asks only for version.json and the manifest and leaves current at 1.0.0.
        JSONObject j = store.update("check", true).json();
        assertEquals("check", j.getString("t"));
        assertEquals("2", j.getString("version"));
        assertEquals(1, j.getInt("updated"));
        assertFalse(j.getBoolean("already"));
        assertEquals(List.of("/version.json", "/sw-manifest.json"), origin.asked);
        assertEquals("1.0.0", store.status().getString("version"));
    }

    @Test
    public void offWhenTheOriginHasNoStoreFiles() {
        // version.json is still there, so the update fails only at the manifest's 404.
        new File(origin.dir, "sw-manifest.json").delete();
        assertThrows(FileStore.Off.class, () -> store.update("start", false));
    }

    @Test
    public void aBadFileLeavesTheCurrentVersion() throws Exception {
        store.update("start", false);
        origin.publish("2", "game.js", "// two");
        // The tampered file no longer matches its hash; the second failure comes from a body cut
        // short.
        Files.write(new File(origin.dir, "game.js").toPath(), "// tampered".getBytes());
        assertThrows(IOException.class, () -> store.update("periodic", false));
        origin.publish("2", "game.js", "// two");
        origin.drop.add("/game.js");
        assertThrows(IOException.class, () -> store.update("periodic", false));
        assertEquals("1.0.0", store.status().getString("version"));
        assertFalse(text(store.serve("/game.js")).contains("two"));
    }

    @Test
    public void wipeForgetsEverything() throws Exception {
        store.update("start", false);
        store.launch("/");
        // After wipe the store is not ready, and launch and serve give null.
        store.wipe("repair");
        assertFalse(store.status().getBoolean("ready"));
        assertNull(store.launch("/"));
        assertNull(store.serve("/game.js"));
    }

    @Test
    public void forceChecksEveryFileOfTheSameVersion() throws Exception {
        store.update("start", false);
        File js = store.serve("/game.js");
        // Corrupts the installed game.js; the same-version update reports already without looking
        // at any file.
        Files.write(js.toPath(), "broken".getBytes());
        assertTrue(store.update("periodic", false).already);
        store.force();
        // After force every held file is checked again: the broken one is fetched, giving updated
        // 1, and the rest are reused.
        FileStore.Report r = store.update("repair", false);
        assertFalse(r.already);
        assertEquals(1, r.updated);
        assertEquals(text(new File(origin.dir, "game.js")), text(store.serve("/game.js")));
    }
}

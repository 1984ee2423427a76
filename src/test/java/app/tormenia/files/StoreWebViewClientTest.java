/*
 * Tests how the store's WebView client answers requests for the app's origin. Pages, script and
 * image files are served from the store with their MIME type, encoding and headers. sw.js gets an
 * empty 404, and other paths, methods, ranges, schemes and hosts return null so the bridge handles
 * them. Requests are built by hand with get, and the shadow DocumentStartWebView decides whether
 * install sees the document-start script feature. The last test covers the service worker client,
 * which hands sw.js and _capacitor_file_ URLs to the local server.
 */
package app.tormenia.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import app.tormenia.Harness;
import app.tormenia.MainActivity;

import com.getcapacitor.Bridge;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class StoreWebViewClientTest extends Harness {
    /** A device's WebView, which can inject scripts at document start, once the bridge is up. */
    @Implements(WebViewFeature.class)
    public static class DocumentStartWebView {
        /**
         * Off by default, so the feature is reported only while a test switches this on around
         * install.
         */
        static boolean on;

        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Under Robolectric this replaces WebViewFeature.isFeatureSupported and reports
            // support for DOCUMENT_START_SCRIPT alone.
            return on && feature.equals(WebViewFeature.DOCUMENT_START_SCRIPT);
        }
    }

    /**
     * The request never reports a redirect or a gesture, so only URL, main-frame flag, method and
     * headers vary between cases.
     */
    private static WebResourceRequest get(String url, boolean mainFrame, String method, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static WebResourceRequest get(String url, boolean mainFrame) {
        return get(url, mainFrame, "GET", Map.of());
    }

    private static String body(WebResourceResponse r) throws Exception {
        // Reads the whole response stream and decodes it as UTF-8 so it can be compared with the
        // file text.
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    @Test
    @Config(instrumentedPackages = "androidx.webkit", shadows = DocumentStartWebView.class)
    public void pagesComeFromTheStore() throws Exception {
        store.update("start", false);
        Bridge b = start().getBridge();
        // Support is reported only during install, so the client installed here takes the
        // document-start path while later feature checks see none.
        DocumentStartWebView.on = true;
        StoreWebViewClient.install(b, store);
        DocumentStartWebView.on = false;
        String index = text(new File(origin.dir, "index.html"));
        // The bare origin and a deep path both map to index.html served as text/html.
        for (String url : new String[] {"https://app-origin.example", "https://app-origin.example/town/square"}) {
            WebResourceResponse r = b.getWebViewClient().shouldInterceptRequest(b.getWebView(), get(url, true));
            assertEquals("text/html", r.getMimeType());
            assertEquals(index, body(r));
        }
        // Serving the page records the store's version, "1.0.0", as pageId.
        assertEquals("1.0.0", store.pageId);
    }

    @Test
    public void withoutDocumentStartScriptTheBridgeAnswersPages() throws Exception {
        store.update("start", false);
        StoreWebViewClient c = (StoreWebViewClient) start().getBridge().getWebViewClient();
        // Without document-start support fromStore returns null for the main-frame page, leaving
        // it to the bridge, and clears the pageId set beforehand.
        store.pageId = "1.0.0";
        assertNull(c.fromStore(get("https://app-origin.example/", true)));
        assertNull(store.pageId);
    }

    @Test
    public void filesComeFromTheStoreWithTheirTypes() throws Exception {
        store.update("start", false);
        Bridge b = start().getBridge();
        WebView w = b.getWebView();
        WebResourceResponse js = b.getWebViewClient().shouldInterceptRequest(w, get("https://app-origin.example/game.js", false));
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("utf-8", js.getEncoding());
        assertEquals("no-cache", js.getResponseHeaders().get("Cache-Control"));
        // 163 is the byte length of game.js in the test origin, the same count the service worker
        // test reads back.
        assertEquals("163", js.getResponseHeaders().get("Content-Length"));
        WebResourceResponse png = b.getWebViewClient().shouldInterceptRequest(w, get("https://app-origin.example/logo.png", false));
        assertEquals("image/png", png.getMimeType());
        // A binary file gets no encoding, while text/javascript is sent as utf-8.
        assertNull(png.getEncoding());
        WebResourceResponse sw = b.getWebViewClient().shouldInterceptRequest(w, get("https://app-origin.example/sw.js", false));
        // sw.js is answered here with an empty 404 rather than passed to the bridge.
        assertEquals(404, sw.getStatusCode());
        assertEquals("", body(sw));
    }

    @Test
    public void theRestFallsThroughToTheBridge() throws Exception {
        store.update("start", false);
        StoreWebViewClient c = (StoreWebViewClient) start().getBridge().getWebViewClient();
        // Version manifests, the download, api and cdn-cgi prefixes, and a file the store lacks
        // all fall through.
        for (String path : new String[] {"/version.json", "/sw-manifest.json", "/download/x", "/api/x", "/cdn-cgi/x", "/missing.js"}) {
            assertNull(path, c.fromStore(get("https://app-origin.example" + path, false)));
        }
        // A stored file still falls through for a range request, a POST, plain http or another
        // host.
        assertNull(c.fromStore(get("https://app-origin.example/logo.png", false, "GET", Map.of("range", "bytes=0-9"))));
        assertNull(c.fromStore(get("https://app-origin.example/game.js", false, "POST", Map.of())));
        assertNull(c.fromStore(get("http://app-origin.example/game.js", false)));
        assertNull(c.fromStore(get("https://other.example/game.js", false)));
    }

    @Test
    public void serviceWorkerFetchesGoToTheLocalServer() throws Exception {
        store.update("start", false);
        start();
        // The service worker client captured during start answers sw.js with the same 404.
        assertEquals(404, ShadowServiceWorkerController.client.shouldInterceptRequest(get("https://app-origin.example/sw.js", false)).getStatusCode());
        // The _capacitor_file_ URL carries the absolute path store.serve gives for /game.js, and
        // the local server returns its 163 bytes with status 200.
        String file = "https://app-origin.example/_capacitor_file_" + store.serve("/game.js").getAbsolutePath();
        WebResourceResponse r = ShadowServiceWorkerController.client.shouldInterceptRequest(get(file, false));
        assertEquals(200, r.getStatusCode());
        assertEquals(163, r.getData().readAllBytes().length);
    }
}

package app.tormenia.files;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

// Serves the SPA to the WebView from the store. Anything the store doesn't
// answer falls through to Capacitor's BridgeWebViewClient.
//
// Not served from the store: sw.js and the bookkeeping paths
// (sw-manifest.json, version.json, download/, api/, cdn-cgi/), and any
// request carrying a Range header.
public class StoreWebViewClient extends BridgeWebViewClient {
    private final FileStore store;
    // Whether DOCUMENT_START_SCRIPT is supported; main-frame pages are only
    // served from the store when it is. Probed once.
    private final boolean pages = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);

    public StoreWebViewClient(Bridge bridge, FileStore store) {
        super(bridge);
        this.store = store;
    }

    public static void install(final Bridge b, final FileStore store) {
        // This replaces the bridge's own client. The service-worker client set below is
        // process-wide, not tied to this WebView.
        b.setWebViewClient(new StoreWebViewClient(b, store));
        // Service worker fetches go through the worker client, not the webview's:
        // sw.js gets a 404, everything else goes to the local server.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                Uri u = request.getUrl();
                // Only sw.js on the app host is refused. Every other worker fetch, including the
                // other pass() paths, goes to the local server.
                if ("app-origin.example".equalsIgnoreCase(u.getHost()) && "/sw.js".equals(u.getPath())) {
                    return notFound();
                }
                return b.getLocalServer().shouldInterceptRequest(request);
            }
        });
    }

    // Store first; on no answer or any error, the bridge's own handling.
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            // Any failure, such as an unreadable file, falls back to the bridge instead of
            // breaking the load.
            WebResourceResponse r = fromStore(request);
            if (r != null) return r;
        } catch (Exception ignored) {}
        return super.shouldInterceptRequest(view, request);
    }

    WebResourceResponse fromStore(WebResourceRequest request) throws Exception {
        Uri u = request.getUrl();
        // Only GET over https to the app host is eligible. POSTs, plain http and other hosts go to
        // the bridge.
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
        if (!"https".equals(u.getScheme())) return null;
        if (!"app-origin.example".equalsIgnoreCase(u.getHost())) return null;
        // An empty path becomes "/" so the root gets a launch page.
        String path = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
        if (pass(path)) {
            // sw.js is answered with a 404 instead of reaching the network.
            if (path.equals("/sw.js")) return notFound();
            return null;
        }
        // Header names are matched case-insensitively. Ranged requests are left to the bridge
        // because respond() only ever sends a full 200.
        for (String h : request.getRequestHeaders().keySet()) {
            if (h.equalsIgnoreCase("Range")) return null; // media pass-through
        }
        File f;
        if (request.isForMainFrame()) {
            if (!pages) {
                store.pageId = null;
                return null;
            }
            f = store.launch(path);
            // The launch result must be an existing regular file. It is always served as
            // text/html, whatever its extension.
            if (f == null || !f.isFile()) return null;
            return respond(f, "text/html");
        }
        f = store.serve(path);
        if (f == null) return null;
        return respond(f, mimeOf(path));
    }

    // Paths the store never answers for.
    static boolean pass(String u) {
        return u.equals("/sw.js") || u.equals("/sw-manifest.json")
            || u.equals("/version.json") || u.startsWith("/download/")
            || u.startsWith("/api/") || u.startsWith("/cdn-cgi/");
    }

    // An empty 404 with no headers.
    static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
            new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    static WebResourceResponse respond(File f, String mime) throws Exception {
        Map<String, String> headers = new HashMap<>();
        // no-cache makes the WebView revalidate on each load rather than reuse a stale cached
        // copy.
        headers.put("Cache-Control", "no-cache");
        headers.put("Content-Length", String.valueOf(f.length()));
        // A charset is set only for text-like types. For example, "image/svg+xml" and
        // "application/json" get utf-8, while "image/png" gets none.
        boolean text = mime.startsWith("text/") || mime.contains("javascript")
            || mime.contains("json") || mime.contains("svg");
        return new WebResourceResponse(mime, text ? "utf-8" : null, 200, "OK", headers, new FileInputStream(f));
    }

    static String mimeOf(String path) {
        // The extension is whatever follows the last dot in the whole path, lowercased. "/Img.PNG"
        // gives png, and "/app/" (no dot) gives "" and so text/html. "/v1.2/page" gives "2/page",
        // which matches no case here.
        String p = path.toLowerCase();
        int dot = p.lastIndexOf('.');
        String e = dot < 0 ? "" : p.substring(dot + 1);
        switch (e) {
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "html": case "": return "text/html";
            case "json": return "application/json";
            case "wasm": return "application/wasm";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "woff2": return "font/woff2";
            case "woff": return "font/woff";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "ogg": case "oga": case "opus": return "audio/ogg";
            case "wav": return "audio/wav";
            case "glb": return "model/gltf-binary";
            case "gltf": return "model/gltf+json";
            case "txt": return "text/plain";
        }
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
        return m != null ? m : "application/octet-stream";
    }
}

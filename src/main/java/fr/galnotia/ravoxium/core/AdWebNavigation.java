/*
 * Decides how links clicked in ad pages are handled and carries that out. decide maps a URI scheme
 * plus the gesture flag to a Decision. Client applies that Decision inside
 * shouldOverrideUrlLoading: it lets the WebView load, hands the URI to openExternal, or cancels
 * and may run the blocked-main-frame callback. openExternal builds an Android intent per scheme
 * and sends every start through a shared, synchronized 700 ms dedupe kept in static state, so one
 * click reported twice opens one activity. Chrome catches new-window requests in a throwaway popup
 * WebView, sends its first main-frame http(s) navigation out the same way, then destroys it.
 */
package fr.galnotia.ravoxium.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fr.galnotia.ravoxium.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Give external ads a real link destination without exposing the app
 * WebView to arbitrary URI schemes.
 *
 * The ad page can still decide where the user lands (store page,
 * website, phone dialer...), but every non-web scheme is either
 * blocked or routed through Android intents.
 */
public final class AdWebNavigation {

    private static final String TAG = "Ravoxium";
    /**
     * Window during which a repeat of the same key is suppressed by dedupe.
     */
    private static final long DEDUPE_MS = 700L;

    /**
     * Shared by all callers and guarded by dedupe's class lock. Only the most recent key is kept,
     * so alternating between two URLs (A, B, A) never suppresses either.
     */
    private static String lastOpenedUrl;
    private static long lastOpenedAt;

    private AdWebNavigation() {}

    /**
     * Outcome of decide; LOAD_IN_WEBVIEW is the only value for which Client lets the WebView
     * proceed with the load.
     */
    public enum Decision {
        LOAD_IN_WEBVIEW,
        OPEN_EXTERNAL,
        BLOCK_SILENT,
        BLOCK_WITH_MESSAGE
    }

    /** Pure URI policy. */
    public static Decision decide(String scheme, boolean isMainFrame, boolean hasGesture) {
        // The scheme is lower-cased with Locale.ROOT, so "HTTP" and "Http" hit the same case. A
        // null or empty scheme is blocked without a message.
        if (scheme == null || scheme.isEmpty()) {
            return Decision.BLOCK_SILENT;
        }
        // Script and local-content schemes are blocked whatever the gesture. App-handoff schemes
        // leave only with a gesture. Web links stay in the WebView unless the user tapped, in
        // which case they go external. Any other scheme, such as "market", gets
        // BLOCK_WITH_MESSAGE.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "javascript":
            case "file":
            case "data":
            case "blob":
            case "about":
            case "content":
                return Decision.BLOCK_SILENT;
            case "mailto":
            case "tel":
            case "sms":
            case "smsto":
            case "intent":
                return hasGesture ? Decision.OPEN_EXTERNAL : Decision.BLOCK_SILENT;
            case "http":
            case "https":
                return hasGesture
                        ? Decision.OPEN_EXTERNAL
                        : Decision.LOAD_IN_WEBVIEW;
            default:
                return Decision.BLOCK_WITH_MESSAGE;
        }
    }

    public static Decision decide(Uri uri, boolean isMainFrame, boolean hasGesture) {
        // Null-safe entry used by Client; a null Uri is blocked silently, like a missing scheme.
        if (uri == null) return Decision.BLOCK_SILENT;
        return decide(uri.getScheme(), isMainFrame, hasGesture);
    }

    /**
     * Returns true when key equals the previous key and fewer than DEDUPE_MS have passed;
     * otherwise it records key and the current time and returns false. Example: A at t=0 gives
     * false; A at t=400 gives true and leaves the timestamp unchanged; A at t=800 gives false,
     * since 800-0 >= 700.
     */
    private static synchronized boolean dedupe(String key) {
        long now = System.currentTimeMillis();
        if (key.equals(lastOpenedUrl) && now - lastOpenedAt < DEDUPE_MS) {
            return true;
        }
        lastOpenedUrl = key;
        lastOpenedAt = now;
        return false;
    }

    /** Open an ad destination outside the WebView. Always consumes the WebView event. */
    public static boolean openExternal(Context context, Uri uri) {
        // Returns true on every path, including null input, so callers can always treat the
        // navigation as handled. The application context is used for starting activities and
        // toasts, which is why tryStart adds FLAG_ACTIVITY_NEW_TASK.
        if (context == null || uri == null) return true;
        Context app = context.getApplicationContext();
        String scheme = uri.getScheme() == null
                ? "" : uri.getScheme().toLowerCase(Locale.ROOT);

        try {
            // Each supported scheme gets its matching action: web links VIEW, mail and SMS SENDTO,
            // phone numbers DIAL (which opens the dialer rather than placing a call). intent: URIs
            // are parsed separately. Any exception from building or starting is logged and
            // reported as no handler.
            switch (scheme) {
                case "http":
                case "https":
                    return openIntent(app,
                            new Intent(Intent.ACTION_VIEW, uri),
                            R.string.ad_link_no_browser);
                case "mailto":
                    return openIntent(app,
                            new Intent(Intent.ACTION_SENDTO, uri),
                            R.string.ad_link_no_handler);
                case "tel":
                    return openIntent(app,
                            new Intent(Intent.ACTION_DIAL, uri),
                            R.string.ad_link_no_handler);
                case "sms":
                case "smsto":
                    return openIntent(app,
                            new Intent(Intent.ACTION_SENDTO, uri),
                            R.string.ad_link_no_handler);
                case "intent":
                    return openIntentUri(app, uri);
                default:
                    toast(app, R.string.ad_link_unsupported);
                    return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "AdWebNavigation: failed to open " + scheme + " link", t);
            toast(app, R.string.ad_link_no_handler);
            return true;
        }
    }

    /**
     * Parse and start an Android intent: URI; if nothing handles it, fall
     * back to its browser_fallback_url when that is an http(s) link.
     */
    private static boolean openIntentUri(Context app, Uri uri) {
        // The dedupe key here is the raw intent: URI text, so a repeated tap within 700 ms does
        // nothing. A browser fallback is deduped separately inside openIntent under its own URL.
        if (dedupe(uri.toString())) return true;

        final Intent intent;
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException t) {
            Log.w(TAG, "AdWebNavigation: unparseable intent: link", t);
            toast(app, R.string.ad_link_unsupported);
            return true;
        }

        // Intents naming a specific component are refused, so the ad page cannot choose the exact
        // activity; only implicit intents resolved by the system are started.
        if (intent.getComponent() != null) {
            Log.w(TAG, "AdWebNavigation: intent: with explicit component refused");
            toast(app, R.string.ad_link_unsupported);
            return true;
        }
        // A selector could carry an explicit component of its own.
        intent.setSelector(null);
        // As a browser does: only activities that accept links from the web, and no URI grants.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

        // On success the event is consumed; on failure the browser_fallback_url extra is
        // considered next.
        if (tryStart(app, intent)) return true;

        // The fallback is used only when it differs from the original link, has an http or https
        // scheme and has a host. An https fallback with a host opens through openIntent; a non-web
        // or host-less fallback falls through to the no-handler toast.
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null && !fallback.isEmpty()
                && !fallback.equals(uri.toString())) {
            Uri fallbackUri = Uri.parse(fallback);
            String fallbackScheme = fallbackUri.getScheme() == null
                    ? "" : fallbackUri.getScheme().toLowerCase(Locale.ROOT);
            if ("http".equals(fallbackScheme) || "https".equals(fallbackScheme)) {
                String host = fallbackUri.getHost();
                if (host != null) {
                    return openIntent(app,
                            new Intent(Intent.ACTION_VIEW, fallbackUri),
                            R.string.ad_link_no_browser);
                }
            }
        }

        toast(app, R.string.ad_link_no_handler);
        return true;
    }

    /** Start an ACTION_VIEW / ACTION_DIAL / SMS intent after global dedupe. */
    private static boolean openIntent(Context app, Intent intent, int noHandlerRes) {
        // The dedupe key is the intent's data URI, or its toString() when it has no data. The
        // no-handler toast is shown only when the start fails, never when the click was deduped.
        String key = (intent.getDataString() != null) ? intent.getDataString() : intent.toString();
        if (dedupe(key)) return true;
        if (tryStart(app, intent)) return true;
        toast(app, noHandlerRes);
        return true;
    }

    /**
     * Returns false instead of throwing when no activity matches or the start is refused, so
     * callers can choose a fallback or a toast. FLAG_ACTIVITY_NEW_TASK is needed because the
     * context passed here is the application context, not an Activity.
     */
    private static boolean tryStart(Context app, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException t) {
            Log.w(TAG, "AdWebNavigation: no handler for external intent", t);
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "AdWebNavigation: failed to start external intent", t);
            return false;
        }
    }

    /**
     * Toast failures are swallowed, so a message that cannot be shown never turns a handled
     * navigation into a crash.
     */
    private static void toast(Context app, int resId) {
        try {
            Toast.makeText(app, resId, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /**
     * WebView navigation policy for ad pages. HTTP(S) navigations without
     * a user gesture stay in the WebView; with a gesture they open
     * externally.
     */
    public static class Client extends WebViewClient {
        private final Context appCtx;
        /**
         * Optional callback, run only when a main-frame navigation is blocked, so the host can
         * react when the whole ad page would have been replaced.
         */
        private final Runnable onBlockedMainFrame;

        public Client(Context ctx, Runnable onBlockedMainFrame) {
            this.appCtx = ctx.getApplicationContext();
            this.onBlockedMainFrame = onBlockedMainFrame;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            // The request supplies both the frame and the gesture flag. An http link tapped by the
            // user opens externally, while a scripted redirect loads in place.
            Uri uri = request.getUrl();
            Decision decision = decide(uri,
                    request.isForMainFrame(), request.hasGesture());
            return apply(view, uri, request.isForMainFrame(), decision);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Because a gesture is assumed, http(s) URLs here always go to openExternal, and tel:
            // or intent: links are not blocked for lacking a gesture.
            Uri uri = url == null ? null : Uri.parse(url);
            // The deprecated callback has no gesture metadata. Treat it
            // as a main-frame navigation with a gesture.
            Decision decision = decide(uri, true, true);
            return apply(view, uri, true, decision);
        }

        private boolean apply(WebView view,
                              Uri uri,
                              boolean isMainFrame,
                              Decision decision) {
            // Returning false lets the WebView load the URL; every other branch returns true to
            // cancel it. Blocked branches log only the scheme, not the full URL.
            switch (decision) {
                case LOAD_IN_WEBVIEW:
                    return false;
                case OPEN_EXTERNAL:
                    // openExternal always reports the event as handled, so its result is ignored
                    // and true is returned directly.
                    openExternal(appCtx, uri);
                    return true;
                case BLOCK_WITH_MESSAGE:
                    Log.w(TAG, "AdWebNavigation: unsupported ad scheme blocked: "
                            + (uri == null ? "null" : uri.getScheme()));
                    if (isMainFrame && onBlockedMainFrame != null) {
                        onBlockedMainFrame.run();
                    }
                    toast(appCtx, R.string.ad_link_unsupported);
                    return true;
                case BLOCK_SILENT:
                default:
                    Log.w(TAG, "AdWebNavigation: dangerous ad scheme blocked: "
                            + (uri == null ? "null" : uri.getScheme()));
                    if (isMainFrame && onBlockedMainFrame != null) {
                        onBlockedMainFrame.run();
                    }
                    return true;
            }
        }
    }

    /**
     * Route `target="_blank"` / `window.open()` destinations to the
     * external browser through a short-lived hidden popup WebView.
     */
    public static class Chrome extends WebChromeClient {
        private final Context appCtx;
        private final Runnable onBlockedMainFrame;
        /**
         * Popup WebViews created by onCreateWindow and not yet destroyed. The list is guarded by
         * synchronizing on itself, so destroyPopups can drain it while individual removals happen.
         */
        private final List<WebView> popups = new ArrayList<>();

        public Chrome(Context ctx, Runnable onBlockedMainFrame) {
            this.appCtx = ctx.getApplicationContext();
            this.onBlockedMainFrame = onBlockedMainFrame;
        }

        @Override
        public boolean onCreateWindow(WebView view,
                                      boolean isDialog,
                                      boolean isUserGesture,
                                      Message resultMsg) {
            try {
                // The popup receives the new window's navigations. JavaScript stays on so scripted
                // redirects in the opened page can run, while file, content and geolocation access
                // are switched off.
                final WebView popup = new WebView(appCtx);
                popup.getSettings().setJavaScriptEnabled(true);
                popup.getSettings().setAllowFileAccess(false);
                popup.getSettings().setAllowContentAccess(false);
                popup.getSettings().setAllowFileAccessFromFileURLs(false);
                popup.getSettings().setAllowUniversalAccessFromFileURLs(false);
                popup.getSettings().setGeolocationEnabled(false);

                // The popup's client extends Client, so subframe or non-web requests still go
                // through decide. A main-frame http(s) request is sent out with openExternal
                // whatever the gesture, and the popup is scheduled for destruction.
                popup.setWebViewClient(new Client(appCtx, onBlockedMainFrame) {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            WebResourceRequest request) {
                        Uri uri = request.getUrl();
                        String scheme = uri.getScheme() == null
                                ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                        if (request.isForMainFrame()
                                && ("http".equals(scheme) || "https".equals(scheme))) {
                            openExternal(appCtx, uri);
                            schedulePopupDestroy(popup);
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Forwards to Client's handler, which treats the URL as a main-frame
                        // navigation with a gesture.
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Destroy the popup shortly after its page has loaded.
                        schedulePopupDestroy(popup);
                    }
                });

                synchronized (popups) { popups.add(popup); }
                // Handing the popup back through WebViewTransport and sending resultMsg makes the
                // new window load into it. The 10 s delayed destroy removes popups that never
                // navigate or finish.
                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popup);
                resultMsg.sendToTarget();
                popup.postDelayed(() -> destroyPopup(popup), 10_000L);
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "AdWebNavigation: popup window creation failed", t);
                // Returning false tells the WebView that no window was created.
                return false;
            }
        }

        @Override
        public void onCloseWindow(WebView window) {
            destroyPopup(window);
        }

        /**
         * Waits 500 ms before destroying, and destroys at once if posting fails. A popup can get
         * several destroys (page finished, redirect, 10 s timer); removing a popup already gone
         * from the list is a no-op.
         */
        private void schedulePopupDestroy(WebView popup) {
            try {
                popup.postDelayed(() -> destroyPopup(popup), 500L);
            } catch (Throwable t) {
                destroyPopup(popup);
            }
        }

        private void destroyPopup(WebView popup) {
            if (popup == null) return;
            // The popup is removed from the list first, then stopped and destroyed. Each step is
            // isolated, so one failure does not skip the next.
            synchronized (popups) { popups.remove(popup); }
            try { popup.stopLoading(); } catch (Throwable ignored) {}
            try { popup.destroy(); } catch (Throwable ignored) {}
        }

        /** Stops and destroys every popup still alive. */
        public void destroyPopups() {
            List<WebView> snapshot;
            // The list is copied and cleared under the lock, and the WebViews are torn down
            // outside it, so teardown calls do not run while the lock is held.
            synchronized (popups) {
                snapshot = new ArrayList<>(popups);
                popups.clear();
            }
            for (WebView popup : snapshot) {
                try { popup.stopLoading(); } catch (Throwable ignored) {}
                try { popup.destroy(); } catch (Throwable ignored) {}
            }
        }
    }
}

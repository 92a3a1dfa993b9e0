package browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.security.videovault.R;
import com.security.videovault.activity.network.BrowserActivity;
import com.security.videovault.application.VideoVaultApplication;

import app.callback.ConfirmCallback;
import app.callback.WebViewCallback;
import app.dialog.ConfirmDialog;
import app.media2.AppUtils;
import app.media2.NetworkHelper;
import app.media2.PrefsHelper;
import compat.ColorCompat;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

/**
 * Holds one tab's WebView together with its handlers, ad filter, JavaScript bridge and per-page
 * state (lastUrl, currentTitle, reloadCount).
 */
public class BrowserTab {

    /**
     * Colour matrix that maps each RGB channel c to 255 - c and keeps alpha, so red 200 becomes
     * 55; it is used alone for render mode 1 and combined with desaturation for mode 3.
     */
    private static final float[] invertMatrix = {
            -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
            0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
            0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };
    private final Activity activity;
    private final BrowserActivity browserActivity;
    /**
     * Carries the colour filter for the current render mode; it only affects drawing while it is
     * passed with a hardware layer type.
     */
    private final Paint paint = new Paint();
    private final int index;
    private final Handler handler;
    private final AdBlocker adBlocker;
    /**
     * Bound to detectMedia; every delayed media check removes the pending copy of this runnable
     * before posting a new one, so only the latest request runs.
     */
    private final Runnable mediaCheckTask;
    /**
     * Runs the delayed scripts from scheduleScript; separate from handler, so removing
     * mediaCheckTask never cancels them.
     */
    private final Handler scriptHandler;
    /**
     * Only used to debounce urlCheckTask from onLoadResource.
     */
    private final Handler retryHandler;
    private final WebVideoBridge jsBridge;
    private WebView webView;
    private WebSettings webSettings;
    private final GestureDetector gestureDetector;
    private final WebViewCallback controller;
    /**
     * Read from preferences in applyPreferences; the constructor only consults it when no URL was
     * passed, so it must be set before that branch.
     */
    private String homeUrl;
    private String currentTitle;
    /**
     * URL last passed to onUrlChanged; starting as an empty string means the first non-null page
     * URL always counts as a change.
     */
    private String lastUrl = "";

    /**
     * Reports the page URL to the controller if it still differs from lastUrl when the 200 ms
     * debounce from onLoadResource expires.
     */
    private final Runnable urlCheckTask = new Runnable() {
        @Override
        public void run() {
            String currentUrl = webView.getUrl();
            if (currentUrl != null && !currentUrl.equals(lastUrl)) {
                controller.onTitleChanged(currentUrl);
            }
        }
    };

    /**
     * Counts delayed media checks and scripts since the last URL change; scheduleMediaCheck and
     * scheduleScript stop at 5, and onUrlChanged resets it to 0.
     */
    private int reloadCount = 0;

    @SuppressLint("NewApi")
    BrowserTab(Activity activity,
               BrowserActivity browserActivity,
               WebViewCallback controller,
               String url,
               WebView view0,
               int index) {
        this.activity = activity;
        this.browserActivity = browserActivity;
        this.handler = new Handler();
        this.scriptHandler = new Handler();
        this.retryHandler = new Handler();
        // A method reference is used so the same Runnable instance can later be removed from
        // handler.
        this.mediaCheckTask = this::detectMedia;
        try {
            this.controller = controller;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException(activity + " must implement BrowserView Controller");
        }

        this.index = index;

        // The WebView is supplied by the caller; the tab only configures it and never creates one.
        webView = view0;
        adBlocker = new AdBlocker(activity);
        webView.setDrawingCacheBackgroundColor(0x0);
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webView.setAnimationCacheEnabled(false);
        webView.setDrawingCacheEnabled(true);
        webView.setBackgroundColor(ColorCompat.getColor(activity.getResources(), android.R.color.white, activity.getTheme()));
        webView.setBackground(null);
        webView.getRootView().setBackground(null);
        webView.setWillNotCacheDrawing(false);
        webView.setAlwaysDrawnWithCacheEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setSaveEnabled(true);
        // The chrome, page and download clients are all given the parent activity as their
        // context, not activity itself.
        webView.setWebChromeClient(new BrowserTab.BrowserChromeClient(activity.getParent()));
        webView.setWebViewClient(new BrowserTab.BrowserWebClient(activity.getParent()));
        webView.setDownloadListener(new BrowserTab.DownloadClient(activity.getParent()));
        gestureDetector = new GestureDetector(activity.getParent(), new BrowserTab.GestureHandler());
        // Tracks the vertical drag between finger down and up, maps it to a controller call, then
        // schedules a media check; it returns false so the WebView still handles scrolling and
        // clicks.
        webView.setOnTouchListener(new View.OnTouchListener() {

            float downY;
            float currentY;
            int action;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Requesting focus on every touch lets the page receive keyboard input without an
                // extra tap.
                if (v != null) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }

                action = event.getAction();

                currentY = event.getY();

                if (action == MotionEvent.ACTION_DOWN) {
                    downY = currentY;
                } else if (action == MotionEvent.ACTION_UP) {
                    // A drag of more than 10 pixels either way counts as a swipe: down at y=100
                    // and up at y=130 gives 30, which calls onClose, and up at y=80 gives -20,
                    // which calls onStop; anything within ±10 calls onHideCustomView.
                    if (currentY - downY > 10) {
                        controller.onClose();
                    } else if (currentY - downY < -10) {
                        controller.onStop();
                    } else {
                        controller.onHideCustomView();
                    }
                    downY = 0f;

                    // For URLs with a media entry, a check is only delayed when the application's
                    // stored title is empty or differs from this URL; otherwise the URL is treated
                    // as changed at once, which can start an extraction broadcast.
                    if (BrowserUtils.hasMediaEntry(webView.getUrl())) {
                        if (TextUtils.isEmpty(VideoVaultApplication.getInstance().getCurrentTitle()) || (!webView.getUrl().equals(VideoVaultApplication.getInstance().getCurrentTitle()))) {
                            handler.removeCallbacks(mediaCheckTask);
                            handler.postDelayed(mediaCheckTask, 2000);
                        } else {
                            onUrlChanged(webView.getUrl());
                        }
                    } else {
                        handler.removeCallbacks(mediaCheckTask);
                        handler.postDelayed(mediaCheckTask, 2000);
                    }
                }
                // The gesture detector also sees every event, so taps and long presses are handled
                // on top of the swipe logic above.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // configureSettings sets fixed options, and applyPreferences then layers the stored
        // choices over them.
        webSettings = webView.getSettings();
        configureSettings(webView.getSettings(), activity);

        // Must run before the URL branch below, because it is what sets homeUrl.
        applyPreferences(activity);
        jsBridge = new WebVideoBridge(activity, index);
        // Pages loaded in this WebView can call the bridge's exposed methods through the global
        // object MB_App.
        webView.addJavascriptInterface(jsBridge, "MB_App");

        // An explicit URL wins unless it is only whitespace, in which case nothing loads; without
        // a URL, homeUrl decides between the default URL preference, handing the view to the
        // controller, or loading homeUrl itself.
        if (!TextUtils.isEmpty(url)) {
            if (!url.trim().isEmpty()) {
                webView.loadUrl(url);
            }
        } else if (homeUrl.startsWith("about:home")) {
            webView.loadUrl(PrefsHelper.getString2(activity, "MagicalGate", "DefaultUrl", activity.getString(R.string.label_default_url)));
        } else if (homeUrl.startsWith("about:bookmarks")) {
            controller.onWebViewReady(webView);
        } else if (!TextUtils.isEmpty(homeUrl)) {
            webView.loadUrl(homeUrl);
        }
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private synchronized void applyPreferences(Context c) {
        homeUrl = PrefsHelper.getString2(c, "MagicalGate", "home", "");
        adBlocker.reload();
        // Falls back to the WebView's settings if none were cached, and gives up only when neither
        // exists.
        if ((webSettings == null) && (webView != null)) {
            webSettings = webView.getSettings();
        } else if (webSettings == null) {
            return;
        }
        try {
            applyRenderMode(PrefsHelper.getInt2(c, "MagicalGate", "renderMode", 0));
            webSettings.setGeolocationEnabled(PrefsHelper.getBoolean2(activity, "MagicalGate", "location", false));
            // Form data saving and JavaScript are only switched on here, never off, so turning a
            // preference off does not undo an earlier true.
            if (PrefsHelper.getBoolean2(activity, "MagicalGate", "passwords", false))
                webSettings.setSaveFormData(true);
            if (PrefsHelper.getBoolean2(activity, "MagicalGate", "java", true)) {
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            }
            if (PrefsHelper.getBoolean2(activity, "MagicalGate", "textreflow", false))
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            else
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

            webSettings.setBlockNetworkImage(PrefsHelper.getBoolean2(activity, "MagicalGate", "blockimages", false));
            webSettings.setSupportMultipleWindows(true);
            webSettings.setUseWideViewPort(PrefsHelper.getBoolean2(activity, "MagicalGate", "wideviewport", true));
            webSettings.setLoadWithOverviewMode(PrefsHelper.getBoolean2(activity, "MagicalGate", "overviewmode", true));

            Method textZoom;
            // setTextZoom is looked up by reflection; if it is missing, the exception skips only
            // the text size step, since it is the last one.
            textZoom = WebSettings.class.getDeclaredMethod("setTextZoom", int.class);
            // Text size preference 1..5 maps to 200, 150, 100, 75 and 50 percent, with 3 (100%) as
            // the default; any other value leaves the zoom unchanged.
            switch (PrefsHelper.getInt2(activity, "MagicalGate", "textsize", 3)) {
                //@formatter:off
                case 1: textZoom.invoke(webSettings, 200); break;
                case 2: textZoom.invoke(webSettings, 150); break;
                case 3: textZoom.invoke(webSettings, 100); break;
                case 4: textZoom.invoke(webSettings, 75); break;
                case 5: textZoom.invoke(webSettings, 50); break;
                //@formatter:on

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void configureSettings(WebSettings webSettings, Context c) {

        // Media in the page can only start playing after a user gesture.
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Geolocation permission data is stored under the app's private files directory.
        webSettings.setGeolocationDatabasePath(c.getFilesDir().toString());
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAllowFileAccessFromFileURLs(false);                                          // Disable cross origin requests
        webSettings.setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * Progress reports and user-agent swaps only happen while the tab's view is actually visible
     * on screen.
     */
    private boolean isViewShown() {
        return (webView != null) && (webView.isShown());
    }

    private void evaluateScript(String code) {
        // The result of the script is passed to an empty handler, so only the script's side
        // effects in the page matter.
        webView.evaluateJavascript(code, BrowserTab::onScriptResult);
    }

    private static void onScriptResult(String result) {

    }

    private static void onDetectResult(String result) {

    }

    /**
     * Sets the paint's colour filter and layer type for modes 0 to 3; any other value leaves both
     * as they were.
     */
    private void applyRenderMode(int mode) {
        switch (mode) {
            case 1:
                ColorMatrixColorFilter filterInvert = new ColorMatrixColorFilter(invertMatrix);
                paint.setColorFilter(filterInvert);
                enableHardwareLayer();
                break;

            // Saturation 0 turns the page grey without inverting it.
            case 2:
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

                paint.setColorFilter(filter);
                enableHardwareLayer();
                break;

            // setConcat(a, b) applies b first, so the page is desaturated and then inverted,
            // producing an inverted greyscale view.
            case 3:
                ColorMatrix matrix1 = new ColorMatrix();
                matrix1.set(invertMatrix);

                ColorMatrix matrixSaturation = new ColorMatrix();
                matrixSaturation.setSaturation(0);

                ColorMatrix combinedMatrix = new ColorMatrix();
                combinedMatrix.setConcat(matrix1, matrixSaturation);
                ColorMatrixColorFilter combinedFilter = new ColorMatrixColorFilter(combinedMatrix);

                paint.setColorFilter(combinedFilter);
                enableHardwareLayer();
                break;

            // Clearing the filter and dropping the hardware layer returns the view to normal
            // drawing.
            case 0:
                paint.setColorFilter(null);
                disableHardwareLayer();
                break;
        }
    }

    private void enableHardwareLayer() {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    private void disableHardwareLayer() {
        webView.setLayerType(View.LAYER_TYPE_NONE, paint);
    }

    private void showDialog(String title,
                            String message,
                            ConfirmCallback onComplete) {
        Dialog dialog;

        try {
            // Falls back to this activity when it has no parent, so the dialog always has a window
            // to attach to; failures while showing or resizing are only logged.
            dialog = new ConfirmDialog(activity.getParent() == null ? activity : activity.getParent(),
                    R.style.Theme_Dialog,
                    title, message,
                    "", "",
                    onComplete);

            dialog.show();

            // The size and position are applied after show(), once the dialog window exists, with
            // the width taken from AppUtils.
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = AppUtils.getDialogWidth(activity);
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Return the current user agent
    public String getUserAgent() {
        // Returns an empty string instead of null when the view is gone.
        if (webView != null) return webView.getSettings().getUserAgentString();
        return "";
    }

    public WebVideoBridge getJsBridge() {
        return jsBridge;
    }

    WebView getWebView() {
        return webView;
    }

    /**
     * After going back, a media check is scheduled two seconds later for the page that results.
     */
    synchronized void goBack() {
        if (webView != null) {
            webView.goBack();
            handler.removeCallbacks(mediaCheckTask);
            handler.postDelayed(mediaCheckTask, 2000);
        }
    }

    synchronized void goForward() {
        if (webView != null) {
            webView.goForward();
            handler.removeCallbacks(mediaCheckTask);
            handler.postDelayed(mediaCheckTask, 2000);
        }
    }

    /**
     * Unlike goBack, this goes through scheduleMediaCheck, so it counts towards the limit of five
     * checks per URL.
     */
    public synchronized void loadUrl2(String url) {
        if (webView != null) {
            webView.loadUrl(url);
            scheduleMediaCheck();
        }
    }

    public synchronized void pause() {
        if (webView != null)
            webView.onPause();
    }

    public synchronized void resume() {
        if (webView != null)
            webView.onResume();
    }

    synchronized void pauseTimers() {
        if (webView != null)
            webView.pauseTimers();
    }

    public void requestWebFocus() {
        if (webView != null) {
            if (!webView.hasFocus()) {
                webView.requestFocus();
            }
        }
    }

    public synchronized void resumeTimers() {
        if (webView != null)
            webView.resumeTimers();
    }

    /**
     * Replaces any pending media check with one two seconds later, at most five times until
     * onUrlChanged resets the count.
     */
    void scheduleMediaCheck() {
        if (reloadCount < 5) {
            handler.removeCallbacks(mediaCheckTask);
            handler.postDelayed(mediaCheckTask, 2000);
            reloadCount++;
        }
    }

    synchronized void stopLoading2() {
        if (webView != null)
            webView.stopLoading();
    }

    synchronized void reload() {
        if (webView != null)
            webView.reload();
    }

    /**
     * Runs on handler's thread two seconds after a trigger; a URL whose file extension maps to a
     * video or audio MIME type goes straight to the bridge, and otherwise a script for the URL is
     * evaluated in the page.
     */
    void detectMedia() {
        try {
            if (webView != null) {
                // Only the extension is used, so a URL ending in .mp4 maps to video/mp4, while a
                // URL without an extension gives null and falls through to the script path.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(webView.getUrl()));
                if ((mimeType != null) && (mimeType.startsWith("video/") || mimeType.startsWith("audio/"))) {
                    jsBridge.showElement(webView.getUrl(), getTitle());
                } else {
                    // For URLs with a media entry, the script only runs once the application's
                    // stored title equals this URL, which is what scheduleScript stores.
                    if (BrowserUtils.hasMediaEntry(webView.getUrl())) {
                        if (!TextUtils.isEmpty(VideoVaultApplication.getInstance().getCurrentTitle()) && webView.getUrl().equals(VideoVaultApplication.getInstance().getCurrentTitle())) {
                            String script = VideoVaultApplication.getInstance().getEncryptedDomain(webView.getUrl());
                            webView.evaluateJavascript(script, BrowserTab::onDetectResult);
                        }
                    } else {
                        String script = VideoVaultApplication.getInstance().getEncryptedDomain(webView.getUrl());
                        webView.evaluateJavascript(script, BrowserTab::onDetectResult);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean canGoBack() {
        return (webView != null) && webView.canGoBack();
    }

    boolean canGoForward() {
        return (webView != null) && webView.canGoForward();
    }

    /**
     * Central handler for a new page URL: it tells the controller, stores lastUrl and resets
     * reloadCount, then for URLs with a media entry clears the stored title and broadcasts an
     * extraction request.
     */
    void onUrlChanged(String url) {
        controller.onTitleChanged(url);
        lastUrl = url;
        reloadCount = 0;
        if (BrowserUtils.hasMediaEntry(url)) {
            VideoVaultApplication.getInstance().setCurrentTitle("");
            // The broadcast is limited to the app's own package and carries the URL and this tab's
            // index so the receiver can tell which tab sent it.
            Intent intent = new Intent("com.security.videovault.url.extract.start");
            intent.setPackage("com.security.videovault");
            intent.putExtra("url", lastUrl);
            intent.putExtra("webpage_index", index);
            VideoVaultApplication.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Stores the current URL as the application's title, which unlocks detectMedia for URLs with a
     * media entry, then runs the script two seconds later, sharing the limit of five with
     * scheduleMediaCheck.
     */
    void scheduleScript() {
        try {
            if (webView != null) {
                String script = VideoVaultApplication.getInstance().getEncryptedDomain(webView.getUrl());
                VideoVaultApplication.getInstance().setCurrentTitle(webView.getUrl());
                if (reloadCount < 5) {
                    reloadCount++;
                    // The script is fetched now but evaluated later, so it belongs to the URL at
                    // scheduling time even if the page has moved on.
                    scriptHandler.postDelayed(() -> evaluateScript(script), 2000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getProgress() {
        // Reports 100 when there is no view, so an absent tab reads as fully loaded.
        return (webView != null) ? webView.getProgress() : 100;
    }

    public String getTitle() {
        // Set in onPageFinished; null until the first page finishes.
        return currentTitle;
    }

    public String getUrl2() {
        return (webView != null) ? webView.getUrl() : "";
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * Each tap pushes the pending media check two seconds into the future.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            handler.removeCallbacks(mediaCheckTask);
            handler.postDelayed(mediaCheckTask, 2000);
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            controller.onReload();
        }
    }

    /**
     * Receives WebView download requests and, after the user confirms, broadcasts the captured
     * media with this tab's index; MIME types BrowserUtils does not accept are silently ignored.
     */
    public class DownloadClient implements DownloadListener {

        private final Activity activity;

        DownloadClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onDownloadStart(String url,
                                    String userAgent,
                                    String contentDisposition,
                                    String mimeType,
                                    long contentLength) {

            if (!BrowserUtils.isDownloadableMime(mimeType)) {
                return;
            }

            // Cancelling does nothing, so the download is simply dropped.
            ConfirmCallback onComplete = new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    BrowserUtils.broadcastCapturedMedia(activity, url, userAgent, contentDisposition, mimeType, index);
                }

                @Override
                public void onCancel() {

                }
            };

            showDialog(activity.getResources().getString(R.string.label_download),
                    activity.getResources().getString(R.string.dialog_download), onComplete);
        }
    }

    /**
     * Routes WebView chrome events to the controller and handles geolocation prompts with its own
     * dialog.
     */
    public class BrowserChromeClient extends WebChromeClient {
        Context context;

        BrowserChromeClient(Context c) {
            context = c;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return controller.getFavicon();
        }

        @Override
        public View getVideoLoadingProgressView() {
            return controller.getCustomView();
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d("js-console", cm.message() + "\n" +
                    cm.messageLevel() + "\n" +
                    cm.sourceId());
            return super.onConsoleMessage(cm);
        }

        /**
         * Returning true tells the WebView the new window is being handled, so the controller must
         * deliver the transport message in resultMsg for the window to open.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            controller.onWindowRequest(isUserGesture, resultMsg);
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       final GeolocationPermissions.Callback callback) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.location));
            // Origins longer than 50 characters are cut to the first 50 plus an ellipsis before
            // the location message is appended.
            builder.setMessage((origin.length() > 50 ? (origin.subSequence(0, 50) + "...")
                    : origin) + context.getString(R.string.message_location))
                    .setCancelable(true).setPositiveButton(context.getString(R.string.action_allow),
                            (dialog, which) -> grantPermission(callback,
                                    origin, dialog, which)
                    ).setNegativeButton(context.getString(R.string.action_dont_allow),
                            (dialog, which) -> denyPermission(callback, origin,
                                    dialog, which));
            builder.create().show();
        }

        private static void grantPermission(GeolocationPermissions.Callback callback,
                                            String origin,
                                            DialogInterface dialog,
                                            int which) {
            // The third argument asks the WebView to remember the choice, so the same origin is
            // not prompted again.
            callback.invoke(origin, true, true);
        }

        private static void denyPermission(GeolocationPermissions.Callback callback,
                                           String origin,
                                           DialogInterface dialog,
                                           int which) {
            // The refusal is remembered too, for the same reason.
            callback.invoke(origin, false, true);
        }

        @Override
        public void onHideCustomView() {
            controller.onRefresh();
            super.onHideCustomView();
        }

        /**
         * Progress is only forwarded while this tab is on screen, so background tabs do not move
         * the shared progress bar.
         */
        @Override
        public void onProgressChanged(WebView view,
                                      int newProgress) {
            if (isViewShown()) {
                controller.onProgressChanged(newProgress);
            }
        }

        @Override
        public void onReceivedIcon(WebView view,
                                   Bitmap icon) {
            controller.update();
        }

        /**
         * Passes the page title and its current URL to the controller's onFormSubmit on every
         * title change.
         */
        @Override
        public void onReceivedTitle(WebView view,
                                    String title) {
            controller.update();
            controller.onFormSubmit(title, view.getUrl());
        }
    }

    /**
     * Handles page lifecycle events, user-agent swaps, authentication and form dialogs, ad
     * filtering and URL scheme routing for this tab.
     */
    public class BrowserWebClient extends WebViewClient {
        Context context;

        BrowserWebClient(Context context) {
            this.context = context;
        }

        private static void cancelAuth(HttpAuthHandler handler, DialogInterface dialog, int id) {
            handler.cancel();
        }

        private void reloadWithAgent(String agent, String originalUrl) {
            webSettings.setUserAgentString(agent);
            webView.loadUrl(originalUrl);
        }

        /**
         * Loading stops and restarts with a new agent only when NetworkHelper gives a non-empty
         * agent different from the current one; a page that already has that agent continues
         * loading as it is.
         */
        private void applyUserAgentFor(String url) {

            String agent = NetworkHelper.userAgentFor(url);
            boolean refresh = !webSettings.getUserAgentString().equals(agent);
            if (refresh && !TextUtils.isEmpty(agent)) {
                webView.stopLoading();
                // The 100 ms delay lets stopLoading finish before the same URL is loaded again
                // with the new agent.
                webView.postDelayed(() -> {
                    reloadWithAgent(agent, url);
                }, 100);
            }
        }

        /**
         * The dialog's confirm sends the resend message and its cancel sends dontResend, so the
         * WebView always gets exactly one answer.
         */
        @Override
        public void onFormResubmission(WebView view,
                                       final Message dontResend,
                                       final Message resend) {

            ConfirmCallback onComplete = new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    resend.sendToTarget();
                }

                @Override
                public void onCancel() {
                    dontResend.sendToTarget();
                }
            };

            new ConfirmDialog(activity.getParent(),
                    R.style.Theme_Dialog,
                    context.getString(R.string.title_form_resubmission),
                    context.getString(R.string.message_form_resubmission),
                    context.getString(R.string.action_yes),
                    context.getString(R.string.action_no),
                    onComplete).show();
        }

        /**
         * Every resource load restarts the 200 ms debounce and, when the page URL differs from
         * lastUrl, runs onUrlChanged at once; this is how URL changes inside a page without a new
         * load are noticed.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (view != null) {
                try {
                    String currentUrl = view.getUrl();
                    if (currentUrl != null) {
                        retryHandler.removeCallbacks(urlCheckTask);
                        retryHandler.postDelayed(urlCheckTask, 200); // delay 200ms
                        // Only call onUrlChanged if URL actually changed
                        if (!currentUrl.equals(lastUrl)) {
                            onUrlChanged(currentUrl);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Records the page title, using the untitled string when it is null or empty, updates the
         * controller and schedules a media check for the finished page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (view.isShown()) {
                view.invalidate();
            }

            if ((view.getTitle() != null) && !view.getTitle().isEmpty()) {
                currentTitle = view.getTitle();
            } else {
                currentTitle = activity.getString(R.string.untitled);
            }
            controller.update();

            handler.removeCallbacks(mediaCheckTask);
            handler.postDelayed(mediaCheckTask, 2000);
        }

        /**
         * The user agent is only changed for the visible tab; controller.update runs in every
         * case.
         */
        @Override
        public void onPageStarted(WebView view,
                                  String url,
                                  Bitmap favicon) {
            if (isViewShown()) {
                applyUserAgentFor(url);
                controller.onClose();
            }
            controller.update();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              final HttpAuthHandler handler,
                                              String host,
                                              String realm) {

            // The dialog is built from two plain fields in a vertical layout, user name first,
            // then password.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            final EditText user = new EditText(context);
            final EditText pass = new EditText(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(user);
            layout.addView(pass);
            pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pass.setTransformationMethod(new PasswordTransformationMethod());
            builder.setView(layout);

            builder.setCancelable(true).
                    setPositiveButton(context.getString(R.string.title_sign_in),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    String u = user.getText().toString();
                                    String p = pass.getText().toString();
                                    // Both fields are trimmed, so leading or trailing spaces never
                                    // reach the server.
                                    handler.proceed(u.trim(), p.trim());
                                }
                            }
                    ).setNegativeButton(context.getString(R.string.label_cancel),
                            (dialog, id) -> cancelAuth(handler, dialog, id));
            builder.create().show();
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler,
                                       SslError error) {
            // Every SSL error cancels the load; the page is never shown on an invalid certificate.
            handler.cancel();
        }

        @Override
        public void onScaleChanged(WebView view,
                                   float oldScale,
                                   float newScale) {
            if (view.isShown()) {
                view.invalidate();
            }
        }

        /**
         * A blocked URL gets an empty text/plain body instead of a network request; returning null
         * lets the WebView load everything else normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (adBlocker.isBlocked(url)) {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                String url) {
            try {
                if (controller.handleBack()) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else if (url.startsWith("about:")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else if (url.contains("mailto:")) {
                    view.reload();
                    return true;
                } else if (url.startsWith("market://")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                    return true;
                } else if (url.startsWith("intent://")) {
                    browserActivity.addTab(url);
                    return true;
                } else if (url.startsWith("bilibili://")) {
                    return true; // Block app-scheme navigation
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}

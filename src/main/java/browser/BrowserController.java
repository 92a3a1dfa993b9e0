/*
 * Drives one browser page, identified by webpageIndex, by binding a URL field, progress bar and a
 * WebView-backed BrowserTab inside rootView. Typed text becomes a URL or a search query in
 * loadUrl, and the tab calls back here on progress, title, window and media events. Page loads and
 * network responses, delivered as Bundles, are probed for downloadable media or handed to
 * ExtractorManager, whose results fill extractedVideos or a Request playlist. That shared state,
 * together with the videoDetected, busy and activeExtractor flags, decides which later events are
 * ignored. The constructor must run initWebView last, because setupSearchField calls loadUrl,
 * which needs the tab to exist.
 */
package browser;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.activity.network.BrowserActivity;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.customize.SearchTextView;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractor;

import app.callback.ConfirmCallback;
import app.callback.ControlCallback;
import app.callback.ListCallback;
import app.callback.WebViewCallback;
import app.data.MediaDatabase;
import app.dialog.ColorFilterLayerDrawable;
import app.dialog.ConfirmDialog;
import app.download.DownloadPart;
import app.download.Request;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.NetworkHelper;
import app.media2.PrefsHelper;

import garvelia.ExtractorManager;

import compat.ColorCompat;

import model.VideoItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Acts as the tab's callback target, since BrowserTab receives this instance, and as the URL
 * field's drawable click listener.
 */
public class BrowserController implements ControlCallback, WebViewCallback {

    private Context context = null;
    private View rootView;
    private SearchTextView urlField = null;
    private ProgressBar progressBar = null;
    /**
     * Created once in initWebView; several public methods use it without a null check.
     */
    private BrowserTab tab = null;
    /**
     * Receives the message that requestFocusNodeHref fills in onReload; recreated there if it is
     * missing.
     */
    private BrowserHandler uiHandler = null;
    /**
     * Download request built from media responses in addVideoEntry. It is reset to null when the
     * shown URL changes, when a new title does not match it, or when a response carries its own
     * mime type.
     */
    private Request playlist = null;
    /**
     * Final list, cleared and refilled on each non-empty extraction result; entries whose first
     * URL is blocked are left out, and getExtractedVideos returns this same list.
     */
    private final ArrayList<VideoItem> extractedVideos = new ArrayList<>();
    private ExtractorManager extractorManager = null;
    /**
     * Set true once an extraction kept at least one video, and cleared after a direct media entry
     * is added; together with extractedVideos it makes later events for known media URLs return
     * early.
     */
    private boolean videoDetected = false;
    private boolean busy = false;
    /**
     * Written by BookmarkCheckTask on a background thread and by onPlayStarted; it picks the left
     * icon in setUrlIcons.
     */
    private boolean bookmarked = false;
    private Drawable stopIcon;
    private Drawable refreshIcon;
    private Drawable bookmarkIcon;
    private Drawable activeBookmarkIcon;
    private ConfirmDialog downloadDialog;
    private BrowserActivity activity;
    /**
     * Non-null while an extraction is running, and onPageLoaded returns early during that time.
     */
    private ClaVideoExtractor activeExtractor = null;
    private String startUrl = "";
    /**
     * Bundles whose webpage_index differs from this value are ignored, so several controllers can
     * share one broadcast source.
     */
    private int webpageIndex = 0;

    /**
     * A null context or rootView returns early, so no views are bound and tab and urlField stay
     * null.
     */
    public BrowserController(Context context, BrowserActivity activity, View rootView, int webpageIndex, String startUrl) {
        if (context == null)
            return;

        this.activity = activity;
        this.context = context;

        if (rootView == null)
            return;

        this.rootView = rootView;
        this.webpageIndex = webpageIndex;
        this.startUrl = startUrl;

        // Runs last because it reads rootView, webpageIndex and startUrl, which are all assigned
        // above.
        initWebView();
    }

    /**
     * A threshold of 1 shows suggestions after one typed character, and a drop-down width of -1 is
     * MATCH_PARENT. startUrl is loaded here, and an empty startUrl makes loadUrl return without
     * loading. The adapter receives handleBack(), which is always false.
     */
    private void setupSearchField(final SearchTextView urlField) {
        urlField.setThreshold(1);
        urlField.setDropDownWidth(-1);
        urlField.setOnItemClickListener((parent, view, position, id) -> onSuggestionClicked(urlField, parent, view, position, id));
        loadUrl(startUrl);
        urlField.setSelectAllOnFocus(true);
        SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(context, handleBack());
        urlField.setAdapter(adapter);
        adapter.refreshSettings();
    }

    /**
     * Home button handler: takes the stored default URL or the string resource, writes it into the
     * field and then loads the field text, so the field and the load agree.
     */
    private void loadDefaultUrl(View view) {
        String defaultUrl = PrefsHelper.getString2(context, "MagicalGate", "DefaultUrl", context.getString(R.string.label_default_url));
        urlField.setText(defaultUrl);
        loadUrl(urlField.getText().toString());
    }

    private boolean handleEnterKey(View v, int keyCode, KeyEvent event) {
        // 66 is the Enter key code; returning true consumes the key so the field does not also
        // insert it.
        if (keyCode == 66) {
            activity.hideSoftKeyboard(urlField);
            loadUrl(urlField.getText().toString());
            if (tab != null)
                tab.requestWebFocus();

            return true;
        }
        return false;
    }

    private void onUrlFocusChanged(View view, boolean hasFocus) {
        // On losing focus the right icon follows the load state: stop below 100 percent progress,
        // refresh at 100.
        if (!hasFocus) {
            if (tab != null) {
                if (tab.getProgress() < 100)
                    showStopIcon();
                else
                    showRefreshIcon();
            }
        } else if (hasFocus) {
            showRefreshIcon();
        }
    }

    private boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
        // IME actions arrive with a null event, so the Enter check is guarded; any of these
        // actions, or a hardware Enter, loads the field text.
        if (keyCode == EditorInfo.IME_ACTION_GO || keyCode == EditorInfo.IME_ACTION_DONE || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == EditorInfo.IME_ACTION_SEND || keyCode == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            activity.hideSoftKeyboard(v);
            loadUrl(urlField.getText().toString());
            if (tab != null)
                tab.requestWebFocus();

            return true;
        }
        return false;
    }

    private void onSuggestionClicked(SearchTextView urlField, AdapterView<?> l, View v, int position, long id) {
        try {
            // The row's url text decides what to load; an empty value loads nothing.
            String url = ((TextView) v.findViewById(R.id.url)).getText().toString();
            if (TextUtils.isEmpty(url))
                return;

            // Rows whose url text starts with the suggestion label load their title text instead,
            // and the field is left unchanged for them.
            if (url.startsWith(context.getString(R.string.suggestion))) {
                url = ((TextView) v.findViewById(androidx.viewpager.R.id.title)).getText().toString();
            } else
                urlField.setText(url);

            loadUrl(url);
            activity.hideSoftKeyboard(urlField);
            if (tab != null)
                tab.requestWebFocus();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted 200 ms after progress reaches 100, matching the length of the progress animation.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        showRefreshIcon();
    }

    private void addVideoEntry(String title, String url, String mimeType, long filesize, ArrayList<Header> headers) {
        // Strips one trailing extension, for example "clip.mp4" becomes "clip"; other extensions
        // are kept.
        if (title.endsWith(".mp4"))
            title = title.substring(0, title.lastIndexOf(".mp4"));
        else if (title.endsWith(".mp3"))
            title = title.substring(0, title.lastIndexOf(".mp3"));

        final ArrayList<DownloadPart> parts;

        // The first entry creates a request with status 1 and an empty parts list.
        if (playlist == null) {
            playlist = new Request();
            playlist.setHid(title);
            playlist.setDestPath(mimeType);
            playlist.setStatus(1);
            parts = new ArrayList<>();
        } else {
            // An empty title keeps the existing hid.
            if (!TextUtils.isEmpty(title))
                playlist.setHid(title);

            playlist.setDestPath(mimeType);
            parts = playlist.getParts();

            // Every existing part with sequence 0 is removed and status drops by one for each,
            // then one is added back for the new part. Example: status 3 with two sequence-0 parts
            // goes to 1 and is stored as 2. After this method exactly one sequence-0 part remains.
            int status = playlist.getStatus();
            for (int i = parts.size() - 1; i >= 0; i--) {
                DownloadPart part = parts.get(i);
                if (part.getSequence() == 0) {
                    parts.remove(i);
                    status--;
                }
            }
            playlist.setStatus(status + 1);
        }

        playlist.setHeaders(headers);
        DownloadPart part = new DownloadPart();
        part.setSequence(0);
        // The size is stored as its decimal text, for example 1048576 becomes "1048576".
        part.setFileUrl(String.valueOf(filesize));

        final ArrayList<String> urls = new ArrayList<>();
        // The size check runs before isYoutubeUrl, which reads element 0. When the first extracted
        // video on a matching host has several URLs, all of them go into the part; otherwise only
        // the given url does.
        if (videoDetected && extractedVideos.size() > 0 && extractedVideos.get(0).getUrls().size() > 1 && isYoutubeUrl())
            urls.addAll(extractedVideos.get(0).getUrls());
        else
            urls.add(url);

        part.setUrls(urls);
        parts.add(part);
        playlist.setParts(parts);
    }

    private void showRefreshIcon() {
        // Icons change only while the field is unfocused, so they are not swapped while the user
        // is typing.
        if (!urlField.hasFocus()) {
            setUrlIcons(true);
            urlField.setType(0);
        }
    }

    private void showStopIcon() {
        if (!urlField.hasFocus()) {
            setUrlIcons(false);
            urlField.setType(1);
        }
    }

    /**
     * Shows at most one dialog at a time.
     */
    private void showDownloadDialog(String title, String description, final ConfirmCallback confirmCallback) {
        try {
            if (downloadDialog != null && downloadDialog.isShowing())
                return;

            // Uses the parent activity as the dialog host when there is one, otherwise the context
            // itself.
            Context parent = ((Activity) context).getParent() == null ? context : ((Activity) context).getParent();
            downloadDialog = new ConfirmDialog(parent, R.style.Theme_Dialog, title, description, "", "", confirmCallback);
            // Not cancelable, so the dialog closes only through one of its buttons.
            downloadDialog.setCancelable(false);
            downloadDialog.show();
            Window window = downloadDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The first element of the screen size becomes the dialog width; the window attributes
            // are set after show.
            layoutParams.width = ImageUtils.getScreenSize(context)[0];
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUrlIcons(boolean showRefresh) {
        // Left drawable shows bookmark state and right drawable shows refresh or stop; nothing
        // goes above or below the text.
        urlField.setCompoundDrawablesWithIntrinsicBounds((bookmarked ? activeBookmarkIcon : bookmarkIcon), null, (showRefresh ? refreshIcon : stopIcon), null);
    }

    public boolean canGoBack() {
        // Null-safe, unlike goBack and goForward below, which need a tab.
        return (tab != null && tab.canGoBack());
    }

    public boolean canGoForward() {
        return (tab != null && tab.canGoForward());
    }

    public BrowserTab getTab() {
        return tab;
    }

    public Request getPlaylist() {
        return playlist;
    }

    public boolean isBusy() {
        return busy;
    }

    public ArrayList<VideoItem> getExtractedVideos() {
        return extractedVideos;
    }

    public String getUrlText() {
        return urlField.getText().toString();
    }

    public void goBack() {
        tab.goBack();
    }

    public void goForward() {
        tab.goForward();
    }

    public void initWebView() {
        // -1 is MATCH_PARENT, so the new WebView fills the container.
        WebView webView = new WebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        ((LinearLayout) rootView.findViewById(R.id.llyt_webview)).addView(webView);

        // The tab is created only on the first call.
        if (tab == null)
            tab = new BrowserTab((Activity) context, activity, this, null, webView, webpageIndex);

        progressBar = rootView.findViewById(R.id.progress_loading_state);

        final ImageView homeView = rootView.findViewById(R.id.iv_home);
        // Both filters multiply every color by zero and add 0x253657, so the icon takes that
        // single color in its default and alternate states.
        homeView.setImageDrawable(new ColorFilterLayerDrawable(ColorCompat.getDrawable(context.getResources(), R.drawable.home_large, context.getTheme()),
                new LightingColorFilter(0xFF000000, 0xFF253657), new LightingColorFilter(0xFF000000, 0xFF253657)));
        homeView.setOnClickListener(this::loadDefaultUrl);

        stopIcon = ColorCompat.getDrawable(context.getResources(), R.drawable.stop_load_large, context.getTheme());
        refreshIcon = ColorCompat.getDrawable(context.getResources(), R.drawable.refresh_large, context.getTheme());
        bookmarkIcon = ColorCompat.getDrawable(context.getResources(), R.drawable.add_bookmark_large, context.getTheme());
        activeBookmarkIcon = ColorCompat.getDrawable(context.getResources(), R.drawable.add_bookmark_active, context.getTheme());

        urlField = rootView.findViewById(R.id.stv_web_url);
        urlField.setOnEditTextDrawableClickListener(this);
        // Starts with the stop icon because setupSearchField begins loading right away.
        urlField.setCompoundDrawablesWithIntrinsicBounds(bookmarkIcon, null, stopIcon, null);

        urlField.setOnKeyListener(this::handleEnterKey);
        urlField.setOnFocusChangeListener(this::onUrlFocusChanged);
        urlField.setOnEditorActionListener(this::onEditorAction);

        // The progress bar margins match the drawable widths, so the bar spans only the text area
        // between the two icons.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.leftMargin = urlField.getLeftDrawableWidth();
        layoutParams.rightMargin = urlField.getRightDrawableWidth();

        // Must follow tab creation, since it calls loadUrl.
        setupSearchField(urlField);
        uiHandler = new BrowserHandler(this);
    }

    public boolean hasVideos() {
        return videoDetected;
    }

    public void setVideoListMode(boolean videoDetected) {
        this.videoDetected = videoDetected;
    }

    /**
     * The page script found no media: it is run again, as after an extraction that found none.
     */
    public void onMediaCaptureFailed() {
        if (tab != null)
            tab.scheduleScript();
    }

    public boolean isYoutubeUrl() {
        // Callers must make sure extractedVideos is not empty.
        final String baseUrl = extractedVideos.get(0).getPageUrl();

        // An empty page URL on the first video falls back to the field text.
        final String url = TextUtils.isEmpty(baseUrl) ? getUrlText() : baseUrl;

        // True when either host string appears anywhere in the URL.
        return (url.contains("youtube.com") || url.contains("youtu.be"));
    }

    @Override
    public void onUrlChanged(final String url) {
        // The hit test describes the last touched element; without a WebView it stays null and no
        // dialog is shown.
        WebView.HitTestResult hitTestResult = null;

        if (tab.getWebView() != null)
            hitTestResult = tab.getWebView().getHitTestResult();

        if (url != null) {
            // With a URL, a dialog appears only when the touched element was an image or an image
            // link; confirming downloads that URL as image/jpg.
            if (hitTestResult != null && (hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE)) {
                ConfirmCallback confirmCallback = new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        BrowserUtils.startDownload(context, url, "attachment", "image/jpg", webpageIndex);
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                this.showDownloadDialog(this.context.getResources().getString(R.string.label_download), this.context.getResources().getString(R.string.dialog_download), confirmCallback);
            }
        } else if (hitTestResult != null && hitTestResult.getExtra() != null) {
            final String extra = hitTestResult.getExtra();

            if (hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {

                ConfirmCallback confirmCallback = new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        BrowserUtils.broadcastCapturedMedia((Activity) context, extra, tab.getUserAgent(), "attachment", "image/jpg", webpageIndex);
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                this.showDownloadDialog(this.context.getResources().getString(R.string.label_download), this.context.getResources().getString(R.string.dialog_download), confirmCallback);
            }
        }
    }

    @Override
    public void onWindowRequest(boolean isUserGesture, Message resultMsg) {
        if (resultMsg == null)
            return;

        // Serves a new-window request: the new WebView is handed through the transport, and
        // sendToTarget completes the request.
        final WebView view = new WebView(context);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(view);
        resultMsg.sendToTarget();
        // The first navigation in the new view opens as a new tab in the activity, and returning
        // true stops the helper view from loading it.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                activity.addTab(url);

                return true;
            }
        });
    }

    @Override
    public void onReload() {
        if (uiHandler == null)
            uiHandler = new BrowserHandler(this);

        // requestFocusNodeHref fills this message with the focused node's link data and delivers
        // it to uiHandler.
        final Message forceMsg = uiHandler.obtainMessage();
        forceMsg.setTarget(uiHandler);
        tab.getWebView().requestFocusNodeHref(forceMsg);
    }

    public void onDownloadStarted(Bundle bundle) {
        final boolean isMedia = bundle.getBoolean("downloadable");
        final String url = bundle.getString("url");
        String title = bundle.getString("title");
        String mimeType = bundle.getString("mime-type");
        final int webpageIndex = bundle.getInt("webpage_index");
        final long filesize = bundle.getLong("file_size");
        final String headerStr = bundle.getString("original_headers");
        final ArrayList<Header> headers = NetworkHelper.deserializeHeaders(headerStr);

        // Uses the bundle's index, which shadows the field, to skip events for other pages.
        if (webpageIndex != this.webpageIndex)
            return;

        // Returns early when extraction already found videos, downloads are enabled and the URL is
        // already a media entry.
        if (videoDetected && extractedVideos.size() > 0 && activity.isDownloadEnabled() && BrowserUtils.hasMediaEntry(url))
            return;

        // A missing title falls back to the tab title and then to the untitled string.
        if (TextUtils.isEmpty(title))
            title = (TextUtils.isEmpty(tab.getTitle()) ? context.getString(R.string.untitled) : tab.getTitle());

        if (isMedia) {
            title = FileStorage.getInstance(context).sanitizeFileName(title);
            // The playlist is kept only when one title contains the other. Example: playlist
            // "Song" with new title "Song part 2" is kept, but "Other" drops it.
            if (!TextUtils.isEmpty(title) && playlist != null && !TextUtils.isEmpty(playlist.getHid())) {
                String plTitle = playlist.getHid();
                if (title.length() > plTitle.length()) {
                    if (!title.contains(plTitle))
                        playlist = null;
                } else if (!plTitle.contains(title))
                    playlist = null;
            }

            // A typed response starts a fresh request; an untyped one defaults to video/mp4 and
            // may join the current request.
            if (!TextUtils.isEmpty(mimeType))
                playlist = null;
            else
                mimeType = "video/mp4";

            addVideoEntry(title, url, mimeType, filesize, headers);

            activity.showDownloadStarted(this.webpageIndex);
            videoDetected = false;
            VideoVaultApplication.getInstance().setCurrentTitle("");
        } else {
            // A response that is not media runs the page script again and clears the running
            // extractor.
            tab.scheduleScript();
            activeExtractor = null;
        }
        // The download button and busy flag both follow whether the response was media.
        activity.updateDownloadButton(this.webpageIndex, isMedia);
        setBusy(isMedia);
    }

    /**
     * Handles a finished page load for this page and sends its URL to be probed for downloadable
     * media.
     */
    public void onPageLoaded(Bundle bundle) {
        final String url = bundle.getString("url");
        final String title = bundle.getString("title");
        bundle.getString("mime-type");

        if (bundle.getInt("webpage_index") != webpageIndex)
            return;

        // Skipped while an extraction is running, so its result is not overwritten.
        if (activeExtractor != null)
            return;

        if (videoDetected && extractedVideos.size() > 0 && activity.isDownloadEnabled() && BrowserUtils.hasMediaEntry(url)) {
            return;
        }

        if (activity.isBlockedUrl(url))
            return;

        // Cancels leftover extraction work before the new page is probed.
        if (extractorManager != null) {
            extractorManager.cancel();
        }

        activity.updateDownloadButton(webpageIndex, false);
        setBusy(false);

        // Probes the page URL with the field text and title and no extra headers; the answer comes
        // back through onDownloadStarted.
        NetworkHelper.probeDownloadable(context, url, urlField.getText().toString(), title, webpageIndex, null);
    }

    @Override
    public void onPlayStarted() {
        String currentURL = tab.getUrl2();

        if (TextUtils.isEmpty(currentURL))
            return;

        // file URLs are never recorded; a result above -1 counts as success and turns the bookmark
        // icon on.
        if (!currentURL.startsWith("file://") && MediaDatabase.getInstance(context).recordBookmarkVisit(currentURL, tab.getTitle()) > -1) {
            VideoVaultApplication.getInstance().markBookmarksChanged();
            activity.startRemoteQuery();
            bookmarked = true;
            setUrlIcons(true);
        }
    }

    public void reloadPage() {
        tab.reload();
    }

    @Override
    public void onProgressChanged(int progress) {
        // A rise animates from the current value; a fall restarts from 0, so a new page at 10
        // while the bar shows 100 animates 0 to 10. An equal value is not animated.
        if (progress > progressBar.getProgress()) {
            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress);
            progressAnimator.setDuration(200);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.start();
        } else if (progress < progressBar.getProgress()) {
            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, progress);
            progressAnimator.setDuration(200);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.start();
        }

        // At 100 or more the bar hides after the animation ends; below that it stays visible with
        // the stop icon.
        if (progress >= 100) {
            new Handler().postDelayed(this::hideProgress, 200);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            showStopIcon();
        }
    }

    public void extractVideos(Bundle bundle) {
        final String url = bundle.getString("url");

        if (bundle.getInt("webpage_index") != webpageIndex)
            return;

        // An empty URL starts nothing.
        if (TextUtils.isEmpty(url))
            return;

        // The same URL already under extraction is not started again; the callback clears the
        // stored URL to allow a rerun.
        if (extractorManager != null && extractorManager.getUrl().equals(url))
            return;

        // activeExtractor only comes from extractorManager.extract, so the manager is set here.
        if (activeExtractor != null) {
            // The previous extractor is finished with no videos and its manager work is cancelled
            // before the new one starts.
            activeExtractor.setVideos(null);
            activeExtractor.finish();
            activeExtractor = null;
            extractorManager.cancel();
        }

        if (extractorManager == null) {
            // The shared manager is fetched once and then reused.
            extractorManager = ExtractorManager.getInstance();
        }

        activity.updateDownloadButton(webpageIndex, false);
        setBusy(false);

        activeExtractor = extractorManager.extract(url, new ListCallback() {
            @Override
            public void onListLoaded(ArrayList<VideoItem> videos, boolean hasErrors) {
                // Clears the manager's URL so the same page can be extracted again later.
                extractorManager.setUrl("");

                // A playlist already built from a direct media response takes priority, so these
                // results are dropped.
                if (!videoDetected && playlist != null && activity.isDownloadEnabled()) {
                    activeExtractor = null;
                    return;
                }

                if (videos != null && videos.size() > 0) {
                    extractedVideos.clear();

                    for (VideoItem vd : videos) {
                        if (!activity.isBlockedUrl(vd.getUrls().get(0)))
                            extractedVideos.add(vd);
                    }

                    if (extractedVideos.size() > 0) {
                        // One video with one URL, outside the matched hosts, is probed like a
                        // direct download; its answer returns through onDownloadStarted.
                        if (extractedVideos.size() == 1 && (extractedVideos.get(0).getUrls().size() == 1) && !isYoutubeUrl()) {

                            final VideoItem videoItem = extractedVideos.get(0);

                            activity.updateDownloadButton(webpageIndex, false);
                            setBusy(false);

                            // Adds a Referer header set to the field text when the application
                            // says this URL needs one, either to a new header list or to the
                            // existing one.
                            if (VideoVaultApplication.getInstance().needsReferer(urlField.getText().toString())) {
                                if (videoItem.getHeaders() == null) {
                                    final ArrayList<Header> headers = new ArrayList<>();
                                    Header h = new BasicHeader("Referer", urlField.getText().toString());
                                    headers.add(h);
                                    videoItem.setHeaders(headers);
                                } else {
                                    videoItem.getHeaders().add(new BasicHeader("Referer", urlField.getText().toString()));
                                }
                            }

                            NetworkHelper.probeDownloadable(context, videoItem.getUrls().get(0), urlField.getText().toString(), videoItem.getTitle(), webpageIndex,
                                    videoItem.getHeaders());
                        } else {
                            // Several videos or URLs enable the download button and mark the
                            // controller busy.
                            VideoVaultApplication.getInstance().setCurrentTitle("");
                            activity.updateDownloadButton(webpageIndex, true);
                            setBusy(true);
                            activity.showDownloadStarted(webpageIndex);
                        }
                        videoDetected = true;
                    } else {
                        // When every result was blocked, the page script runs again.
                        if (tab != null)
                            tab.scheduleScript();

                        activeExtractor = null;
                    }
                    activeExtractor = null;
                } else {
                    // An empty result reruns the script only when the extractor reported no
                    // errors.
                    if (!hasErrors)
                        tab.scheduleScript();

                    activeExtractor = null;
                }
            }
        });

        // No extractor means nothing to start; results arrive later in the callback.
        if (activeExtractor == null)
            return;

        activeExtractor.start();
    }

    @Override
    public void onPlayPaused() {
        // Stops loading and restores the refresh icon.
        onPreviousTrack();
    }

    public void onUrlFieldRefresh() {
        // Loads the field text only while the field has focus.
        if (urlField.hasFocus())
            loadUrl(urlField.getText().toString());
    }

    public void pauseBrowsing() {
        if (tab != null)
            tab.pause();
    }

    public void resumeBrowsing() {
        if (tab != null)
            tab.resume();
    }

    public void pauseTimers() {
        if (tab != null) {
            tab.pauseTimers();
        }
    }

    /**
     * Resumes the process-wide WebView timers paused by pauseTimers.
     */
    public void resumeTimers() {
        if (tab != null) {
            tab.resumeTimers();
        }
    }

    /**
     * Receives the page URL; file URLs are shown as an empty field.
     */
    @Override
    public void onTitleChanged(String url) {
        if (TextUtils.isEmpty(url))
            return;

        if (url.startsWith("file://"))
            url = "";

        // Runs only when the user is not editing and the text differs: a new page resets the
        // playlist, the download button and the busy flag, then checks the bookmark in the
        // background.
        if (!urlField.isInEditMode() && !urlField.isFocused() && !urlField.getText().toString().equals(url)) {
            playlist = null;
            urlField.setText(url);

            activity.updateDownloadButton(webpageIndex, false);
            setBusy(false);
            AppUtils.executeAsync(new BookmarkCheckTask(), url);
        }
    }

    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url))
            return;

        final String trimmedUrl = url.trim();

        // Stops the current load before starting the new one.
        tab.stopLoading2();
        if (trimmedUrl.startsWith("www."))
            url = "http://" + trimmedUrl;
        else if (trimmedUrl.startsWith("ftp."))
            url = "ftp://" + trimmedUrl;
        else
            url = trimmedUrl;

        boolean isUrl = url.contains(".");
        boolean isIpAddress = TextUtils.isDigitsOnly(url.replace(".", ""))
                && (url.replace(".", "").length() >= 4) && url.contains(".");
        boolean isAbout = url.contains("about:");

        boolean protocolSpecified =
                url.startsWith("ftp://") || url.startsWith("http://") || url.startsWith("file://") || url.startsWith("https://") || isIpAddress;
        // Text with a space or no dot is a search unless it contains "about:". Example: "cats and
        // dogs" is encoded as "cats+and+dogs" and appended to the stored search prefix.
        boolean isSearch = (url.contains(" ") || !isUrl) && !isAbout;

        if (isIpAddress && (!url.startsWith("http://") || !url.startsWith("https://")))
            url = "http://" + url;

        if (isSearch) {
            try {
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            url = PrefsHelper.getString2(context, "MagicalGate", "searchurl", "https://www.google.com/search?q=") + url;
        } else if (!protocolSpecified) {
            url = "http://" + url;
        }

        tab.loadUrl2(url);
        // A media URL equal to the app's current title goes to the tab's onUrlChanged; every other
        // URL starts media detection.
        if (BrowserUtils.hasMediaEntry(url) && !TextUtils.isEmpty(VideoVaultApplication.getInstance().getCurrentTitle()) && url.equals(VideoVaultApplication.getInstance().getCurrentTitle()))
            tab.onUrlChanged(url);
        else
            tab.detectMedia();

        // Refreshes the bookmark icon for the URL that was actually loaded.
        AppUtils.executeAsync(new BookmarkCheckTask(), url);
    }

    @Override
    public void onNextTrack() {
        // Loads the current field text again.
        loadUrl(urlField.getText().toString());
    }

    @Override
    public void onPreviousTrack() {
        if (tab != null) {
            tab.stopLoading2();
            showRefreshIcon();
        }
    }

    public void setPlaylist(Request pl) {
        playlist = pl;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onFormSubmit(String url, String title) {
        // Forwards the URL and title to the activity together with this page's index.
        activity.onPageTitleChanged(webpageIndex, url, title);
    }

    @Override
    public boolean handleBack() {
        // Always false; the same value is passed to the suggestion adapter.
        return false;
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public void onHideCustomView() {
    }

    @Override
    public void onStop() {
    }

    public void setBusy(boolean busy) {
        // Only stores the flag; callers update the download button alongside it.
        this.busy = busy;
    }

    public void setUrlText(String url) {
        urlField.setText(url);
    }

    @Override
    public void update() {

        // Refreshes the activity's back and forward buttons after history changes.
        activity.updateBackButton();
        activity.updateForwardButton();
    }

    @Override
    public Bitmap getFavicon() {
        return null;
    }

    /**
     * Checks the bookmark state off the UI thread.
     */
    public class BookmarkCheckTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            String url = params[0];
            // Runs on a background thread and writes the shared flag that the UI thread reads
            // later.
            bookmarked = MediaDatabase.getInstance(context).hasBookmark(url);
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread and repaints the icons with the refresh icon on the right.
            setUrlIcons(true);
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    @Override
    public void onWebViewReady(WebView webView) {
    }
}

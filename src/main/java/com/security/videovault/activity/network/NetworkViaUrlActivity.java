/*
 * Takes a URL to download, pre-filled from the clipboard's plain-text or HTML clip when there is
 * one, and probes it before handing it on. The Done button or an IME submit runs normalizeUrl and
 * then startDownload, which shows the loading panel and calls NetworkHelper.probeMedia. The answer
 * arrives as a broadcast to downloadReceiver, which hides the panel and then either forwards url,
 * mime type, size and title through forwardActivityResult or shows the invalid-URL dialog. The
 * receiver is registered in initViews and unregistered in onDestroy. While the panel is visible,
 * Done is ignored.
 */
package com.security.videovault.activity.network;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.base.BaseActivity;
import app.media2.NetworkHelper;

import com.security.videovault.R;

public class NetworkViaUrlActivity extends BaseActivity {

    private EditText urlInput = null;
    /**
     * Visible from startDownload until the probe broadcast arrives; onDoneClick treats it as a
     * busy flag.
     */
    private LinearLayout loadingPanel = null;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents or actions are ignored, and so is any action other than the download
            // one.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String strAction = intent.getAction();
            if (strAction.equals("com.security.videovault.download.downloadable.url")) {

                Bundle bundle = intent.getExtras();

                if (bundle == null) {
                    return;
                }

                String strUrl = bundle.getString("url");
                String strMimeType = bundle.getString("mime-type");
                boolean downloadable = bundle.getBoolean("downloadable");
                // A missing file size defaults to 0.
                long fileSize = bundle.getLong("file_size", 0);

                // The panel is hidden on either outcome, so Done works again.
                loadingPanel.setVisibility(View.GONE);

                if (downloadable) {
                    Intent result = new Intent();
                    result.putExtra("url", strUrl);
                    result.putExtra("mime-type", strMimeType);
                    result.putExtra("file_size", fileSize);

                    String name = NetworkHelper.fileNameWithoutExtension(strUrl);
                    // TextUtils.isEmpty also covers null, so a URL that yields no name is titled
                    // "unknown".
                    if (TextUtils.isEmpty(name)) {
                        name = "unknown";
                    }
                    result.putExtra("title", name);

                    forwardActivityResult(28680, result, true);
                } 
                else {
                    showMessageDialog(getString(R.string.label_notification),
                            getString(R.string.message_download_url_invalid),
                            false);
                }
            }
        }
    };

    private void initViews() {

        // The Done button is set up before the watcher and the clipboard paste below start
        // toggling its enabled state.
        setupTopBar();

        // The receiver must be registered before any probe can answer; onDestroy unregisters it.
        registerDownloadReceiver();

        urlInput = (EditText) findViewById(R.id.et_url);
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                setDoneEnabled(text.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                setDoneEnabled(s.toString().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        urlInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        loadingPanel = (LinearLayout) findViewById(R.id.llyt_loading_panel_waiting);

        // Done starts disabled; pasted clipboard text below enables it again through the watcher.
        setDoneEnabled(false);
        new Handler().postDelayed(() -> simulateTouch(), 200);

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        if (clipboardManager != null) {
            if (clipboardManager.hasPrimaryClip()) {
                // Only the first item of a plain-text or HTML primary clip is used.
                if (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                        || clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {

                    ClipData clipData = clipboardManager.getPrimaryClip();
                    ClipData.Item item = clipData.getItemAt(0);

                    urlInput.setText(item.getText());
                }
            }
        }

        View view = findViewById(R.id.lyt_root);
        attachTouchHiding(view);
    }

    private String normalizeUrl(String url) {
        String strUrl = url.trim();

        if (strUrl.startsWith("www.")) 
        {
            strUrl = "http://" + strUrl;
        } 
        else if (strUrl.startsWith("ftp.")) 
        {
            strUrl = "ftp://" + strUrl;
        }

        boolean hasSpace = !strUrl.contains(".");
        boolean isDigitsOnly = TextUtils.isDigitsOnly(strUrl.replace(".", ""));

        // Check if its an IP address
        boolean isIPaddress = isDigitsOnly && ((strUrl.replace(".", "").length() >= 4) && strUrl.contains("."));

        boolean isAbout = strUrl.contains("about:");

        boolean hasProtocol = !(strUrl.startsWith("ftp://") || strUrl.startsWith("http://") || strUrl.startsWith("file://")
                || strUrl.startsWith("https://"));

        hasProtocol = hasProtocol && !isIPaddress;

        // Text containing "about:" is never rejected here, even without a dot.
        hasSpace = (strUrl.contains(" ") || hasSpace) && !isAbout;

        if (isIPaddress && (!strUrl.startsWith("http://") || !strUrl.startsWith("https://"))) {
            strUrl = "http://" + strUrl;
        }

        if (hasSpace) {
            showMessageDialog(getString(R.string.label_notification),
                    getString(R.string.message_download_url_invalid),
                    false);
            return "";
        }

        if (hasProtocol) {
            strUrl = "http://" + strUrl;
        }

        if(NetworkHelper.isInvalidUrl(strUrl))
        {
            showMessageDialog(getString(R.string.label_notification),
                    getString(R.string.message_download_url_invalid),
                    false);
            return "";
        }
        
        urlInput.setText(strUrl);
        return strUrl;
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.security.videovault.download.downloadable.url");
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching
        // downloadReceiver.
        ContextCompat.registerReceiver(this, downloadReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void setupTopBar() {
        // INVISIBLE keeps the left button's space in the bar. The right button ends up VISIBLE,
        // labelled Done.
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
        navBar.rightButton.setVisibility(View.VISIBLE);
        navBar.titleView.setText(getString(R.string.label_network_read_from_url));
        navBar.rightButton.setText(getString(R.string.label_done));
        navBar.rightButton.setOnClickListener(v -> onDoneClick(v));
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Any of these IME actions, or an Enter key-down, counts as submit; returning true
        // consumes the event.
        if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            hideSoftKeyboard(textView);

            String strUrl = urlInput.getText().toString();

            // An empty result is still passed on, so the purchase check runs first; normalizeUrl
            // has already shown its message for it.
            strUrl = normalizeUrl(strUrl);
            
            startDownload(strUrl);
            return true;
        }
        return false;
    }

    private void simulateTouch() {
        // A synthetic down and then up at (0,0) on urlInput, sent 200 ms after setup.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        urlInput.dispatchTouchEvent(event);
        event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        urlInput.dispatchTouchEvent(event);
    }

    private void onDoneClick(View view) {
        // A visible loading panel means a probe is pending, so a second Done is ignored.
        if (loadingPanel != null) {
            if (loadingPanel.getVisibility() == View.VISIBLE) {
                return;
            }
        }
        hideSoftKeyboard(urlInput);
        startDownload(normalizeUrl(urlInput.getText().toString()));
    }

    private void setDoneEnabled(boolean enable) {
        navBar.rightButton.setEnabled(enable);
        // Besides the enabled flag, the label switches between the title colour and a grey.
        int enableColorId = enable ? R.color.color_navigation_bar_title : R.color.COLOR_FFc7c7cc;
        navBar.rightButton.setTextColor(ResourcesCompat.getColor(getResources(), enableColorId, getTheme()));
    }

    /**
     * The purchase check runs first, so a non-premium user over the free limit is sent to the
     * purchase screen whatever the input. Empty and invalid URLs are checked after that; an empty
     * one comes from normalizeUrl, which has already shown its message.
     */
    private void startDownload(String sUrl) {
        if (!app.isLicensePurchased() && app.isFreeLimitReached()) {
            openPurchaseScreen(0);
            return;
        }
        if (TextUtils.isEmpty(sUrl)) {
            return;
        } 
        else if (NetworkHelper.isInvalidUrl(sUrl)) {
            showMessageDialog(getString(R.string.label_notification),
                                getString(R.string.message_download_url_invalid),
                                false);
            return;
        }
        // The panel is shown before the probe starts; only downloadReceiver hides it again.
        loadingPanel.setVisibility(View.VISIBLE);
        NetworkHelper.probeMedia(this, sUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_via_url);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered; the exception is caught and
        // printed so that onDestroy still completes.
        try {
            if (downloadReceiver != null) {
                unregisterReceiver(downloadReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}

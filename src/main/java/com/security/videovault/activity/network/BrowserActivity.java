/*
 * Runs a multi-tab in-app browser in which each tab pairs a title view in a horizontal strip with
 * a content page in a non-swipeable pager and a BrowserController that drives that page. The tabs
 * list, the pager adapter's page list and the strip's left-margin slots are kept in the same
 * order, and currentTabId (an id, not an index) marks the active tab. selectTab restyles the
 * strip, switches the pager and pauses every other tab. A non-exported broadcast receiver relays
 * app events such as URL loads, captured media and layout changes to the current tab's controller.
 * Downloads start at the toolbar button and pass through an ActionListDialog and
 * handleDownloadClick into startDownload, which builds a DownloadTask and hands it to
 * forwardActivityResult; bookmarks are exported on a background task and sent through ApiClient,
 * whose JSON reply is read in onSuccess.
 */
package com.security.videovault.activity.network;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.security.videovault.R;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.customize.NonSwipeableViewPager;
import com.security.videovault.customize.RecycleExceptionImageView;

import app.base.BaseActivity;
import browser.BrowserController;
import app.callback.ErrorCallback;
import app.callback.ProgressCallback;
import compat.ColorCompat;
import app.data.MediaDatabase;
import app.dialog.ActionListDialog;
import app.dialog.ColorFilterLayerDrawable;
import app.dialog.FloatTextToast;
import app.download.DownloadPart;
import model.Bookmark;
import model.DownloadItem;
import model.DownloadTask;
import model.TabEntry;
import app.network.ApiClient;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.JsonHelper;
import app.media2.PrefsHelper;
import model.VideoItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserActivity extends BaseActivity implements ProgressCallback, ErrorCallback {
  /**
   * Receives the internal actions registered in registerActionReceiver. Branches that need a tab
   * act on getCurrentTab() and return quietly when there is no tab or the extras are missing. Most
   * branches catch and print exceptions, so one malformed broadcast cannot crash the activity.
   */
  private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ((intent == null) || (intent.getAction() == null)) {
        return;
      }

      Bundle data = intent.getExtras();
      String action = intent.getAction();

      switch (action) {
        case "com.security.videovault.browser.web":
          try {
            if (data == null) {
              return;
            }

            String url = data.getString("url");
            TabEntry tab = getCurrentTab();
            if (tab == null) {
              return;
            }

            // Sets the address text before loading, then greys the download button, because the
            // page being opened has no extracted media yet.
            tab.getController().setUrlText(url);
            tab.getController().loadUrl(url);
            updateDownloadButton(currentTabId, false);
          } catch (Exception e) {
            e.printStackTrace();
          }

          break;
        case "com.security.videovault.browser.downloadable.url":
          try {
            TabEntry tab = getCurrentTab();
            if ((tab == null) || (data == null)) {
              return;
            }

            // The whole extras bundle is handed on unchanged; the controller reads whatever keys
            // it needs.
            tab.getController().onDownloadStarted(data);
          } catch (Exception e) {
            e.printStackTrace();
          }

          break;
        case "com.security.videovault.media.captured": {
          if (data == null) {
            return;
          }

          try {
            String mediaUrl = data.getString("url");
            // URLs containing this player prefix open in a new tab of their own. Any other
            // captured URL is passed to the current tab's onPageLoaded.
            if ((mediaUrl != null) && (mediaUrl.contains("https://player.vimeo.com/video"))) {
              addTab(mediaUrl);
              return;
            }

            TabEntry tab = getCurrentTab();
            if (tab == null) {
              return;
            }

            tab.getController().onPageLoaded(data);
          } catch (Exception e) {
            e.printStackTrace();
          }

          break;
        }
        case "com.security.videovault.media.capture.failed": {
          TabEntry tab = getCurrentTab();
          if (tab == null) {
            return;
          }

          tab.getController().onMediaCaptureFailed();
          break;
        }
        case "com.security.videovault.url.extract.start":
          try {
            TabEntry tab = getCurrentTab();
            if ((tab == null) || (data == null)) {
              return;
            }

            tab.getController().extractVideos(data);
          } catch (Exception e) {
            e.printStackTrace();
          }

          break;
        case "com.security.videovault.banner.ad.loaded":
          // Margins are only adjusted while the browser is the foreground activity, judged by the
          // currentActivity string containing the class name.
          if ((TextUtils.isEmpty(currentActivity)) || (!currentActivity.contains("BrowserActivity"))) {
            return;
          }

          adjustBottomMargins();
          // The top-margin check runs 500 ms later because it reads measured view heights, and
          // those must reflect the bottom-margin change first.
          handler.postDelayed(() -> adjustTopMargin(), 500L);
          break;
        case "com.security.videovault.vaultstatus.changed": {
          // Only acts when the URL filter is empty; otherwise the open tabs are kept.
          if (!TextUtils.isEmpty(app.getUrlFilter())) {
            return;
          }

          // closeTab removes each tab from the list, so repeatedly closing index 0 empties it and
          // the loop ends. One fresh tab is then opened at the latest history URL, or at the
          // preferred default URL when there is no history.
          while (tabs.size() > 0) {
            TabEntry tab = tabs.get(0);
            closeTab(tab);
          }

          String defaultUrl = PrefsHelper.getString2(BrowserActivity.this.context, "MagicalGate", "DefaultUrl",
            getString(R.string.label_default_url));

          Bookmark item = MediaDatabase.getInstance(BrowserActivity.this.context).getLatestHistory();
          String url = (item == null) || (TextUtils.isEmpty(item.getUrl())) ? defaultUrl : item.getUrl();

          addTab(url);
          break;
        }
        case "com.security.videovault.resumetimer.all.webview":
          resumeAllWebViews();
          break;
        case "com.security.videovault.activity.background.color.changed":
          adjustBottomMargins();
          // Passing true re-applies the stored fullscreenOn state without flipping it.
          toggleFullscreen(true);
  
          TabEntry currentTab = getCurrentTab();
          if (currentTab != null) {
            currentTab.getController().resumeBrowsing();
          }
  
          break;
        case "com.security.videovault.webpage.addbtn.show":
          // The add button is shown unless the preference has been turned off; the default is
          // visible.
          boolean addBtnShow = PrefsHelper.getBoolean2(BrowserActivity.this.context, "MagicalGate", "WebPageAddShow", true);
          addButton.setVisibility(addBtnShow ? View.VISIBLE : View.GONE);

          break;
      }
    }

    // Keeps the floating add button inside the pager area plus one tab-bar height. It is skipped
    // while the pager is 20 px tall or less. Example: with a pager of 1000 px, a 40 px bar and a
    // 56 px button the limit is 984, so a topMargin of 990 is pulled to 974 (10 px inside).
    // Gravity is switched to top-start so the margin counts from the top edge.
    private void adjustTopMargin() {
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) addButton.getLayoutParams();
      int tabBarHeight = webViewPager.getHeight();
      if (tabBarHeight <= 20) {
        return;
      }

      if (params.topMargin > tabBarHeight + getResources().getDimensionPixelSize(R.dimen.webpage_tab_bar_height) - addButton.getHeight()) {
        params.gravity = Gravity.TOP | Gravity.START;
        params.topMargin = tabBarHeight + getResources().getDimensionPixelSize(R.dimen.webpage_tab_bar_height) - addButton.getHeight() - 10;
        addButton.setLayoutParams(params);
      }
    }
  };

  private LinearLayout menuLayout;
  private ViewListPagerAdapter pagerAdapter;
  private NonSwipeableViewPager webViewPager;
  private HorizontalScrollView titleScrollView;
  private FrameLayout titleContainer;
  private RecycleExceptionImageView backButton = null;
  private RecycleExceptionImageView forwardButton = null;
  private RecycleExceptionImageView downloadButton = null;
  private RecycleExceptionImageView fullscreenButton = null;
  private RelativeLayout downloadVideoLayout;
  private LayoutInflater inflater;
  private FloatingActionButton addButton;
  /**
   * Open tabs in display order. Index i here is also pager page i and the title view whose
   * leftMargin is i times the tab step.
   */
  private final ArrayList<TabEntry> tabs = new ArrayList<>();
  private long lastBackPressTime;
  /**
   * Holds the last regex that blocked a URL, not a URL, so that the blocking dialog is not
   * repeated for the same pattern. It is reset to "" whenever a check finds no usable pattern
   * list.
   */
  private String lastBlockedUrl = "";
  /**
   * Source of tab ids. It only ever increments, so ids start at 1 and are never reused after a
   * close. Title views are tagged "tab" + id, and close icons carry the id as an Integer tag.
   */
  private int tabCounter = 0;
  private int currentTabId = 0;
  /**
   * Set once in setupViews to half the smaller screen side. The horizontal step between tab titles
   * is this width minus the title-margin dimension, so neighbouring titles overlap.
   */
  private int tabWidth = 0;
  /**
   * Touch offset inside the add button at ACTION_DOWN. It is subtracted from raw coordinates so
   * the button does not jump under the finger.
   */
  private float touchOffsetX;
  private float touchOffsetY;
  /**
   * Raw down position, with Y shifted by the top of the visible display frame, used to measure the
   * 10 px drag threshold.
   */
  private float touchDownRawX;
  private float touchDownRawY;
  /**
   * True while the tab bar is shown and the full-size icon is displayed; toggleFullscreen flips
   * it.
   */
  private boolean fullscreenOn = true;
  /**
   * Set once a move passes the threshold. It makes onFabClick ignore the click that follows a drag
   * and is cleared on the next ACTION_DOWN.
   */
  private boolean dragging = false;

  @SuppressLint("ClickableViewAccessibility")
  private void setupViews() {
    registerActionReceiver();

    menuLayout = (LinearLayout) findViewById(R.id.llyt_webview_menu);
    addButton = (FloatingActionButton) findViewById(R.id.fab_add);
    addButton.setOnTouchListener(this::onFabTouch);
    addButton.setOnClickListener(this::onFabClick);
    boolean addBtnShow = PrefsHelper.getBoolean2(context, "MagicalGate", "WebPageAddShow", true);
    addButton.setVisibility(addBtnShow ? View.VISIBLE : View.GONE);
    titleScrollView = (HorizontalScrollView) findViewById(R.id.scrv_webpage_title);
    titleScrollView.setSmoothScrollingEnabled(true);
    titleContainer = (FrameLayout) findViewById(R.id.flyt_webpage_title_container);
    webViewPager = findViewById(R.id.vp_webview);

    pagerAdapter = new ViewListPagerAdapter();
    webViewPager.setAdapter(pagerAdapter);

    backButton = (RecycleExceptionImageView) findViewById(R.id.iv_back);
    // No tab exists yet, so these two calls return early. Their icons are refreshed when selectTab
    // runs for the first tab.
    updateBackButton();
    forwardButton = (RecycleExceptionImageView) findViewById(R.id.iv_forward);
    updateForwardButton();
    downloadButton = (RecycleExceptionImageView) findViewById(R.id.iv_download_video);
    downloadVideoLayout = (RelativeLayout) findViewById(R.id.r_layout_download_video);
    // With no tabs and currentTabId 0, this greys and disables the download button and then finds
    // no title view to clear.
    updateDownloadButton(currentTabId, false);

    RecycleExceptionImageView view = (RecycleExceptionImageView) findViewById(R.id.iv_browser_bookmark);
    Drawable icon = ColorCompat.getDrawable(getResources(), R.drawable.button_bookmark2x, getTheme());
    view.setImageDrawable(new ColorFilterLayerDrawable(icon, null, null));

    fullscreenButton = (RecycleExceptionImageView) findViewById(R.id.iv_fullscreen_zooming);
    icon = ColorCompat.getDrawable(getResources(), R.drawable.fullscreen_zooming_large, getTheme());
    fullscreenButton.setImageDrawable(new ColorFilterLayerDrawable(icon, null, null));

    // Delayed so that menuLayout and the banner have measured heights; getHeight() returns 0
    // before layout.
    handler.postDelayed(() -> adjustBottomMargins(), 500L);

    int[] swh = ImageUtils.getScreenSize(context);
    int smallerSide = Math.min(swh[0], swh[1]);
    // Example: a 1080 x 2340 screen gives tabWidth = 1080 / 2 = 540.
    tabWidth = smallerSide / 2;

    // The first tab opens the pending URL when it is a valid URL. Otherwise it opens the latest
    // history entry, falling back to the default URL. The pending URL is cleared in both cases so
    // onResume does not open it again.
    String url = app.getPendingUrl();
    if ((!TextUtils.isEmpty(url)) && (URLUtil.isValidUrl(url))) {
      addTab(url);
    } else {
      String defaultUrl = PrefsHelper.getString2(context, "MagicalGate", "DefaultUrl",
          getString(R.string.label_default_url));

      Bookmark item = MediaDatabase.getInstance(context).getLatestHistory();
      url = (item == null) || (TextUtils.isEmpty(item.getUrl())) ? defaultUrl : item.getUrl();
      addTab(url);
    }

    app.setPendingUrl("");
  }

  /**
   * Clears per-page download state after navigating, so media found on the previous page is not
   * offered on the new one. This cleanup and the button refresh also run when there is no history
   * to go back to.
   */
  private void goBack() {
    TabEntry tab = getCurrentTab();
    if (tab == null) {
      return;
    }

    if (tab.getController().canGoBack()) {
      tab.getController().goBack();
    }

    // Greys the download button, drops the playlist, leaves video-list mode and clears the
    // bridge's last URL.
    updateDownloadButton(currentTabId, false);
    tab.getController().setPlaylist(null);
    tab.getController().setVideoListMode(false);
    tab.getController().getTab().getJsBridge().setLastUrl("");

    updateBackButton();
    updateForwardButton();
  }

  private void goForward() {
    TabEntry tab = getCurrentTab();
    if (tab == null) {
      return;
    }

    if (tab.getController().canGoForward()) {
      tab.getController().goForward();
    }

    // Resets the same per-page state as goBack, in a different order that has the same effect.
    updateDownloadButton(currentTabId, false);
    tab.getController().setVideoListMode(false);
    tab.getController().getTab().getJsBridge().setLastUrl("");
    tab.getController().setPlaylist(null);

    updateBackButton();
    updateForwardButton();
  }

  private void saveBookmark(int tabNo, String url) {
    // The number taken from the sync reply is stored as the user id before its URL is imported.
    app.setUserId(tabNo);
    MediaDatabase.getInstance(context).importBookmarks(url);
  }

  private void requestBookmark() {
    // Forwards request code 28674 with no intent data; the host handles it.
    forwardActivityResult(28674, null, false);
  }

  /**
   * Called with the index chosen in the download dialog. An unlicensed user past the free limit is
   * sent to the purchase screen. Extracted videos need a non-empty list, and a playlist needs at
   * least one part.
   */
  private void handleDownloadClick(int listIndex) {
    if ((!app.isLicensePurchased()) && (app.isFreeLimitReached())) {
      openPurchaseScreen(0);
      return;
    }

    TabEntry tab = getCurrentTab();
    if (tab == null) {
      return;
    }

    if (tab.getController().hasVideos()) {
      if ((tab.getController().getExtractedVideos() == null) ||
          (tab.getController().getExtractedVideos().size() <= 0)) {
        return;
      }
    } else if (tab.getController().getPlaylist() == null) {
      return;
    } else {
      ArrayList<DownloadPart> parts = tab.getController().getPlaylist().getParts();
      if ((parts == null) || (parts.size() <= 0)) {
        return;
      }

      // An index one past the last part is a copy action, not a download. Example: with 3 parts,
      // listIndex 3 copies the first URL of parts[2] to the clipboard and returns.
      if ((listIndex > 0) && (listIndex == parts.size())) {
        String url = (String) parts.get(listIndex - 1).getUrls().get(0);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
          ClipData clip = ClipData.newPlainText("URL", url);
          clipboard.setPrimaryClip(clip);
        }

        return;
      }
    }

    startDownload(listIndex);
  }

  /**
   * The tab to the left (or index 0) is chosen before removal, because the list shrinks
   * afterwards. The title view, the list entry and the pager page are removed with the same index
   * so the three orders stay in step.
   */
  private void closeTab(TabEntry tab) {
    int closeIndex = tabs.indexOf(tab);
    int targetIndex = closeIndex > 0 ? closeIndex - 1 : 0;

    titleContainer.removeView(titleContainer.findViewWithTag("tab" + tab.getId()));
    tabs.remove(tab);
    ViewListPagerAdapter.removePage(pagerAdapter, webViewPager, closeIndex);
    pagerAdapter.notifyDataSetChanged();

    if (tabs.size() > 0) {
      if (tab.getId() == currentTabId) {
        // Only reassigned when the closed tab was active. Example: closing c in [a, b, c, d] while
        // c is current selects b; closing a at index 0 selects the tab that moves into index 0.
        currentTabId = tabs.get(targetIndex).getId();
      }

      // With an empty list nothing is selected; callers add a replacement tab when they need one.
      selectTab(currentTabId);

      for (int index = 0; index < tabs.size(); index++) {
        TabEntry item = tabs.get(index);
        View tabView = titleContainer.findViewWithTag("tab" + item.getId());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabView.getLayoutParams();
        // Closes the gap left by the removed title. Example: with tabWidth 540 and a 40 px title
        // margin, tab i sits at 500 * i px.
        layoutParams.leftMargin = (tabWidth - getResources().getDimensionPixelSize(R.dimen.webpage_tab_bar_title_margin)) * index;
        tabView.setLayoutParams(layoutParams);
      }
    }
  }

  /**
   * Collects title, file name, headers, URLs and size from one of two sources: the controller's
   * extracted video list, or its playlist part at listIndex. It then checks the URL block list and
   * the queue, and builds a DownloadTask with one DownloadItem per URL. The task is passed to
   * forwardActivityResult with request code 28681 under the key "download_info".
   */
  private void startDownload(int listIndex) {
    TabEntry tab = getCurrentTab();
    if (tab == null) {
      return;
    }

    String title;
    String fileName;
    ArrayList<Header> cookies;
    ArrayList<String> urls;
    String queryUrl;
    long fileSize;
    if (tab.getController().hasVideos()) {
      ArrayList<VideoItem> items = tab.getController().getExtractedVideos();
      // An index past the end falls back to the first item. Example: with 2 items and listIndex 5,
      // item 0 is used.
      VideoItem item = items.size() > listIndex ? items.get(listIndex) : items.get(0);

      title = item.getTitle();
      if (TextUtils.isEmpty(title)) {
        // The title falls back to the page address text, but the file name below keeps the raw
        // item title even when it is empty.
        title = tab.getController().getUrlText();
      }

      fileName = item.getTitle();
      cookies = item.getHeaders();
      urls = new ArrayList<>(item.getUrls());
      queryUrl = urls.get(0);
      fileSize = item.getSize();
    } else if (tab.getController().getPlaylist() == null) {
      return;
    } else {
      title = tab.getController().getUrlText();
      fileName = tab.getController().getPlaylist().getHid();
      DownloadPart part = (DownloadPart) tab.getController().getPlaylist().getParts().get(listIndex);

      cookies = tab.getController().getPlaylist().getHeaders();
      urls = new ArrayList<>(part.getUrls());
      queryUrl = (String) part.getUrls().get(0);
      // The part's getFileUrl value is parsed as the content size; an empty value gives 0, and
      // non-digit text would make parseLong throw.
      fileSize = !TextUtils.isEmpty(part.getFileUrl()) ? Long.parseLong(part.getFileUrl()) : 0;
    }

    // Only the first URL of the chosen entry is checked against the block list.
    if (isBlockedUrl(queryUrl)) {
      return;
    }

    // Duplicates are judged by title alone, so two different videos with the same title count as
    // already queued.
    if (MediaDatabase.getInstance(context).isQueued(title)) {
      showMessageDialog(
          getString(R.string.label_notification),
          getString(R.string.message_already_exist_queue),
          true);

      return;
    }

    DownloadTask taskItem = new DownloadTask();

    taskItem.setFileName(fileName);
    taskItem.setContentSize(fileSize);
    taskItem.setTitle(title);
    taskItem.setDownloadStatus(0);
    taskItem.setDownloadProgress(0);

    // Extracted videos record the page they came from. Playlists record the playlist's destination
    // path as content type and the address text as the page URL.
    if (tab.getController().hasVideos()) {
      ArrayList<VideoItem> items = tab.getController().getExtractedVideos();
      VideoItem item = items.size() > listIndex ? items.get(listIndex) : items.get(0);

      taskItem.setWebUrl(item.getPageUrl());
    } else {
      taskItem.setContentType(tab.getController().getPlaylist().getDestPath());
      taskItem.setWebUrl(tab.getController().getUrlText());
    }

    taskItem.setContentUrls(urls);

    ArrayList<DownloadItem> downloadItems = new ArrayList<>();
    for (int index = 0; index < urls.size(); index++) {
      DownloadItem downloadItem = new DownloadItem();

      // Items are numbered from 1 in URL order, and every progress, speed and path field starts
      // empty.
      downloadItem.setSequence(index + 1);
      downloadItem.setStatus(0);
      downloadItem.setDownloadProgress(0);
      downloadItem.setDownloadProgress(0);
      downloadItem.setDestFilePath("");
      downloadItem.setTmpDownloadPath("");
      downloadItem.setSpeed(0);
      downloadItem.setErrorMessage("");
      downloadItem.setFileUrl(urls.get(index));
      downloadItem.setSubSequentInfo(new ArrayList<>());
      downloadItem.setHid("");
      downloadItem.setExtension("");

      downloadItems.add(downloadItem);
    }

    taskItem.setHeaders(cookies);
    taskItem.setItems(downloadItems);
    // The current URL filter value is stored with the task as its vault.
    taskItem.setVault(app.getUrlFilter());

    Intent intent = new Intent();
    intent.putExtra("download_info", taskItem);
    forwardActivityResult(28681, intent, true);
  }

  /**
   * Passing true re-applies the current fullscreenOn state. Passing false flips it, using the
   * visibility of the main tab divider as the current state: a visible divider hides the bar and
   * shows the zoom-out icon, otherwise the bar is shown and the zoom-in icon restored.
   */
  private void toggleFullscreen(boolean change) {
    if (change) {
      setTabBarVisible(fullscreenOn);
    } else if (app.getMainTab().tabDivider.getVisibility() == View.VISIBLE) {
      setTabBarVisible(false);
      Drawable icon = ColorCompat.getDrawable(getResources(), R.drawable.fullscreen_zoomout_large, getTheme());
      fullscreenButton.setImageDrawable(new ColorFilterLayerDrawable(icon, null, null));
      fullscreenOn = false;
    } else {
      setTabBarVisible(true);
      Drawable icon = ColorCompat.getDrawable(getResources(), R.drawable.fullscreen_zooming_large, getTheme());
      fullscreenButton.setImageDrawable(new ColorFilterLayerDrawable(icon, null, null));
      fullscreenOn = true;
    }
  }

  /**
   * Linear search by id. It returns null when no tab has currentTabId, for example before the
   * first addTab, when currentTabId is still 0 and ids start at 1.
   */
  private TabEntry getCurrentTab() {
    if ((tabs == null) || (tabs.size() <= 0)) {
      return null;
    }

    for (TabEntry item : tabs) {
      if (item.getId() == currentTabId) {
        return item;
      }
    }

    return null;
  }

  private void handleIntent(Intent intent) {
    TabEntry tab = getCurrentTab();
    // Creates the current tab's web view first if it is missing, so the load below has a target.
    if ((tab != null) && (tab.getController().getTab() == null)) {
      tab.getController().initWebView();
    }

    String url = null;
    if (intent != null) {
      url = intent.getDataString();
    }

    int origin = 0;
    if ((intent != null) && (intent.getExtras() != null)) {
      // Bundle.getInt returns 0 when the key is absent, so only an explicit origin of 1 loads the
      // intent's data string. That string is null for an intent without data.
      origin = intent.getExtras().getInt(getPackageName() + ".Origin");
    }

    if ((origin == 1) && (tab != null)) {
      tab.getController().getTab().loadUrl2(url);
    }
  }

  /**
   * Registers the receiver as not exported, so only broadcasts sent within this app reach it. It
   * is unregistered in onDestroy, and the ten actions here match the ten cases of onReceive.
   */
  private void registerActionReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.security.videovault.browser.web");
    filter.addAction("com.security.videovault.browser.downloadable.url");
    filter.addAction("com.security.videovault.media.captured");
    filter.addAction("com.security.videovault.media.capture.failed");
    filter.addAction("com.security.videovault.url.extract.start");
    filter.addAction("com.security.videovault.banner.ad.loaded");
    filter.addAction("com.security.videovault.resumetimer.all.webview");
    filter.addAction("com.security.videovault.activity.background.color.changed");
    filter.addAction("com.security.videovault.vaultstatus.changed");
    filter.addAction("com.security.videovault.webpage.addbtn.show");

    ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  private void onTabClick(RelativeLayout tabView, View view) {
    String tabTag = (String) tabView.getTag();
    // Tags have the form "tab" + id, so substring(3) yields the id; for example "tab12" gives 12.
    // Clicking the current tab does nothing.
    int targetTabId = Integer.parseInt(tabTag.substring(3));
    if (currentTabId == targetTabId) {
      return;
    }

    selectTab(targetTabId);
  }

  private void onTabCloseClick(View view) {
    // The close icon's tag is the Integer id set in addTab.
    int tabId = (int) view.getTag();
    TabEntry targetTab = null;

    for (TabEntry item : tabs) {
      if (item.getId() == tabId) {
        targetTab = item;
        break;
      }
    }

    if (targetTab == null) {
      return;
    }

    closeTab(targetTab);
    // Closing the last tab opens a new one at the default URL, so the browser always keeps at
    // least one tab.
    if (tabs.size() <= 0) {
      String defaultUrl = PrefsHelper.getString2(context, "MagicalGate", "DefaultUrl",
        getString(R.string.label_default_url));
      addTab(defaultUrl);
    }
  }

  private void reselectCurrentTab() {
    // Posted 100 ms after addTab so the new page and title view are attached before they are
    // styled and shown.
    selectTab(currentTabId);
  }

  /**
   * Lets the add button be dragged within the pager area plus one tab bar. x is clamped to [0,
   * pager width - button width] and y to [0, pager height + bar height - button height]. Example:
   * rawX 500 with a touch offset of 20 gives x 480, while rawX 1200 on a 1080 px pager with a 56
   * px button is clamped to 1024.
   */
  private boolean onFabTouch(View view, MotionEvent event) {
    int id = view.getId();
    if (id != R.id.fab_add) {
      return false;
    }

    int maxX = webViewPager.getWidth();
    int maxY = webViewPager.getHeight() + getResources().getDimensionPixelSize(R.dimen.webpage_tab_bar_height);
    int fabWidth = addButton.getWidth();
    int fabHeight = addButton.getHeight();
    int action = event.getAction();

    int x;
    int y;
    Rect rect = new Rect();
    Window window = getWindow();
    // Raw Y is measured from the screen top; subtracting the visible frame's top converts it to
    // this window's coordinates.
    window.getDecorView().getWindowVisibleDisplayFrame(rect);

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        touchOffsetX = event.getX();
        touchOffsetY = event.getY();
        touchDownRawX = event.getRawX();
        touchDownRawY = event.getRawY() - rect.top;
        dragging = false;

        // Returning false lets the normal click handling still see the press.
        return false;
      case MotionEvent.ACTION_MOVE:
        float rawX = event.getRawX();
        float rawY = event.getRawY() - rect.top;

        // Small movements only count as a drag once dragging has started
        if ((Math.abs(rawX - touchDownRawX) < 10.0F) &&
            (Math.abs(rawY - touchDownRawY) < 10.0F)) {
          if (!dragging) {
            return false;
          }
        }

        if (rawX - touchOffsetX > maxX - fabWidth) {
          x = maxX - fabWidth;
        } else if (rawX - touchOffsetX < 0) {
          x = 0;
        } else {
          x = (int) (rawX - touchOffsetX);
        }

        if (rawY - touchOffsetY > maxY - fabHeight) {
          y = maxY - fabHeight;
        } else if (rawY - touchOffsetY < 0) {
          y = 0;
        } else {
          y = (int) (rawY - touchOffsetY);
        }

        // Once set, later small moves keep dragging instead of being ignored by the threshold.
        dragging = true;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.setMarginStart(x);
        layoutParams.topMargin = y;
        view.setLayoutParams(layoutParams);

        return true;
      case MotionEvent.ACTION_UP:
        // Returning false on up lets the click listener fire; onFabClick then checks dragging
        // itself.
        return false;
      case MotionEvent.ACTION_CANCEL:
        return dragging;
    }

    return true;
  }

  /**
   * Ignores the click that ends a drag; otherwise it opens a new tab at the default URL.
   */
  private void onFabClick(View view) {
    if (dragging) {
      return;
    }

    String defaultUrl = PrefsHelper.getString2(context, "MagicalGate", "DefaultUrl",
        getString(R.string.label_default_url));
    addTab(defaultUrl);
  }

  /**
   * When ads are removed, every bottom margin is reset to 0. Otherwise the banner is placed above
   * the menu bar (its margin equals the menu height), and the pager leaves room equal to the
   * banner height. Both use measured heights, which are 0 until layout, hence the delayed calls
   * elsewhere. Without a banner container the ad path changes nothing.
   */
  private void adjustBottomMargins() {
    if (app.isAdRemoved()) {
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) app.getMainTab().tabContent.getLayoutParams();
      if (layoutParams.bottomMargin != 0) {
        layoutParams.bottomMargin = 0;
        app.getMainTab().tabContent.setLayoutParams(layoutParams);
      }

      LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) webViewPager.getLayoutParams();
      lParams.bottomMargin = 0;
      webViewPager.setLayoutParams(lParams);

      if (app.getMainTab().bannerContainer == null) {
        return;
      }

      FrameLayout.LayoutParams lLayoutParams = (FrameLayout.LayoutParams) app.getMainTab().bannerContainer.getLayoutParams();
      if (lLayoutParams.bottomMargin != 0) {
        lLayoutParams.bottomMargin = 0;
        app.getMainTab().bannerContainer.setLayoutParams(lLayoutParams);
      }
    } else {
      if (app.getMainTab().bannerContainer == null) {
        return;
      }

      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) app.getMainTab().tabContent.getLayoutParams();
      if (layoutParams.bottomMargin != 0) {
        layoutParams.bottomMargin = 0;
        app.getMainTab().tabContent.setLayoutParams(layoutParams);
      }

      FrameLayout.LayoutParams lLayoutParams = (FrameLayout.LayoutParams) app.getMainTab().bannerContainer.getLayoutParams();
      lLayoutParams.bottomMargin = menuLayout.getHeight();
      app.getMainTab().bannerContainer.setLayoutParams(lLayoutParams);

      LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) webViewPager.getLayoutParams();
      lParams.bottomMargin = app.getMainTab().bannerContainer.getHeight();
      webViewPager.setLayoutParams(lParams);
    }
  }

  /**
   * Consumes the pending URL at most once: it is cleared in both branches, so a later resume never
   * reopens it.
   */
  private void checkPendingUrl() {
    String url = app.getPendingUrl();
    if ((!TextUtils.isEmpty(url)) && (URLUtil.isValidUrl(url))) {
      addTab(url);
      app.setPendingUrl("");
    } else {
      app.setPendingUrl("");
    }
  }

  private void resumeAllWebViews() {
    for (TabEntry item : tabs) {
      // Tabs whose controller has not created a web view yet are skipped.
      if ((item.getController() != null) && (item.getController().getTab() != null)) {
        item.getController().getTab().resumeTimers();
      }
    }
  }

  /**
   * currentTabId is set before styling because updateTabStyles uses it to decide which tab
   * resumes. An id missing from the list leaves index at 0.
   */
  private void selectTab(int tabId) {
    currentTabId = tabId;

    int index = 0;
    for (TabEntry item : tabs) {
      if (item.getId() == tabId) {
        index = tabs.indexOf(item);
        break;
      }
    }

    updateTabStyles(index);
    webViewPager.setCurrentItem(index, false);
  }

  /**
   * The selected title is made taller with no bottom margin and the enabled background; the others
   * are shorter, raised by 1 dp and use the disabled background. All titles are then removed and
   * re-added.
   */
  private void updateTabStyles(int position) {
    View selectedView = null;
    ArrayList<View> allTabs = new ArrayList<>();

    for (int index = 0; index < tabs.size(); index++) {
      TabEntry item = tabs.get(index);
      View tabView = titleContainer.findViewWithTag("tab" + item.getId());
      if (tabView == null) {
        continue;
      }

      RecycleExceptionImageView tabBackground =
          (RecycleExceptionImageView) tabView.findViewById(R.id.iv_background);
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabView.getLayoutParams();

      if (index == position) {
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.webpage_tab_bar_height);
        layoutParams.bottomMargin = 0;
        tabBackground.setImageResource(R.drawable.webview_tab_bg_enabled);
        selectedView = tabView;
      } else {
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.webpage_tab_bar_height_nonselected);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_1dp);
        tabBackground.setImageResource(R.drawable.webview_tab_bg_disabled);
      }

      tabView.setLayoutParams(layoutParams);
      allTabs.add(index, tabView);
    }

    titleContainer.removeAllViews();

    // The selected tab is added last so that it is drawn above the others
    for (int index = allTabs.size() - 1; index >= 0; index--) {
      if (selectedView != allTabs.get(index)) {
        titleContainer.addView(allTabs.get(index));
      }
    }

    if (selectedView != null) {
      titleContainer.addView(selectedView);
    }

    // Scrolls so the selected title sits about half a step in from the left edge. Example:
    // position 2, tabWidth 540 and a 40 px title margin give (2 - 0.5) * 500 = 750 px, animated
    // over 300 ms.
    int scrollX = (int) ((position - 0.5) * (tabWidth -
      getResources().getDimensionPixelSize(R.dimen.webpage_tab_bar_title_margin)));
    ObjectAnimator animator = ObjectAnimator.ofInt(titleScrollView, "scrollX", scrollX);
    animator.setDuration(300L).start();

    // Only the current tab keeps browsing, and the download button follows whether its controller
    // reports being busy. Every other tab is paused.
    for (TabEntry item : tabs) {
      if (item.getId() == currentTabId) {
        item.getController().resumeBrowsing();
        updateDownloadButton(currentTabId, item.getController().isBusy());
      } else {
        item.getController().pauseBrowsing();
      }
    }

    updateBackButton();
    updateForwardButton();
  }

  /**
   * Dismisses any earlier dialog first. An extracted video list opens mode 6, titled by the first
   * video, with multi-select set from the controller's URL check. Otherwise a playlist opens mode
   * 1, with a flag for an empty destination path. A video mode with an empty list shows nothing.
   * The dialog is shown at full screen width and anchored to the bottom.
   */
  private void showDownloadDialog() {
    try {
      if (infoDialog != null) {
        infoDialog.dismiss();
        infoDialog = null;
      }

      TabEntry tab = getCurrentTab();
      if (tab == null) {
        return;
      }

      if ((tab.getController().hasVideos()) &&
          (tab.getController().getExtractedVideos() != null) &&
          (tab.getController().getExtractedVideos().size() > 0)) {
        // The dialog is built on the parent activity when this one is hosted inside another,
        // otherwise on this activity; the activity is also passed in as its callback.
        ActionListDialog dialog = new ActionListDialog(
            getParent() == null ? this : getParent(),
            R.style.Theme_Dialog,
            6,
            ((VideoItem) tab.getController().getExtractedVideos().get(0)).getTitle(),
            tab.getController().getExtractedVideos(),
            this);
        infoDialog = dialog;

        dialog.setMultiSelect(getCurrentTab().getController().isYoutubeUrl());
      } else {
        if (tab.getController().hasVideos()) {
          return;
        }

        if (tab.getController().getPlaylist() == null) {
          return;
        }

        infoDialog = new ActionListDialog(
            getParent() == null ? this : getParent(),
            R.style.Theme_Dialog,
            1,
            TextUtils.isEmpty(tab.getController().getPlaylist().getDestPath()),
            tab.getController().getPlaylist().getHid(),
            tab.getController().getPlaylist().getParts(),
            this);
      }

      infoDialog.show();

      Window window = infoDialog.getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      params.width = ImageUtils.getScreenSize(this)[0];
      window.setAttributes(params);
      window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void startRemoteQuery() {
    // The two null parameters are not read by doInBackground.
    AppUtils.executeAsync(new RemoteQueryTask(), new String[] { null, null });
  }

  /**
   * With the history preference off, the visit is not recorded and the tab title is not updated
   * either.
   */
  public void onPageTitleChanged(int tabId, String title, String url) {
    if (!PrefsHelper.getBoolean2(context, "MagicalGate", "RememberHistory", true)) {
      return;
    }

    MediaDatabase.getInstance(context).recordHistoryVisit(url, title);

    for (int index = 0; index < tabs.size(); index++) {
      TabEntry item = tabs.get(index);
      if (item.getId() != tabId) {
        continue;
      }

      View tabView = titleContainer.findViewWithTag("tab" + tabId);
      if (tabView != null) {
        TextView titleView = (TextView) tabView.findViewById(R.id.tv_title);
        titleView.setText(title);
      }

      break;
    }
  }

  /**
   * Creates the tab with the next id, inflates its title view tagged "tab" + id, and places it
   * after the existing titles. Example: with 3 titles and a 500 px step, its leftMargin is 1500.
   * The content page is appended to the adapter so pager order matches the tabs list.
   */
  public void addTab(String url) {
    tabCounter++;
    TabEntry tab = new TabEntry(tabCounter, getString(R.string.label_new_tab), url, null);
    tabs.add(tab);

    RelativeLayout tabView = (RelativeLayout) inflater.inflate(R.layout.layout_webview_tab_item, null);

    TabViewHolder holder = new TabViewHolder();
    holder.backgroundImage = (RecycleExceptionImageView) tabView.findViewById(R.id.iv_background);
    holder.titleView = (TextView) tabView.findViewById(R.id.tv_title);
    holder.closeImage = (ImageView) tabView.findViewById(R.id.iv_close);
    holder.downloadBadge = (TextView) tabView.findViewById(R.id.tv_download_badge);
    holder.downloadBadge.setTypeface(FrameTabActivity.getIconTypeface(context));

    tabView.setTag("tab" + tabCounter);

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        tabWidth,
        context.getResources().getDimensionPixelSize(R.dimen.webpage_tab_bar_height));

    layoutParams.setMargins(titleContainer.getChildCount() * (tabWidth -
        getResources().getDimensionPixelSize(R.dimen.webpage_tab_bar_title_margin)), 0, 0, 0);

    tabView.setLayoutParams(layoutParams);
    titleContainer.addView(tabView);

    tabView.setOnClickListener(view -> onTabClick(tabView, view));

    holder.titleView.setText(tab.getTitle());
    holder.closeImage.setTag(tabCounter);
    holder.closeImage.setOnClickListener(view -> onTabCloseClick(view));

    LinearLayout tabContent = (LinearLayout) inflater.inflate(R.layout.layout_webview_content, null);
    // The controller gets the hosting parent when there is one, together with this activity and
    // the new tab's id and URL.
    BrowserController controller = new BrowserController(getParent() == null ? this : getParent(), this, tabContent, tabCounter, url);
    tab.setController(controller);
    pagerAdapter.addPage(tabContent);
    pagerAdapter.notifyDataSetChanged();

    // The new tab becomes current at once, but the pager switch and restyling happen 100 ms later
    // in reselectCurrentTab.
    currentTabId = tabCounter;
    handler.postDelayed(() -> reselectCurrentTab(), 100L);
  }

  @Override
  public void onProgress(String marker, int progress) {
  }

  /**
   * Ignores replies that are not JSON. For the SYNC_BOOKMARK marker it acts only when "para57"
   * equals 3 and the object has at least five keys, then passes "para58" and "para59" to
   * saveBookmark.
   */
  @Override
  public void onSuccess(String marker, String result) {
    JSONObject jsonData;

    try {
      jsonData = new JSONObject(result);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    if (marker.equals("SYNC_BOOKMARK")) {
      int code = JsonHelper.getIntSafe(jsonData, "para57");
      if ((code == 3) && (jsonData.length() >= 5)) {
        int tabNo = JsonHelper.getIntSafe(jsonData, "para58");
        String url = JsonHelper.getStringSafe(jsonData, "para59");
        saveBookmark(tabNo, url);
      }
    }
  }

  /**
   * Returns true to block. An empty URL is always blocked. The pattern list is a JSON array of
   * regex strings; when the app's flag is set, it is replaced by a single pattern. A missing,
   * unparsable or empty list allows everything, while an invalid URL is blocked whenever a list
   * exists.
   */
  public boolean isBlockedUrl(String currentUrl) {
    if (TextUtils.isEmpty(currentUrl)) {
      return true;
    }

    String blockedPatterns = app.getProhibitedPatterns();

    if (app.isYoutubeBlocked()) {
      blockedPatterns = "[\"(youtube)\"]";
    }

    if (TextUtils.isEmpty(blockedPatterns)) {
      lastBlockedUrl = "";
      return false;
    }

    JSONArray patternArray = null;

    try {
      patternArray = new JSONArray(blockedPatterns);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if ((patternArray == null) ||
        (patternArray.length() <= 0)) {
      lastBlockedUrl = "";
      return false;
    }

    if (!URLUtil.isValidUrl(currentUrl)) {
      lastBlockedUrl = "";
      return true;
    }

    try {
      String referrer = "";

      TabEntry tab = getCurrentTab();
      if (tab != null) {
        referrer = tab.getController().getUrlText();
      }

      for (int index = 0; index < patternArray.length(); index++) {
        String regex = patternArray.getString(index);
        Matcher referrerMatcher = Pattern.compile(regex).matcher(referrer);
        Matcher urlMatcher = Pattern.compile(regex).matcher(currentUrl);

        if ((!referrerMatcher.find()) && (!urlMatcher.find())) {
          continue;
        }

        // The message is shown only once per matching pattern
        if (!lastBlockedUrl.equals(regex)) {
          showMessageDialog(
              getString(R.string.label_sorry),
              getString(R.string.message_prohibit_sites),
              false);
          lastBlockedUrl = regex;
        }

        return true;
      }
    } catch (Exception e) {
    }

    return false;
  }

  /**
   * Holds the tab pages in tab order. getItemPosition returns POSITION_NONE for views no longer in
   * the list, so notifyDataSetChanged drops pages that were removed.
   */
  private static class ViewListPagerAdapter extends PagerAdapter {
    private final ArrayList<View> views = new ArrayList<>();

    public int addPage(View view) {
      return insertItem(view, views.size());
    }

    public int insertItem(View view, int position) {
      views.add(position, view);
      return position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView(views.get(position));
    }

    @Override
    public int getCount() {
      return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
      int index = views.indexOf(object);
      return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = views.get(position);
      container.addView(view);
      return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    /**
     * Detaches and reattaches the adapter around the removal so the pager rebuilds every page from
     * the new list. closeTab then calls selectTab to set the visible page.
     */
    private int removeItemAt(ViewPager pager, int position) {
      pager.setAdapter(null);
      views.remove(position);
      pager.setAdapter(this);
      return position;
    }

    static int removePage(ViewListPagerAdapter adapter, ViewPager pager, int index) {
      return adapter.removeItemAt(pager, index);
    }
  }

  /**
   * Exports the bookmarks off the UI thread, then sends them with the stored user id from the UI
   * thread. An empty export sends nothing, and this activity is passed to ApiClient as the
   * callback.
   */
  private class RemoteQueryTask extends AsyncTask<String, String, String> {
    @Override
    protected void onCancelled() {
      super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {
      return MediaDatabase.getInstance(context).exportBookmarks();
    }

    @Override
    protected void onPostExecute(String result) {
      if (TextUtils.isEmpty(result)) {
        return;
      }

      int userId = app.getUserId();
      ApiClient apiClient = new ApiClient(context, BrowserActivity.this);
      apiClient.syncBookmark(result, String.valueOf(userId));

      super.onPostExecute(result);
    }
  }

  /**
   * Groups one tab title's child views while addTab wires them; later lookups go through
   * findViewWithTag.
   */
  private static class TabViewHolder {
    RecycleExceptionImageView backgroundImage;
    TextView titleView;
    ImageView closeImage;
    TextView downloadBadge;
  }

  public boolean isDownloadEnabled() {
    // Reflects the enabled state last set by updateDownloadButton.
    return downloadVideoLayout.isEnabled();
  }

  @Override
  public void onError(int position, String value) {
    // Closes the open dialog before acting on the chosen index.
    dismissInfoDialog();
    handleDownloadClick(position);
  }

  @Override
  public void onFailure(String message) {
  }

  public void onClick(View view) {
    int id = view.getId();

    if (id == R.id.r_layout_back) {
      goBack();
    } else if (id == R.id.r_layout_forward) {
      goForward();
    } else if (id == R.id.r_layout_download_video) {
      showDownloadDialog();
    } else if (id == R.id.r_layout_browser_bookmark) {
      requestBookmark();
    } else if (id == R.id.r_layout_fullscreen_zooming) {
      // The fullscreen button passes false so the tab-bar state is flipped, not just re-applied.
      toggleFullscreen(false);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_browser);

    // Set before setupViews because the first addTab inflates views with it.
    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    setupViews();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    try {
      if (actionReceiver != null) {
        // The exception is caught, for example when the receiver is not registered.
        unregisterReceiver(actionReceiver);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Enter refreshes the current tab from its address field and is still passed on to super.
    if (keyCode == KeyEvent.KEYCODE_ENTER) {
      TabEntry tab = getCurrentTab();
      if (tab != null) {
        tab.getController().onUrlFieldRefresh();
      }
    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
      // A second back press within the interval leaves the browser
      if (lastBackPressTime + 2500L > System.currentTimeMillis()) {
        if (!fullscreenOn) {
          setTabBarVisible(true);
        }

        super.updateBannerMargin();
        return super.onKeyDown(keyCode, event);
      }

      AppUtils.showToastAtOffset(context, context.getResources().getString(R.string.message_browser_back_pressed), Toast.LENGTH_SHORT);
      lastBackPressTime = System.currentTimeMillis();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // The intent is handled before super.onNewIntent.
    handleIntent(intent);
    super.onNewIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();

    TabEntry tab = getCurrentTab();
    if (tab != null) {
      // Only the current tab's timers are paused; the others were paused by selectTab.
      tab.getController().pauseTimers();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    adjustBottomMargins();

    TabEntry tab = getCurrentTab();
    if (tab != null) {
      tab.getController().resumeTimers();
    }

    // Runs last so a URL queued while the browser was away opens in a new tab.
    checkPendingUrl();
  }

  /**
   * The icon is drawn normally when the tab can go back. Otherwise it is drawn through
   * LightingColorFilter(0xFF000000, 0xFF808080), which multiplies the RGB channels by zero and
   * adds mid-grey, turning it into a flat grey shape.
   */
  public void updateBackButton() {
    TabEntry tab = getCurrentTab();
    if (tab == null) {
      return;
    }

    if (tab.getController().canGoBack()) {
      Drawable icon = ColorCompat.getDrawable(getResources(), R.drawable.back_large, getTheme());
      backButton.setImageDrawable(new ColorFilterLayerDrawable(icon, null, null));

      return;
    }

    Drawable icon = ColorCompat.getDrawable(getResources(), R.drawable.back_large, getTheme());
    backButton.setImageDrawable(new ColorFilterLayerDrawable(
        icon, new LightingColorFilter(0xFF000000, 0xFF808080), new LightingColorFilter(0xFF000000, 0xFF808080)));
  }

  /**
   * With state false, the button is greyed and disabled only if tabId is current, but the download
   * badge on that tab's title is cleared for any tab. With state true, only the current tab
   * enables the button, and the badge is left as it is.
   */
  public void updateDownloadButton(int tabId, boolean state) {
    View tabView = null;
    if (!state) {
      if (tabId == currentTabId) {
        Drawable icon = ColorCompat.getDrawable(getResources(), R.drawable.btn_download_video, getTheme());

        downloadButton.setImageDrawable(new ColorFilterLayerDrawable(
            icon, new LightingColorFilter(0xFF000000, 0xFF808080), new LightingColorFilter(0xFF000000, 0xFF808080)));

        downloadVideoLayout.setEnabled(false);
      }

      for (int index = 0; index < tabs.size(); index++) {
        TabEntry item = tabs.get(index);
        if (item.getId() != tabId) {
          continue;
        }

        tabView = titleContainer.findViewWithTag("tab" + tabId);
        break;
      }

      if (tabView == null) {
        return;
      }

      TextView downloadBadge = (TextView) tabView.findViewById(R.id.tv_download_badge);
      downloadBadge.setText("");
    } else {
      if (tabId != currentTabId) {
        return;
      }

      Drawable icon = ColorCompat.getDrawable(getResources(), R.drawable.btn_download_video, getTheme());
      downloadButton.setImageDrawable(new ColorFilterLayerDrawable(icon, null, null));

      downloadVideoLayout.setEnabled(true);
    }
  }

  public void updateForwardButton() {
    TabEntry tab = getCurrentTab();
    if (tab == null) {
      return;
    }

    if (tab.getController().canGoForward()) {
      Drawable icon = ColorCompat.getDrawable(getResources(), R.drawable.forward_large, getTheme());
      forwardButton.setImageDrawable(new ColorFilterLayerDrawable(icon, null, null));

      return;
    }

    Drawable icon = ColorCompat.getDrawable(getResources(), R.drawable.forward_large, getTheme());
    forwardButton.setImageDrawable(new ColorFilterLayerDrawable(
        icon, new LightingColorFilter(0xFF000000, 0xFF808080), new LightingColorFilter(0xFF000000, 0xFF808080)));
  }

  public void showDownloadStarted(int tabId) {
    // The toast appears only when the tab is current, the main tab host is on tab index 2, and the
    // current activity is this browser. The badge below is set on the tab's title in every case.
    if (tabId == currentTabId && app.getMainTab().tabHost.getCurrentTab() == 2 && app.getCurrentActivity().getClass().getName().contains("BrowserActivity")) {
      FloatTextToast.make(
          context, downloadButton,
          getString(R.string.message_download_start),
          Toast.LENGTH_SHORT).scheduleShow();
    }

    View tabView = null;
    for (int index = 0; index < tabs.size(); index++) {
      TabEntry item = tabs.get(index);
      if (item.getId() != tabId) {
        continue;
      }

      tabView = titleContainer.findViewWithTag("tab" + tabId);
      break;
    }

    if (tabView == null) {
      return;
    }

    TextView downloadBadge = (TextView) tabView.findViewById(R.id.tv_download_badge);
    downloadBadge.setText(getResources().getString(R.string.icon_save_07));
  }
}

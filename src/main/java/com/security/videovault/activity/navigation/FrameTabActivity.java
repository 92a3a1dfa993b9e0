/*
 * Hosts the app's four-tab main screen and acts as the hub that the tab activities reach through
 * package-local broadcasts. onCreate binds the download service, registers actionReceiver, starts
 * the ad SDK, and builds the tabs, the badges and the two-page control pager; the receiver then
 * routes each action to badge updates, dialogs, push handling or ad display. Rewarded-ad
 * availability is shared with RewardListener and ExtendTimeCallback through the static accessors
 * at the end, the app.hasNetwork flag and a play window kept in the MagicalGate preferences. The
 * interstitial's loaded state lives in app.isPremium, which gates showFullScreenAd and stops
 * loadInterstitialAd from loading again.
 */
package com.security.videovault.activity.navigation;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.readystatesoftware.viewbadger.BadgeView;
import com.security.videovault.R;
import com.security.videovault.activity.content.MoviePlayerActivity;
import com.security.videovault.activity.setting.SettingWebViewActivity;
import com.security.videovault.advertisement.AdvertisingWebviewActivity;
import com.security.videovault.advertisement.NotificationWebviewActivity;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.download.ClaDownloadTaskManager;
import com.security.videovault.player.audio.AudioService;

import app.callback.ConfirmCallback;
import app.callback.DismissListener;
import app.callback.InputCallback;
import app.callback.ProgressCallback;
import app.callback.SizeCallback;
import compat.ColorCompat;
import app.data.MediaDatabase;
import app.media.VlcPlayer;
import model.DownloadTask;
import model.MediaItem;
import app.network.ApiClient;
import app.dialog.ColorFilterLayerDrawable;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmMenuDialog;
import app.dialog.EditTextDialog;
import app.dialog.TitledMessageDialog;
import app.media2.AppBadgeManager;
import app.media2.AppUtils;
import app.media2.FileNameUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.JsonHelper;
import app.media2.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

@SuppressWarnings("deprecation")
public class FrameTabActivity extends TabActivity implements TabHost.OnTabChangeListener, DismissListener {

    /**
     * Tab order is fixed by these three parallel arrays: each index gives the tab's activity class
     * (also its TabHost tag), its title and its icon. Indexes 0 to 3 appear as literals throughout
     * the class, with 3 the settings tab and 2 the network tab.
     */
    private static final String[] tabClassNames = {
            "ContentNavActivity",
            "PlaylistNavActivity",
            "NetworkNavActivity",
            "SettingNavActivity",
    };
    private static final int[] tabTitleResIds = {
            R.string.label_menu_all,
            R.string.label_menu_playlist,
            R.string.label_menu_network,
            R.string.label_menu_setting,
    };
    private static final int[] tabIconResIds = {
            R.drawable.tab_bar_home_state,
            R.drawable.tab_bar_playlist_state,
            R.drawable.tab_bar_network_state,
            R.drawable.tab_bar_setting_state,
    };

    /**
     * Used by both permission requests and checked in onRequestPermissionsResult, so results from
     * either request take the same path.
     */
    public static int permissionRequestCode = 1451;
    public static int secondaryRequestCode = 2451;
    /**
     * Set when the download service connects and cleared when it disconnects; updateDownloadBadge
     * reads it directly.
     */
    public static ClaDownloadTaskManager downloadManager;
    private static Typeface iconTypeface;
    public TabHost tabHost;
    public TabWidget tabWidget;
    public View tabDivider;
    public FrameLayout tabContent;
    public FrameLayout bannerContainer;
    public ViewPager controlPager;
    public CircleIndicator controlIndicator;
    public LinearLayout controlContainer;
    public RelativeLayout pastePanel;
    public TextView selectCountText;
    public TextView privateText;
    public TextView newFolderText;
    public TextView copyText;
    public TextView selectAllText;
    public TextView publicText;
    public TextView renameText;
    public TextView moveText;
    public TextView deselectAllText;
    public TextView convertMp4Text;
    public TextView convertMp3Text;
    public TextView fromGalleryText;
    public TextView deleteText;
    public TextView addToPlaylistText;
    public TextView sortText;
    public TextView reloadText;
    public TextView openInText;
    public TextView gateManageText;
    /**
     * Updated on every scroll callback of the control pager with the leftmost visible page, not
     * only when a page settles.
     */
    public int selectedPageIndex = 0;
    public TextView pasteText;
    public TextView newFolderPasteText;
    public TextView cancelPasteText;
    protected TitledMessageDialog infoDialog;
    protected ConfirmDialog confirmDialog;
    /**
     * Set when exit is confirmed while the movie player runs; onResume finishes and ends the
     * process when it sees the flag.
     */
    private boolean exitPending = false;
    /**
     * Carries the banner-loaded notice and the rewarded-ad retries posted by scheduleRewardAd and
     * ExtendTimeCallback; onDestroy removes all of its callbacks.
     */
    private final Handler uiHandler = new Handler();
    private VideoVaultApplication app = null;
    /**
     * True only when showRewardedAdAndPause paused playback, so RewardListener resumes the player
     * only if it was playing before the ad.
     */
    private boolean playerPaused = false;
    private boolean serviceBound = false;
    private BadgeView contentBadge;
    private BadgeView networkBadge;
    private BadgeView settingBadge;
    /**
     * Set to this activity in onCreate before anything reads it; requestPermissions2 and
     * requestStoragePermissions cast it back to FrameTabActivity.
     */
    private Context appContext = null;
    private MaxAdView bannerAdView;
    private ConfirmMenuDialog optionsDialog;
    /**
     * Epoch milliseconds of the last full-screen ad attempt. It starts at 0, so the interval never
     * holds back the first attempt.
     */
    private long lastFullScreenAdTime = 0;
    public MaxRewardedAd rewardedAd = null;
    public MaxInterstitialAd interstitialAd = null;
    /**
     * Set by onSdkInitialized and cleared again by scheduleRewardAd; loadBannerAd and
     * setupRewardedAd both check it.
     */
    private boolean sdkInitialized = false;
    /**
     * Limits the banner-loaded broadcast to the first successful load; later loads only make the
     * container visible.
     */
    private boolean bannerShown = false;

    /**
     * Registered in onCreate as not exported, so only broadcasts from this app arrive. Each action
     * in the filter there has a case here, and broadcasts sent from this class carry setPackage,
     * so they stay inside the app too.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action would make the string switch throw, so it is dropped
            // first.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                // Only starts the system prompt; the results arrive in onRequestPermissionsResult.
                case "com.security.videovault.storage.permission.action":
                    requestStoragePermissions();
                    break;

                case "com.security.videovault.extension.of.term.status":
                    try {
                        refreshBadgeCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "com.security.videovault.app.exit":
                    confirmFinishApp();
                    break;

                // Device registration creates the rewarded ad if needed and recounts the setting
                // badge, because reward availability feeds that count.
                case "com.security.videovault.device.regist.success":
                    try {
                        setupRewardedAd();
                        refreshBadgeCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Counts status-1 items of the library's root, where the content tab goes back. The
                // count is re-sent as refresh.content.badge, so the content badge updates through
                // the same path as other senders.
                case "com.security.videovault.background.vault.exit": {
                    int activeCount = 0;
                    MediaDatabase database = MediaDatabase.getInstance(getAppContext(FrameTabActivity.this));
                    ArrayList<MediaItem> contents = database.queryContents("", 0,
                            "", FileStorage.getInstance(FrameTabActivity.this).getDownloadDir());
                    for (int i = 0; i < contents.size(); i++) {
                        if (contents.get(i).getIsNew() == 1) {
                            activeCount++;
                        }
                    }
                    Intent countIntent = new Intent("com.security.videovault.refresh.content.badge");
                    countIntent.setPackage("com.security.videovault");
                    countIntent.putExtra("ContentCount", activeCount);
                    sendBroadcast(countIntent);
                    break;
                }

                case "com.security.videovault.base.push.show":
                    try {
                        String pushType = intent.getStringExtra("push_type");
                        String pushMessage = intent.getStringExtra("push_message");
                        String pushUrl = intent.getStringExtra("push_url");
                        handlePushMessage(pushType, pushMessage, pushUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // The saved restore_code becomes the dialog's message. Nothing is shown when no
                // code is saved, and a successful restore clears it.
                case "com.security.videovault.restore.scheme.action":
                    try {
                        String restoreCode = PrefsHelper.getString2(getAppContext(FrameTabActivity.this),
                                "MagicalGate", "restore_code", "");
                        if (!TextUtils.isEmpty(restoreCode)) {
                            showMigrationDialog(
                                    getString(R.string.label_request_migration_title),
                                    restoreCode,
                                    getString(R.string.label_request_migration_hint),
                                    getString(R.string.label_request_migration_descr));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Opens AdvertisingWebviewActivity with no extras.
                case "com.security.videovault.show.ad.webview": {
                    Intent webviewIntent = new Intent(getAppContext(FrameTabActivity.this),
                            AdvertisingWebviewActivity.class);
                    startActivity(webviewIntent);
                    break;
                }

                // A count of 0 or less hides the content badge; updateContentBadge then recomputes
                // the app icon badge.
                case "com.security.videovault.refresh.content.badge":
                    try {
                        int count = intent.getIntExtra("ContentCount", 0);
                        updateContentBadge(count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "com.security.videovault.media.download.setbadge":
                    updateDownloadBadge();
                    break;

                // Re-applies the current tab's highlight, so a newly saved TabbarBtnColor shows at
                // once.
                case "com.security.videovault.tabbar.btn.color.changed":
                    highlightTab(tabHost.getCurrentTab());
                    break;

                // Switches to the network tab first, then asks it to open its browser.
                case "com.security.videovault.url.scheme.action":
                    try {
                        selectTab(2);
                        sendBroadcast(new Intent("com.security.videovault.goto.browser")
                                .setPackage("com.security.videovault"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // FullScreenAdForceShow true skips the minimum interval between full-screen ads,
                // but an interstitial must still be loaded.
                case "com.security.videovault.show.full.screen.ad": {
                    boolean forceShow = intent.getBooleanExtra("FullScreenAdForceShow", false);
                    showFullScreenAd(forceShow);
                    break;
                }

                // Sends the new token to the server. The reply is ignored, so a failed upload is
                // not retried here.
                case "com.security.videovault.fcm.token.changed":
                    new ApiClient(getAppContext(FrameTabActivity.this), new ProgressCallback() {
                        @Override
                        public void onProgress(String tag, int progress) {
                        }

                        @Override
                        public void onSuccess(String tag, String responseBody) {
                        }

                        @Override
                        public void onFailure(String tag) {
                        }
                    }).registerPushToken(intent.getStringExtra("FcmToken"));
                    break;

                default:
                    // Unknown intent, ignore
                    break;
            }
        }
    };
    /**
     * Each tab view carries its index as its tag, set in createTabView, and onTabClicked reads it.
     */
    View.OnClickListener tabClickListener = view -> onTabClicked(view);
    private EditTextDialog transferDialog = null;
    private final Handler mainHandler = new Handler();
    /**
     * isPremium is true only between an interstitial loading and its closing; showFullScreenAd and
     * loadInterstitialAd both read it.
     */
    private final MaxAdListener interstitialListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            app.isPremium = true;
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            // Interstitial ad displayed.
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            // Ad closed; load the next one.

            app.isPremium = false;
            // isPremium has to be cleared before this post, or loadInterstitialAd would still see
            // a loaded ad and return without loading.
            mainHandler.post(loadInterstitialTask);
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            // Interstitial ad clicked.
        }

        // A failed load retries after 3000 ms through mainHandler. It keeps retrying on each
        // failure until a load succeeds or onDestroy clears the handler.
        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // Interstitial ad failed to load.
            mainHandler.postDelayed(this::reloadInterstitial, 3000);
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            // Interstitial ad failed to display.
            interstitialAd.loadAd();
        }

        // Loads directly, bypassing the isPremium check in loadInterstitialAd.
        private void reloadInterstitial() {
            interstitialAd.loadAd();
        }
    };
    /**
     * Posted after an interstitial closes, so the next load starts on the main thread.
     */
    Runnable loadInterstitialTask = this::loadInterstitialAd;
    /**
     * Receives rewarded-ad events. On a reward it resumes paused playback and reports the reward
     * to the server through ExtendTimeCallback.
     */
    private final MaxRewardedAdListener rewardedListener = new RewardListener(this);
    private final Handler rewardHandler = new Handler();
    /**
     * Broadcasts video.reward.changed and recounts the setting badge. RewardListener posts it when
     * an ad loads, and ExtendTimeCallback posts it when availability flips.
     */
    private final Runnable rewardChangedTask = () -> notifyRewardChanged();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each badge is attached to the icon of one tab view: index 3 is settings, 0 is content and 2
     * is network; tab 1 has none. The null checks make repeat calls keep the existing badges.
     */
    private void setupTabBadges() {
        try {
            // Badges are rendered over the tab icons.
            tabWidget.setCurrentTab(0);

            if (settingBadge == null) {
                View tabView = tabWidget.getChildAt(3);
                View iconView = tabView.findViewById(R.id.tab_icon);
                settingBadge = new BadgeView(this, iconView);
                settingBadge.setBadgeBackgroundColor(
                        ColorCompat.getColor(getResources(), R.color.color_badge_background, getTheme()));
                settingBadge.setTextColor(
                        ColorCompat.getColor(getResources(), R.color.WHITE, getTheme()));
                settingBadge.setBadgeMargin(6, 3);
            }

            if (contentBadge == null) {
                View tabView = tabWidget.getChildAt(0);
                View iconView = tabView.findViewById(R.id.tab_icon);
                contentBadge = new BadgeView(this, iconView);
                contentBadge.setBadgeBackgroundColor(
                        ColorCompat.getColor(getResources(), R.color.color_badge_background, getTheme()));
                contentBadge.setTextColor(
                        ColorCompat.getColor(getResources(), R.color.WHITE, getTheme()));
                contentBadge.setBadgeMargin(6, 3);
            }

            if (networkBadge == null) {
                View tabView = tabWidget.getChildAt(2);
                View iconView = tabView.findViewById(R.id.tab_icon);
                networkBadge = new BadgeView(this, iconView);
                networkBadge.setBadgeBackgroundColor(
                        ColorCompat.getColor(getResources(), R.color.color_badge_background, getTheme()));
                networkBadge.setTextColor(
                        ColorCompat.getColor(getResources(), R.color.WHITE, getTheme()));
                networkBadge.setBadgeMargin(6, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ControlPagerAdapter inflates the pager's pages once. instantiateItem is called here directly
     * to reach their views before the pager lays them out, and the adapter's parent check stops
     * the same page from being added twice later.
     */
    private void setupControlPanel() {
        controlContainer = (LinearLayout) findViewById(R.id.llyt_content_control);
        controlPager = (ViewPager) findViewById(R.id.vp_control);
        ControlPagerAdapter pagerAdapter = new ControlPagerAdapter();
        controlPager.setAdapter(pagerAdapter);
        controlIndicator = (CircleIndicator) findViewById(R.id.ci_control);
        controlIndicator.setViewPager(controlPager);
        selectCountText = (TextView) findViewById(R.id.tv_select_count);

        View page1View = (View) pagerAdapter.instantiateItem(controlPager, 0);
        privateText = (TextView) page1View.findViewById(R.id.tv_ctrl_private);
        newFolderText = (TextView) page1View.findViewById(R.id.tv_ctrl_newfolder);
        copyText = (TextView) page1View.findViewById(R.id.tv_ctrl_copy);
        selectAllText = (TextView) page1View.findViewById(R.id.tv_ctrl_selectall);
        publicText = (TextView) page1View.findViewById(R.id.tv_ctrl_public);
        renameText = (TextView) page1View.findViewById(R.id.tv_ctrl_rename);
        moveText = (TextView) page1View.findViewById(R.id.tv_ctrl_move);
        deselectAllText = (TextView) page1View.findViewById(R.id.tv_ctrl_deselectall);
        convertMp4Text = (TextView) page1View.findViewById(R.id.tv_ctrl_conv_mp4);
        convertMp3Text = (TextView) page1View.findViewById(R.id.tv_ctrl_conv_mp3);
        fromGalleryText = (TextView) page1View.findViewById(R.id.tv_ctrl_fromgallery);
        deleteText = (TextView) page1View.findViewById(R.id.tv_ctrl_delete);

        View page2View = (View) pagerAdapter.instantiateItem(controlPager, 1);
        addToPlaylistText = (TextView) page2View.findViewById(R.id.tv_ctrl_addtoplaylist);
        sortText = (TextView) page2View.findViewById(R.id.tv_ctrl_sort);
        reloadText = (TextView) page2View.findViewById(R.id.tv_ctrl_reload);
        openInText = (TextView) page2View.findViewById(R.id.tv_ctrl_open_in);
        gateManageText = (TextView) page2View.findViewById(R.id.tv_ctrl_gate_manage);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float posOffset, int posOffsetPx) {
                selectedPageIndex = position;
                super.onPageScrolled(position, posOffset, posOffsetPx);
            }
        };
        controlPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Runs only from onSdkInitialized, and only when ads are not removed.
     */
    private void setupInterstitialAd() {
        interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", this);
        interstitialAd.setListener(interstitialListener);
        loadInterstitialAd();
    }

    private void setupPastePanel() {
        pastePanel = (RelativeLayout) findViewById(R.id.rlyt_paste_panel);
        pasteText = (TextView) findViewById(R.id.tv_paste);
        newFolderPasteText = (TextView) findViewById(R.id.tv_newfolder);
        cancelPasteText = (TextView) findViewById(R.id.tv_cancel);
    }

    /**
     * para15 equal to 1 enables rewarded ads. The ad object is created once and reused. Scheduling
     * happens only after SDK initialization, while no license is purchased, and once appContext is
     * set.
     */
    private void setupRewardedAd() {
        int rewardEnabled = app.getIntSetting("para15", 0);

        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", this);
            rewardedAd.setListener(rewardedListener);
        }

        if (sdkInitialized && !app.isLicensePurchased() && rewardEnabled == 1) {
            if (appContext != null) {
                scheduleRewardAd();
            }
        }
    }

    /**
     * The returned view is the tab's indicator, and its tag holds the index for onTabClicked.
     */
    private View createTabView(Context context, int tabIndex) {
        View tabView = LayoutInflater.from(context).inflate(R.layout.layout_tab_item, null);
        ImageView iconView = (ImageView) tabView.findViewById(R.id.tab_icon);
        iconView.setPressed(false);
        iconView.setSelected(false);
        // The filter multiplies each colour channel by zero and adds a fixed value, so the icon
        // draws in one flat tone whatever its own colours are.
        ColorFilterLayerDrawable colorDrawable = new ColorFilterLayerDrawable(
                ColorCompat.getDrawable(getResources(), tabIconResIds[tabIndex], getTheme()), null,
                new LightingColorFilter(0xFF000000, 0xFFA0A0A0));
        iconView.setImageDrawable(colorDrawable);

        TextView titleView = (TextView) tabView.findViewById(R.id.tab_title);
        titleView.setTextSize(11.0f);
        titleView.setTextColor(ColorCompat.getColor(
                getResources(), R.color.color_tab_bar_foreground, getTheme()));
        titleView.setText(tabTitleResIds[tabIndex]);
        tabView.setTag(tabIndex);
        return tabView;
    }

    /**
     * Each tab is an intent for an activity in this package, tagged with its class name, which
     * onTabChanged maps back to an index.
     */
    private void setupTabs() {
        try {
            for (int i = 0; i < tabClassNames.length; i++) {
                View tabView = createTabView(tabHost.getContext(), i);
                tabView.setOnClickListener(tabClickListener);

                String className = tabClassNames[i];
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(className).setIndicator(tabView);
                String packageName = "com.security.videovault";
                ComponentName component = new ComponentName(packageName,
                        "com.security.videovault.activity.navigation." + className);
                Intent intent = new Intent().setComponent(component);
                tabSpec.setContent(intent);
                tabHost.addTab(tabSpec);
            }
            // Selecting tabs 2 and 3 first makes the TabHost start those activities now rather
            // than on first visit; the last call leaves tab 0 showing. Tab 1 is still started only
            // when first selected.
            selectTab(2);
            selectTab(3);
            selectTab(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * serviceBound is set as soon as the bind is requested, not when the service connects, so
     * unbindDownloadService pairs with every bind call.
     */
    private void bindDownloadService() {
        bindService(new Intent(this, ClaDownloadTaskManager.class), serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindDownloadService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Loaded once from the assets of the first caller's context and shared by all later callers.
     */
    public static Typeface getIconTypeface(Context context) {
        if (iconTypeface == null)
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "mg_icon.ttf");

        return iconTypeface;
    }

    /**
     * On connect, the manager is published in the static field, and DownloadSyncTask initializes
     * it and loads the saved download groups. Its last step broadcasts media.download.setbadge,
     * which updates the network badge.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadManager = ((ClaDownloadTaskManager.LocalBinder) service).getService();
            AppUtils.executeAsync(new DownloadSyncTask(), new String[]{null, null});
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadManager = null;
        }
    };

    private void dismissTransferDialog() {
        if (transferDialog != null) {
            transferDialog.dismiss();
            transferDialog = null;
        }
    }

    private void dismissOptionsDialog() {
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }
    }

    /**
     * The SDK starts unless both isAdRemoved and isLicensePurchased are true. onSdkInitialized
     * then decides on banner and interstitial by the first flag and on rewarded ads by the second.
     */
    private void initAds() {
        if (!app.isAdRemoved() || !app.isLicensePurchased()) {
            initAppLovinSdk();
        }
    }

    /**
     * Reads appContext, so it must run after onCreate assigns it. The listener forwards to
     * onSdkInitialized.
     */
    private void initAppLovinSdk() {
        AppLovinSdk.getInstance(appContext).setMediationProvider("max");

        AppLovinSdk.initializeSdk(appContext, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                FrameTabActivity.this.onSdkInitialized(configuration);
            }
        });
    }

    /**
     * Starts the movie player with KillPlayer true. confirmFinishApp then leaves the exit to
     * onResume through exitPending.
     */
    private void restartMoviePlayer() {
        try {
            Intent restartIntent = new Intent(getApplicationContext(), MoviePlayerActivity.class);
            restartIntent.putExtra("KillPlayer", true);
            startActivity(restartIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Banner and interstitial depend only on isAdRemoved, and rewarded ads only on
     * isLicensePurchased, so either can be active without the other.
     */
    private void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        sdkInitialized = true;

        if (!VideoVaultApplication.getInstance().isAdRemoved()) {
            loadBannerAd();
            setupInterstitialAd();
        }

        if (!VideoVaultApplication.getInstance().isLicensePurchased()) {
            setupRewardedAd();
        }
    }

    /**
     * The tag is the tab index set in createTabView; any other value is ignored.
     */
    private void onTabClicked(View view) {
        int tabAction = (int) view.getTag();
        if (tabAction == 0 || tabAction == 1 || tabAction == 2 || tabAction == 3) {
            selectTab(tabAction);
        }
    }

    private void notifyRewardChanged() {
        sendBroadcast(new Intent("com.security.videovault.video.reward.changed")
                .setPackage("com.security.videovault"));
        refreshBadgeCount();
    }

    /**
     * Action 0 brings up the settings tab and broadcasts setting.show.qa.view. If that throws,
     * SettingWebViewActivity opens instead with WebViewType 1. Any other action only closes the
     * dialog.
     */
    private void onSettingDialogResult(int which, int action) {
        dismissOptionsDialog();
        if (action == 0) {
            try {
                if (tabHost.getCurrentTab() != 3) {
                    selectTab(3);
                }
                sendBroadcast(new Intent("com.security.videovault.setting.show.qa.view")
                        .setPackage("com.security.videovault"));
            } catch (Exception e) {
                Intent intent = new Intent(appContext, SettingWebViewActivity.class);
                intent.putExtra("WebViewType", 1);
                startActivity(intent);
            }
        }
    }

    /**
     * Action 0 goes to the settings tab and broadcasts point.refresh only if that tab was already
     * showing; action 1 always broadcasts point.refresh.
     */
    private void onPointDialogResult(int which, int action) {
        dismissOptionsDialog();
        if (action == 0) {
            try {
                if (tabHost.getCurrentTab() != 3) {
                    selectTab(3);
                } else {
                    sendBroadcast(new Intent("com.security.videovault.point.refresh")
                            .setPackage("com.security.videovault"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action == 1) {
            sendBroadcast(new Intent("com.security.videovault.point.refresh")
                    .setPackage("com.security.videovault"));
        }
    }

    /**
     * Same as onPointDialogResult for action 0, but action 1 broadcasts point.refresh only while
     * the settings tab is current.
     */
    private void onPointRefreshResult(int which, int action) {
        dismissOptionsDialog();
        if (action == 0) {
            try {
                if (tabHost.getCurrentTab() != 3) {
                    selectTab(3);
                } else {
                    sendBroadcast(new Intent("com.security.videovault.point.refresh")
                            .setPackage("com.security.videovault"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action == 1) {
            int currentTab = tabHost.getCurrentTab();
            if (currentTab == 3) {
                sendBroadcast(new Intent("com.security.videovault.point.refresh")
                        .setPackage("com.security.videovault"));
            }
        }
    }

    /**
     * Announces the current reward state, then either loads an ad or waits for the play window to
     * end. Example: start 1000 and period 86400 give windowEnd 87400. With count 5, limit 5 and
     * now 50000, it re-posts itself after (87400 - 50000 + 1) * 1000 = 37401000 ms and leaves
     * hasNetwork false meanwhile. After a load, RewardListener.onAdLoaded posts rewardChangedTask.
     */
    private void scheduleRewardAd() {
        sendBroadcast(new Intent("com.security.videovault.video.reward.changed")
                .setPackage("com.security.videovault"));
        refreshBadgeCount();
        // After this, setupRewardedAd's check fails, so later registration broadcasts do not start
        // a second chain of delayed calls.
        sdkInitialized = false;

        long currentEpoch = System.currentTimeMillis() / 1000;
        long windowStart = PrefsHelper.getInt2(appContext, "MagicalGate", "video_ad_play_start", 0);
        long windowDuration = PrefsHelper.getInt2(appContext, "MagicalGate", "video_ad_play_period", 86400);
        int playLimit = PrefsHelper.getInt2(appContext, "MagicalGate", "video_ad_play_count", 5);
        int watchCount = PrefsHelper.getInt2(appContext, "MagicalGate", "video_ad_play_local_count", 0);
        long windowEnd = windowStart + windowDuration;

        if (currentEpoch > windowEnd || watchCount < playLimit) {
            app.hasNetwork = true;
            rewardedAd.loadAd();
        } else {
            // Play limit reached: try again once the play period has passed.
            uiHandler.postDelayed(() -> {
                scheduleRewardAd();
            }, (windowEnd - currentEpoch + 1) * 1000);

            app.hasNetwork = false;
        }
    }

    /**
     * Counts how many tab badges are visible, not the numbers they show: content showing 7 and
     * settings showing 2 give an app icon badge of 2.
     */
    private void updateBadges() {
        int totalCount = 0;
        if (contentBadge != null && contentBadge.isShown())
            totalCount++;
        if (settingBadge != null && settingBadge.isShown())
            totalCount++;
        if (networkBadge != null && networkBadge.isShown())
            totalCount++;

        if (totalCount > 0) {
            AppBadgeManager.setBadgeCount(appContext, totalCount);
        } else {
            AppBadgeManager.clearBadge(appContext);
        }
    }

    /**
     * Sets the pressed and selected state on every tab icon and the highlight colour on the chosen
     * title. Without a saved TabbarBtnColor, the default is the highlight colour just set, turned
     * into hex, so the result is unchanged.
     */
    private void highlightTab(int selectedIndex) {
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            ImageView imageView = (ImageView) tabWidget.getChildAt(i).findViewById(R.id.tab_icon);
            imageView.setPressed(selectedIndex == i);
            imageView.setSelected(selectedIndex == i);
            TextView textView = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tab_title);
            textView.setTextColor(ColorCompat.getColor(getResources(),
                    (selectedIndex == i) ? R.color.color_tab_bar_highlight : R.color.color_tab_bar_foreground,
                    getTheme()));
            // The tab button colour chosen in SettingColorActivity replaces the highlight.
            if (selectedIndex == i) textView.setTextColor(AppUtils.hexToColor(PrefsHelper.getString2(this, "MagicalGate", "TabbarBtnColor", AppUtils.argbToHex(textView.getCurrentTextColor()))));
        }
    }

    /**
     * Only one transfer dialog shows at a time; a second call while it is up does nothing. The
     * dialog is owned by the parent activity when there is one, otherwise by this activity.
     */
    private void showMigrationDialog(String title, String message, String hint, String descr) {
        try {
            if (transferDialog != null) {
                if (transferDialog.isShowing())
                    return;
            }

            Activity parent = null;
            if (getParent() == null) {
                parent = this;
            } else {
                parent = getParent();
            }

            // Empty input shows the incorrect-id toast and sends no request; other input goes to
            // restorePrevPurchase.
            transferDialog = new EditTextDialog(parent, R.style.Theme_EditDialog, title, message, hint, new InputCallback() {
                @Override
                public void onInput(String readBarcode) {
                    dismissTransferDialog();

                    if (TextUtils.isEmpty(readBarcode)) {
                        AppUtils.showToastAtOffset(getAppContext(FrameTabActivity.this), getString(R.string.message_transfer_id_incorrect), Toast.LENGTH_SHORT);
                    } else {
                        new ApiClient(getAppContext(FrameTabActivity.this), new ProgressCallback() {
                            @Override
                            public void onProgress(String tag, int progress) {
                                AppUtils.showToastAtOffset(getAppContext(FrameTabActivity.this), getString(R.string.message_transfer_operation_failed), Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onSuccess(String tag, String responseBody) {
                                JSONObject jsonObject;

                                // A reply that isn't JSON ends here without any toast.
                                try {
                                    jsonObject = new JSONObject(responseBody);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }

                                int status = JsonHelper.getIntSafe(jsonObject, "status");

                                // status 0 means success. para9 equal to 1 sets the license flag
                                // and para10 equal to 1 the ad-removal flag, and both are written
                                // either way, so any other value clears them. The saved
                                // restore_code is then cleared, so restore.scheme.action stops
                                // offering it.
                                if (status != 0) {
                                    AppUtils.showToastAtOffset(getAppContext(FrameTabActivity.this), getString(R.string.message_transfer_operation_failed), Toast.LENGTH_SHORT);
                                } else {
                                    boolean premined = (JsonHelper.getIntSafe(jsonObject, "para9") == 1) ? true : false;
                                    boolean paid = (JsonHelper.getIntSafe(jsonObject, "para10") == 1) ? true : false;
                                    getApp(FrameTabActivity.this).setLicensePurchased(premined);
                                    getApp(FrameTabActivity.this).setAdRemoved(paid);
                                    AppUtils.showToastAtOffset(getAppContext(FrameTabActivity.this), getString(R.string.message_transfer_operation_success), Toast.LENGTH_SHORT);
                                    PrefsHelper.putString(getAppContext(FrameTabActivity.this), "MagicalGate", "restore_code", "");
                                }
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                AppUtils.showToastAtOffset(getAppContext(FrameTabActivity.this), getString(R.string.message_transfer_operation_failed), Toast.LENGTH_SHORT);
                            }
                        }).restorePrevPurchase(readBarcode);
                    }
                }

                @Override
                public void onCancel() {
                    dismissTransferDialog();
                }
            });

            transferDialog.setMessage(descr);

            transferDialog.show();
            Window window = transferDialog.getWindow();

            if (window == null) {
                return;
            }

            WindowManager.LayoutParams attributes = window.getAttributes();
            // Full screen width, from index 0 of ImageUtils.getScreenSize.
            attributes.width = ImageUtils.getScreenSize(this)[0];
            window.setAttributes(attributes);
            window.setGravity(Gravity.CENTER);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming stops AudioService first. If MoviePlayerActivity is running, it is restarted with
     * KillPlayer and the exit waits for onResume; otherwise the activity finishes and System.exit
     * ends the process.
     */
    private void confirmFinishApp() {
        showConfirmDialog(getString(R.string.label_confirm), getString(R.string.message_finish_app), getString(R.string.label_ok), getString(R.string.label_cancel), new ConfirmCallback() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent();
                intent.setClass(FrameTabActivity.this, AudioService.class);
                stopService(intent);
                if (AppUtils.isActivityRunning(MoviePlayerActivity.class)) {
                    restartMoviePlayer();
                    exitPending = true;
                } else {
                    finish();
                    System.exit(0);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * A new dialog is dropped, not queued, while one is showing. It is not cancelable, so back
     * does not close it.
     */
    private void showNotificationDialog(int dialogType, String message, SizeCallback callback) {
        try {
            if (optionsDialog != null) {
                if (optionsDialog.isShowing())
                    return;
            }

            Activity parent = null;
            if (getParent() == null) {
                parent = this;
            } else {
                parent = getParent();
            }

            optionsDialog = new ConfirmMenuDialog(parent, R.style.Theme_Dialog, dialogType, message, callback);
            optionsDialog.setCancelable(false);
            optionsDialog.show();

            int[] screenWidthHeight = ImageUtils.getScreenSize(this);

            Window window = optionsDialog.getWindow();

            if (window == null) {
                return;
            }

            WindowManager.LayoutParams attributes = window.getAttributes();
            // 20 px narrower than the screen, unlike the other dialogs, which take its full width.
            attributes.width = screenWidthHeight[0] - 20;
            window.setAttributes(attributes);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Push types map to internal cases: 1 to 0, 200 to 1, 100 to 2, 500 to 3, 400 to 4 and 600 to
     * 5. Any other type stays -1 and nothing happens. A null push_type throws in the string switch
     * and is caught below.
     */
    private void handlePushMessage(String pushType, String pushMessage, String pushUrl) {
        try {
            int pushNumber = -1;
            switch (pushType) {
                case "1":
                    pushNumber = 0;
                    break;
                case "100":
                    pushNumber = 2;
                    break;
                case "200":
                    pushNumber = 1;
                    break;
                case "400":
                    pushNumber = 4;
                    break;
                case "500":
                    pushNumber = 3;
                    break;
                case "600":
                    pushNumber = 5;
                    break;
            }

            switch (pushNumber) {
                case 0:
                    showNotificationDialog(0, pushMessage, new SizeCallback() {
                        @Override
                        public void onSizeChanged(int tag, int what) {
                            onSettingDialogResult(tag, what);
                        }
                    });
                    break;
                case 1:
                    showInfoDialog(getResources().getString(R.string.label_notification), pushMessage, pushType);
                    // Type 200 also sets the license flag, then refreshes the points view only if
                    // the settings tab is showing.
                    app.setLicensePurchased(true);
                    int tabIndex = tabHost.getCurrentTab();
                    if (tabIndex == 3) {
                        sendBroadcast(new Intent("com.security.videovault.point.refresh")
                                .setPackage("com.security.videovault"));
                    }
                    break;
                case 2:
                    showInfoDialog(getResources().getString(R.string.label_notification), pushMessage, pushType);
                    break;
                case 3:
                    showNotificationDialog(1, pushMessage, new SizeCallback() {
                        @Override
                        public void onSizeChanged(int tag, int what) {
                            onPointDialogResult(tag, what);
                        }
                    });
                    break;
                case 4:
                    // Type 400 needs a URL. With a session id, the URL opens now: externally when
                    // it ends with target=_external, otherwise in NotificationWebviewActivity.
                    // Without a session id, it is only stored through setPlaybackUrl.
                    if (!TextUtils.isEmpty(pushUrl)) {
                        if (!TextUtils.isEmpty(app.getSessionId())) {
                            app.setDownloading(true);

                            if (pushUrl.endsWith("target=_external")) {
                                AppUtils.openExternalLink(this, pushUrl);
                            } else {
                                Intent webIntent = new Intent(this, NotificationWebviewActivity.class);
                                webIntent.putExtra("WebViewUrl", pushUrl);
                                startActivity(webIntent);
                            }
                        } else {
                            app.setPlaybackUrl(pushUrl);
                        }
                    }
                    break;
                case 5:
                    showNotificationDialog(2, pushMessage, new SizeCallback() {
                        @Override
                        public void onSizeChanged(int tag, int what) {
                            onPointRefreshResult(tag, what);
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every badge change ends in updateBadges, so the app icon count stays in step with the tab
     * badges.
     */
    private void updateContentBadge(int count) {
        if (count > 0) {
            if (contentBadge != null) {
                contentBadge.setText(String.valueOf(count));
                contentBadge.show();
            }
        } else {
            if (contentBadge != null) {
                contentBadge.hide();
            }
        }
        updateBadges();
    }

    /**
     * The setbadge broadcast that reaches this method from this class is sent by DownloadSyncTask
     * after the service connects, so downloadManager is set on that path.
     */
    private void updateDownloadBadge() {
        int count = downloadManager.getVisibleCount();
        if (count > 0) {
            if (networkBadge != null) {
                networkBadge.setText(String.valueOf(count));
                networkBadge.show();
            }
        } else {
            if (networkBadge != null) {
                networkBadge.hide();
            }
        }
        updateBadges();
    }

    /**
     * Does nothing without a container or before SDK initialization. The container stays hidden
     * until a load succeeds, and banner.ad.loaded is broadcast once, 1000 ms after the first
     * success.
     */
    public void loadBannerAd() {
        if (bannerContainer == null)
            return;
        if (!sdkInitialized)
            return;

        bannerAdView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", this);

        MaxAdViewAdListener adViewAdListener = new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                bannerContainer.setVisibility(View.VISIBLE);

                if (!bannerShown) {
                    // Notify once that the banner has loaded.
                    Runnable task = () -> {
                        sendBroadcast(new Intent("com.security.videovault.banner.ad.loaded")
                                .setPackage("com.security.videovault"));
                    };
                    uiHandler.postDelayed(task, 1000);
                }

                bannerShown = true;
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
            }

            @Override
            public void onAdExpanded(MaxAd ad) {
            }
        };

        bannerAdView.setListener(adViewAdListener);

        // The height comes from the banner_height dimension, and the width matches the container.
        int bannerHeight = getResources().getDimensionPixelSize(R.dimen.banner_height);
        bannerAdView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                bannerHeight
        ));

        bannerAdView.setExtraParameter("adaptive_banner", "true"); // Adaptive banner
        bannerAdView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.white));
        bannerContainer.addView(bannerAdView);
        bannerContainer.setVisibility(View.GONE);
        
        bannerAdView.loadAd();
    }

    /**
     * Returns true when an extension term still needs agreeing: the user is not logged in, para39
     * is set, and no stored true exists under the key after the last "?" of para39. Example:
     * "page?term1" reads the key "term1"; with no "?" or a trailing one, the key stays empty.
     */
    public boolean isExtensionRequired() {
        if (app.isLoggedIn())
            return false;

        String extension = app.getStringSetting("para39", "");
        if (TextUtils.isEmpty(extension))
            return false;

        String agreementKey = "";
        if (extension.contains("?")) {
            if (extension.lastIndexOf("?") < extension.length() - 1)
                agreementKey = extension.substring(extension.lastIndexOf("?") + 1);
        }

        boolean agreed = PrefsHelper.getBoolean2(appContext, "MagicalGate", agreementKey, false);
        return !agreed;
    }

    /**
     * Skips loading while an interstitial is already loaded, that is, while isPremium is true.
     */
    public void loadInterstitialAd() {
        if (app.isPremium) {
            return;
        }

        interstitialAd.loadAd();
    }

    /**
     * Called when an info dialog built with this listener closes, which showInfoDialog does for
     * type 500; it brings the settings tab forward.
     */
    @Override
    public void onDismiss() {
        if (tabHost.getCurrentTab() != 3) {
            selectTab(3);
        }
    }

    /**
     * Destroys the view, removes it from its parent and hides the parent, so a later loadBannerAd
     * starts from a hidden container and adds a new view.
     */
    public void destroyBannerAd() {
        if (bannerAdView == null) {
            return;
        }

        bannerAdView.destroy();
        ViewGroup parent = (ViewGroup) bannerAdView.getParent();
        if (parent != null) {
            parent.removeView(bannerAdView);
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for media and storage permissions together in one system prompt. Either list may be
     * null; with both null, nothing is asked. Results come back in onRequestPermissionsResult
     * under permissionRequestCode.
     */
    public void requestPermissions2() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        ArrayList<String> mediaPermissions = FileNameUtils.getMediaPermissions(appContext);
        ArrayList<String> storagePermissions = FileNameUtils.getStoragePermissions(appContext);
        if (storagePermissions == null && mediaPermissions == null)
            return;

        ArrayList<String> newPermissions = new ArrayList<String>();
        if (mediaPermissions != null) {
            newPermissions.addAll(mediaPermissions);
        }
        if (storagePermissions != null) {
            newPermissions.addAll(storagePermissions);
        }
        // appContext holds this activity, as set in onCreate, which is why the cast holds.
        try {
            ((FrameTabActivity) appContext).requestPermissions(
                    newPermissions.toArray(new String[0]),
                    permissionRequestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as requestPermissions2 but for storage only. The storage.permission.action broadcast
     * and the retry dialog call it.
     */
    public void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        ArrayList<String> storagePermissions = FileNameUtils.getStoragePermissions(appContext);
        if (storagePermissions == null)
            return;

        try {
            ((FrameTabActivity) appContext).requestPermissions(
                    storagePermissions.toArray(new String[0]),
                    permissionRequestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the widget, the host and the highlight in step; onTabChanged also routes host-side tab
     * changes here.
     */
    public void selectTab(int tabIndex) {
        tabWidget.setCurrentTab(tabIndex);
        tabHost.setCurrentTab(tabIndex);
        highlightTab(tabIndex);
    }

    /**
     * One confirm dialog at a time: a call while one is showing is dropped along with its
     * callback. Back can cancel it, and it takes the full screen width.
     */
    protected void showConfirmDialog(String dialogTitle, String dialogText, String confirmText, String cancelText, ConfirmCallback confirmCallback) {
        try {
            if (confirmDialog != null) {
                if (confirmDialog.isShowing())
                    return;
            }

            Activity parent = null;
            if (getParent() == null) {
                parent = this;
            } else {
                parent = getParent();
            }

            confirmDialog = new ConfirmDialog(parent, R.style.Theme_Dialog, dialogTitle, dialogText, confirmText, cancelText, confirmCallback);
            confirmDialog.setCancelable(true);
            confirmDialog.show();

            Window window = confirmDialog.getWindow();

            if (window == null) {
                return;
            }

            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = ImageUtils.getScreenSize(this)[0];
            window.setAttributes(attributes);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 500 passes this activity as the dismiss listener, so closing that dialog switches to
     * the settings tab; other types get no listener.
     */
    protected void showInfoDialog(String dialogTitle, String dialogText, String dialogType) {
        try {
            if (infoDialog != null) {
                if (infoDialog.isShowing())
                    return;
            }

            Activity parent = null;
            if (getParent() == null) {
                parent = this;
            } else {
                parent = getParent();
            }

            if (dialogType.equals("500")) {
                infoDialog = new TitledMessageDialog(parent, R.style.Theme_Dialog, dialogTitle, dialogText, this);
            } else {
                infoDialog = new TitledMessageDialog(parent, R.style.Theme_Dialog, dialogTitle, dialogText);
            }
            infoDialog.setCancelable(false);
            infoDialog.show();

            Window window = infoDialog.getWindow();

            if (window == null) {
                return;
            }

            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = ImageUtils.getScreenSize(this)[0];
            window.setAttributes(attributes);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while an interstitial is loaded. Unless forced, para45 seconds (default 600) must
     * pass between attempts: 300000 ms after the last one, 300000 < 600000, so nothing is shown.
     * The time is recorded before the ready check, so an attempt counts even when no ad shows.
     */
    public void showFullScreenAd(boolean forceShow) {
        if (!app.isPremium) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        int interval = app.getIntSetting("para45", 600);

        if (!forceShow) {
            long elapsed = currentTime - lastFullScreenAdTime;
            if (elapsed < interval * 1000L) {
                return;
            }
        }

        lastFullScreenAdTime = currentTime;

        sendBroadcast(new Intent("com.security.videovault.resumetimer.all.webview").setPackage("com.security.videovault"));

        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        }
    }

    /**
     * Pauses the VLC player only when it is playing and records that in playerPaused, which
     * RewardListener reads to resume playback after a reward. The ad shows only if one is loaded.
     */
    public void showRewardedAdAndPause() {
        sendBroadcast(new Intent("com.security.videovault.resumetimer.all.webview").setPackage("com.security.videovault"));

        MediaPlayer audioPlayer = VlcPlayer.getMediaPlayer();
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
            playerPaused = true;
        }

        if (rewardedAd.isReady()) {
            rewardedAd.showAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_frame_tab);

        // appContext must be set before initAds and the permission requests, which all read it.
        appContext = this;

        // Bound before the tabs exist; the connection callback fills the static downloadManager
        // later.
        bindDownloadService();

        app = (VideoVaultApplication) getApplicationContext();
        app.setMainTab(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.security.videovault.app.exit");
        filter.addAction("com.security.videovault.device.regist.success");
        filter.addAction("com.security.videovault.extension.of.term.status");
        filter.addAction("com.security.videovault.base.push.show");
        filter.addAction("com.security.videovault.show.ad.webview");
        filter.addAction("com.security.videovault.show.full.screen.ad");
        filter.addAction("com.security.videovault.refresh.content.badge");
        filter.addAction("com.security.videovault.background.vault.exit");
        filter.addAction("com.security.videovault.url.scheme.action");
        filter.addAction("com.security.videovault.restore.scheme.action");
        filter.addAction("com.security.videovault.media.download.setbadge");
        filter.addAction("com.security.videovault.storage.permission.action");
        filter.addAction("com.security.videovault.tabbar.btn.color.changed");
        filter.addAction("com.security.videovault.fcm.token.changed");

        // Registered before setupTabs starts the tab activities, so broadcasts they send while
        // starting reach it.
        ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        FileStorage fileStorage = FileStorage.getInstance(this);
        fileStorage.createDirectories();

        tabHost = getTabHost();
        tabHost.setId(android.R.id.tabhost);
        tabHost.setOnTabChangedListener(this);

        tabWidget = tabHost.getTabWidget();
        tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
        tabDivider = (View) findViewById(R.id.v_tab_divider);

        bannerContainer = (FrameLayout) findViewById(R.id.banner_container);

        // Runs before the tabs are built. Banner loading waits for the SDK callback and needs
        // bannerContainer, found just above.
        initAds();

        app.initUserAgents();
        app.initEncryptedDomains();
        app.initContentTypes();
        app.initExtractors();
        app.initDomainLimits();

        setupTabs();
        setupTabBadges();
        setupControlPanel();
        setupPastePanel();

        // A throwaway WebView supplies the system's default user-agent string, which is stored
        // under userAgentString; the WebView is destroyed right after.
        WebView uaWebView = new WebView(this);
        String userAgent = uaWebView.getSettings().getUserAgentString();
        uaWebView.destroy();
        PrefsHelper.putString(this, "MagicalGate", "userAgentString", userAgent);

        requestPermissions2();

        // A non-empty getUserAgent value is shown as the migration dialog's message at start.
        String prevPurchasedId = app.getUserAgent();
        if (!TextUtils.isEmpty(prevPurchasedId)) {
            showMigrationDialog(getString(R.string.label_request_migration_title), prevPurchasedId, getString(R.string.label_request_migration_hint), getString(R.string.label_request_migration_descr));
        }
    }

    @Override
    protected void onDestroy() {
        // Handler callbacks are removed before the ads are destroyed, so no pending retry, reward
        // or banner task runs after this point.
        controlPager.clearOnPageChangeListeners();
        uiHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        rewardHandler.removeCallbacksAndMessages(null);
        destroyBannerAd();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        super.onDestroy();
        unbindDownloadService();

        Intent startIntent = new Intent();
        startIntent.setClass(this, AudioService.class);
        stopService(startIntent);
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped.
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes to app.getCurrentActivity and is consumed even when there is none, so
        // this activity never closes on back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Activity activeActivity = app.getCurrentActivity();
            if (activeActivity != null) {
                activeActivity.onKeyDown(keyCode, event);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Each permission is handled on its own. A denial with no rationale to show offers the app
        // settings page; a denial with rationale offers a retry. Only storage and media
        // permissions produce dialogs, and since showConfirmDialog drops calls while one is
        // showing, several denials give one dialog.
        if (requestCode == permissionRequestCode) {
            for (int i = 0, len = permissions.length; i < len; i++) {
                String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    boolean showRationale = shouldShowRequestPermissionRationale(permission);
                    String message = "";
                    boolean isStorage = android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) || android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) || android.Manifest.permission.READ_MEDIA_AUDIO.equals(permission) || android.Manifest.permission.READ_MEDIA_IMAGES.equals(permission) || android.Manifest.permission.READ_MEDIA_VIDEO.equals(permission);
                    if (!showRationale) {
                        if (isStorage) {
                            message = getString(R.string.string_permission_disabled_storage);
                        }
                        if (!TextUtils.isEmpty(message)) {
                            showConfirmDialog(getString(R.string.label_permission_denied), message, getString(R.string.label_ok), getString(R.string.label_cancel), new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    Intent starter = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    starter.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivityForResult(starter, 13213);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                    } else {
                        if (isStorage) {
                            message = getString(R.string.string_permission_denied_storage);
                            showConfirmDialog(getString(R.string.label_permission_denied), message, getString(R.string.label_permission_retry), getString(R.string.label_permission_sure), new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    requestStoragePermissions();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                    }
                } else {
                    // A granted write permission runs createDirectories again now that writing is
                    // allowed.
                    if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        FileStorage fileStorage = FileStorage.getInstance(appContext);
                        fileStorage.createDirectories();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Completes confirmFinishApp's exit when the movie player was running at confirmation.
        if (exitPending) {
            exitPending = false;
            finish();
            System.exit(0);
        }
    }

    /**
     * Hides the keyboard, then maps the tab tag back to its index by case-insensitive class name.
     * An unknown tag selects nothing.
     */
    @Override
    public void onTabChanged(String tabTag) {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
            int tabIndex = 0;
            for (int i = 0, len = tabClassNames.length; i < len; i++, tabIndex++) {
                String className = tabClassNames[i];
                if (className.equalsIgnoreCase(tabTag)) {
                    selectTab(tabIndex);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the setting badge. Without a purchased license, any of the offers below adds a
     * single 1, and each para84 entry adds one more. Example: para11 and para33 both equal to 1
     * give countId 2, hence 1, and three para84 entries make the badge show 4. With a license and
     * no para84 entries, the badge is hidden.
     */
    public void refreshBadgeCount() {
        JSONArray jsonArr = new JSONArray();
        // para84 defaults to an empty array, so without that setting it adds nothing.
        JSONArray dlgQuestions = app.getArraySetting("para84", jsonArr);

        if (!app.isLicensePurchased() || (dlgQuestions != null && dlgQuestions.length() > 0)) {
            int totalCount = 0;
            if (!app.isLicensePurchased()) {
                int gatePremium = app.getIntSetting("para11", 0);
                int gatePremiumForStage = app.getIntSetting("para13", 0);
                int isLicenseAgreement = app.getIntSetting("para15", 0);
                int isMissionCondition = app.getIntSetting("para33", 0);
                boolean isExtensionTerm = isExtensionRequired();
                int countId = 0;

                if (gatePremium == 1) {
                    countId++;
                }

                // The stage offer counts only after the first run and not on tablets.
                if (gatePremiumForStage == 1 && !app.isFirstRun() && !app.isTablet) {
                    countId++;
                }

                // The rewarded offer counts only while hasNetwork is true, which is cleared when
                // the play limit is hit, and an ad is loaded. rewardedAd must already exist, which
                // setupRewardedAd ensures on the paths that call this after SDK start.
                if (isLicenseAgreement == 1 && app.hasNetwork && rewardedAd.isReady()) {
                    countId++;
                }

                if (isMissionCondition == 1) {
                    countId++;
                }

                if (isExtensionTerm) {
                    countId++;
                }

                // Any available offer counts as a single item on the setting badge.
                totalCount = countId > 0 ? 1 : 0;
            }
            if (dlgQuestions != null && dlgQuestions.length() > 0) {
                totalCount += dlgQuestions.length();
            }
            if (totalCount > 0) {
                try {
                    if (settingBadge != null) {
                        settingBadge.setText(String.valueOf(totalCount));
                        settingBadge.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (settingBadge != null) {
                        settingBadge.hide();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                if (settingBadge != null) {
                    settingBadge.hide();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateBadges();
    }

    /**
     * These package-level accessors give RewardListener and ExtendTimeCallback the activity's
     * private state.
     */
    static VideoVaultApplication getApp(FrameTabActivity activity) {
        return activity.app;
    }

    static Context getAppContext(FrameTabActivity activity) {
        return activity.appContext;
    }

    static boolean isPlayerPaused(FrameTabActivity activity) {
        return activity.playerPaused;
    }

    static Handler getUiHandler(FrameTabActivity activity) {
        return activity.uiHandler;
    }

    static Handler getRewardHandler(FrameTabActivity activity) {
        return activity.rewardHandler;
    }

    static Runnable getRewardChangedTask(FrameTabActivity activity) {
        return activity.rewardChangedTask;
    }

    static void setPlayerPaused(FrameTabActivity activity, boolean paused) {
        activity.playerPaused = paused;
    }

    /**
     * Holds the two control pages, inflated once; they are never recreated, only detached and
     * re-attached.
     */
    protected class ControlPagerAdapter extends PagerAdapter {
        private final List<View> pages = new ArrayList<>();

        private ControlPagerAdapter() {
            LayoutInflater inflater = LayoutInflater.from(getAppContext(FrameTabActivity.this));
            View page1 = inflater.inflate(R.layout.layout_control_page1, null);
            View page2 = inflater.inflate(R.layout.layout_control_page2, null);
            this.pages.add(page1);
            this.pages.add(page2);
        }

        /**
         * Removes only the view from the container; the page stays in the list for reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (pages == null || pages.size() == 0)
                return;
            if (position < pages.size()) {
                container.removeView(pages.get(position));
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (pages == null || pages.size() == 0)
                return null;
            // A position past the end falls back to page 0. The parent check lets
            // setupControlPanel's direct calls and the pager's own calls share the same views.
            final View page = (position < pages.size()) ? pages.get(position) : pages.get(0);
            if (page.getParent() == null) container.addView(page);
            return page;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
        }
    }

    /**
     * Runs once per service connection. onPreExecute initializes the manager on the main thread,
     * doInBackground loads every saved download group into it, and onPostExecute broadcasts
     * setbadge so the network badge shows the count.
     */
    private class DownloadSyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            if (downloadManager != null) {
                downloadManager.initialize();
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            if (downloadManager != null) {
                MediaDatabase database = MediaDatabase.getInstance(getAppContext(FrameTabActivity.this));
                ArrayList<DownloadTask> tasks = database.getAllDownloadGroups();
                downloadManager.addTasks(tasks);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            sendBroadcast(new Intent("com.security.videovault.media.download.setbadge")
                    .setPackage("com.security.videovault"));
            super.onPostExecute(result);
        }
    }
}

/*
 * Base activity for screens hosted inside a StackActivityGroup tab group. onCreate resolves the
 * group and the application and registers a receiver for app-wide broadcasts; onResume then
 * re-syncs the banner margin, tab bar and navigation bar for the screen now in front.
 * setContentView inflates the layout and then wires the optional navigation bar, whose colours and
 * playing indicator follow preferences and application state. Purchases run from
 * openPurchaseScreen through onActivityResult to registerPurchase, which retries the server call
 * after five seconds and keeps receipts in preferences until it succeeds.
 */
package app.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import androidx.appcompat.app.AppCompatActivity;

import com.security.videovault.R;
import com.security.videovault.activity.content.MediaPickerActivity;
import com.security.videovault.activity.content.MoviePlayerActivity;
import com.security.videovault.activity.extra.PurchaseActivity;
import com.security.videovault.application.VideoVaultApplication;

import app.callback.ConfirmCallback;
import app.callback.ProgressCallback;
import app.dialog.ActionListDialog;
import app.dialog.ConfirmDialog;
import app.dialog.ListItemHolder;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.PurchaseDialog;
import app.dialog.TitledMessageDialog;
import app.media2.AppUtils;
import app.media2.FileNameUtils;
import app.media2.ImageUtils;
import app.media2.JsonHelper;
import app.media2.PrefsHelper;
import app.media2.TagLogger;
import app.media2.ThumbnailLoader;
import app.navigation.StackActivityGroup;
import app.network.ApiClient;

import org.json.JSONObject;

/**
 * Implements PurchaseDialog.TabEventListener through onPageEvent and MessageDialog.ButtonListener
 * through onButton1 and onButton2, so the activity itself is the listener that checkGuideApp
 * passes to showConfirmDialog.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements PurchaseDialog.TabEventListener, MessageDialog.ButtonListener
{
    /**
     * Application cast from getApplicationContext in onCreate; it is null before that, so no
     * method that uses it may run earlier.
     */
    protected VideoVaultApplication app = null;
    /**
     * Set to this in onCreate; the callbacks and ExtensionCallback use it as the context for
     * preferences and ApiClient.
     */
    public Context context = null;
    /**
     * Parent group when hosted in one; stays null when there is no parent or the parent is of
     * another type, because the failed cast is caught.
     */
    protected StackActivityGroup tabGroup = null;
    /**
     * Wrapper around the navigation_bar layout, rebuilt by setupNavBar on every setContentView;
     * null when the layout has none, and each nav bar method checks for that.
     */
    protected ListItemHolder navBar = null;
    protected ThumbnailLoader thumbnailLoader = null;
    /**
     * When true, onResume and onConfigurationChanged hide the tab widget and divider.
     */
    protected boolean fullScreen = false;
    protected int mode = 0;
    /**
     * Loading dialog shown while PurchaseActivity runs; cleared by cancelPurchaseHelper when the
     * result arrives.
     */
    protected LoadingDialog purchaseHelper;
    protected ActionListDialog infoDialog;
    /**
     * Dialog from showConfirmDialog; when this activity is the listener, either button dismisses
     * it through onButton1 or onButton2.
     */
    protected MessageDialog confirmDialog;
    protected ConfirmDialog alertDialog;
    protected TitledMessageDialog messageDialog;

    /**
     * Link opened by button 1 of the guide prompt; set from the server reply in checkGuideApp and
     * empty until then, in which case openGuideUrl does nothing.
     */
    private String guideUrl = "";

    /**
     * Class name of this activity, set on each onResume; while it is empty before the first
     * resume, the receiver ignores banner-loaded events.
     */
    protected String currentActivity = "";
    /**
     * Main-thread handler used for the delayed banner update and for purchase registration
     * retries.
     */
    protected Handler handler = new Handler();

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives events for the whole
     * life of the activity, including while it is paused or stopped.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch(action) {
                    case "com.security.videovault.select.content":
                        // Selection events are ignored when the current play source contains
                        // FromPlayList; otherwise the subclass hook onContentSelected runs.
                        if (!app.getPlayFrom().contains("FromPlayList")) {
                            onContentSelected();
                        }
                    break;
                    case "com.security.videovault.playing":
                        refreshNavBar();
                    break;
                    // Both colour actions share one handler, which re-reads both colours.
                    case "com.security.videovault.navigationbar.background.color.changed":
                    case "com.security.videovault.navigationbar.foreground.color.changed":
                        applyNavBarColors();
                    break;
                    case "com.security.videovault.banner.ad.loaded":
                        // Skipped until onResume has set currentActivity, and for any activity
                        // whose class name contains BrowserActivity.
                        if(!TextUtils.isEmpty(currentActivity)) {
                            if (!currentActivity.contains("BrowserActivity")) {
                                try {
                                    // Waits one second before recomputing margins;
                                    // updateBannerMargin reads the banner container's height,
                                    // which is 0 until a layout pass has run.
                                    handler.postDelayed(() -> updateMargin(), 1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    break;
                }
            }
        }

        private void updateMargin()
        {
            BaseActivity.this.updateBannerMargin();
        }
    };

    /**
     * Hook for subclasses, empty here; the receiver calls it when content is selected outside a
     * playlist.
     */
    public void onContentSelected()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Casting a null parent yields null; a parent of another type throws
            // ClassCastException, which is caught and leaves tabGroup null.
            tabGroup = (StackActivityGroup) getParent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        app = (VideoVaultApplication)this.getApplicationContext();
        context = this;

        TagLogger.getInstance(BaseActivity.class).debug("onCreate");

        // Five actions: content selection, playback state, banner loaded and the two navigation
        // bar colour changes.
        IntentFilter intentFilter = new IntentFilter();	   
	    intentFilter.addAction("com.security.videovault.select.content");
        intentFilter.addAction("com.security.videovault.playing");
        intentFilter.addAction("com.security.videovault.banner.ad.loaded");
        intentFilter.addAction("com.security.videovault.navigationbar.background.color.changed");
        intentFilter.addAction("com.security.videovault.navigationbar.foreground.color.changed");
	    this.registerReceiver(eventReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (eventReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, and the catch absorbs it.
                unregisterReceiver(eventReceiver);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling goes to the hosting group; with no group every key is reported as handled,
        // so this activity's default key handling does not run.
        if(tabGroup != null)
            return tabGroup.onKeyDown(keyCode, event);
        else
            return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TagLogger.getInstance(BaseActivity.class).debug("onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TagLogger.getInstance(BaseActivity.class).debug("onPause");
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        TagLogger.getInstance(BaseActivity.class).debug("onRestart");
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TagLogger.getInstance(BaseActivity.class).debug("onRestoreInstanceState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Marks this as the application's current activity each time it comes to the front.
        app.setCurrentActivity(this);

        // Recomputed on every resume because the banner and content views belong to the shared
        // main tab.
        updateBannerMargin();

        currentActivity = this.getClass().getName();

        // Full-screen activities hide the tab bar; other activities show it again after a
        // full-screen one has hidden it.
        setTabBarVisible(!fullScreen);

        // Brings the playing indicator in line with the current playback state.
        refreshNavBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TagLogger.getInstance(BaseActivity.class).debug("onSaveInstanceState");
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        TagLogger.getInstance(BaseActivity.class).debug("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TagLogger.getInstance(BaseActivity.class).debug("onStop");
    }

    @Override
    protected void onUserLeaveHint() {
        TagLogger.getInstance(BaseActivity.class).debug("onUserLeaveHint");
        super.onUserLeaveHint();
    }

    /**
     * Only this layout-id overload wires the navigation bar; setupNavBar needs the layout inflated
     * first so findViewById can find R.id.navigation_bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupNavBar();
        TagLogger.getInstance(BaseActivity.class).debug("setContentView");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies tab bar visibility after a configuration change handled in place, such as a
        // rotation.
        setTabBarVisible(!fullScreen);
    }

    /**
     * Passes a result to the hosting group instead of calling setResult; tabGroup must be
     * non-null.
     */
    protected void forwardActivityResult(final int requestCode, final Intent data, final boolean animate) {
        tabGroup.onNavigationChanged(requestCode, data, animate);
    }

    /**
     * Pops this activity off the group's stack instead of calling finish; tabGroup must be
     * non-null.
     */
    protected void forwardFinish(final boolean animate) {
        tabGroup.popActivity(null, animate);
    }

    /**
     * Opens the URL stored in setting para87 with ACTION_VIEW and returns silently when it is
     * empty; a failure to start an activity, such as no app handling the link, is caught.
     */
    public void openStoreLink()
    {
        String link = app.getStringSetting("para87", "");
        if(TextUtils.isEmpty(link)) {
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the info dialog and forgets it so the next show creates a fresh one.
     */
    protected void dismissInfoDialog()
    {
        if(infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
    }

    /**
     * Dismisses and clears the confirm dialog; does nothing when none is open.
     */
    protected void dismissConfirmDialog()
    {
        if(confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Button 1 of the guide prompt closes it and opens the guide link. requestCode is not read, so
     * every dialog opened with this activity as listener behaves the same way.
     */
    @Override
    public void onButton1(int requestCode) {
        dismissConfirmDialog();
        openGuideUrl();
    }

    private void openGuideUrl()
    {
        if(TextUtils.isEmpty(guideUrl)) {
            return;
        }
        FileNameUtils.openLink(this, guideUrl);
    }

    /**
     * Button 2 only closes the dialog.
     */
    @Override
    public void onButton2(int requestCode)
    {
        dismissConfirmDialog();
    }

    /**
     * Walks the view tree depth first and gives every view except EditText a touch listener that
     * hides the keyboard; EditText is skipped so tapping into a field does not close the keyboard
     * it opens. The listener returns false, so the touch still reaches the view's own handling.
     * Call it after inflation, since views added later get no listener.
     */
    protected void attachTouchHiding(View view)
    {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> { hideKeyboardOnTouch(v, event); return false; });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachTouchHiding(innerView);
            }
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves in place a keyboard that was shown with SHOW_FORCED.
     */
    private boolean hideKeyboardOnTouch(View v, MotionEvent e) {
        InputMethodManager in = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
    }

    /**
     * Builds navBar from the inflated layout, applies the stored colours and makes the wave
     * container open the movie player. A layout without navigation_bar leaves navBar null, so the
     * other nav bar methods return early.
     */
    protected void setupNavBar()
    {
        LinearLayout layout = (LinearLayout) findViewById(R.id.navigation_bar);
        if(layout == null) {
            navBar = null;
            return;
        }
        navBar = new ListItemHolder(layout);
        applyNavBarColors();
        if(navBar.waveContainer == null) {
            return;
        }
        navBar.waveContainer.setOnClickListener(view -> openMoviePlayer(view));
    }

    /**
     * The colours chosen in SettingColorActivity (MagicalGate NavigationBackgroundColor /
     * NavigationForegroundColor), or the layout's resource colours when none was chosen.
     */
    private void applyNavBarColors()
    {
        if(navBar == null) {
            return;
        }
        // The default colour is turned into a hex string, so the stored value and the fallback
        // both go through the same hexToColor parse.
        navBar.root.setBackgroundColor(AppUtils.hexToColor(PrefsHelper.getString2(this, "MagicalGate", "NavigationBackgroundColor",
                AppUtils.argbToHex(getResources().getColor(R.color.color_navigation_bar_background, getTheme())))));
        // The title and the right button share one foreground colour.
        int foreground = AppUtils.hexToColor(PrefsHelper.getString2(this, "MagicalGate", "NavigationForegroundColor",
                AppUtils.argbToHex(getResources().getColor(R.color.color_navigation_bar_title, getTheme()))));
        navBar.titleView.setTextColor(foreground);
        navBar.rightButton.setTextColor(foreground);
    }

    /**
     * Only brings back a player that is already running, and not while an ad is showing; the
     * PlayFrom extra FromHeader tells the player where the request came from.
     */
    private void openMoviePlayer(View view)
    {
        if(AppUtils.isActivityRunning(MoviePlayerActivity.class) &&
                !app.isAdShowing()) {
            Intent intent = new Intent(this, MoviePlayerActivity.class);
            intent.putExtra("PlayFrom", "FromHeader");
            startActivity(intent);
        }
    }

    /**
     * Only event type 3 is acted on: it opens the store link and schedules a bonus request.
     */
    @Override
    public void onPageEvent(int eventType)
    {
        if(eventType == 3) {
            scheduleBannerRefresh(true);
        }
    }

    /**
     * Opens the store link at once and, when show is true, runs requestExtension 60000 ms later.
     * Each call posts the task again, so three calls within a minute send three requests.
     */
    protected void scheduleBannerRefresh(boolean show)
    {
        openStoreLink();
        if(show) {
            delayHandler.postDelayed(bannerRefreshTask, 60000);
        }
    }

    private final Handler delayHandler = new Handler();
    /**
     * A single Runnable shared by every post from scheduleBannerRefresh.
     */
    private final Runnable bannerRefreshTask = () -> { requestExtension(); };

    /**
     * Sends the bonus-time request; ExtensionCallback stores the new use time and tells the user.
     */
    private void requestExtension()
    {
        ExtensionCallback callback = new ExtensionCallback(this);
        ApiClient apiClient = new ApiClient(context, callback);
        apiClient.addBonusFreeTime(2, "");
    }

    /**
     * Shows a non-cancelable ConfirmDialog with custom button texts and colours unless one is
     * already showing; its owner is the parent activity when hosted, otherwise this one. The width
     * from AppUtils.getDialogWidth is applied after show, and a null window leaves the default
     * size.
     */
    protected void showAlertDialog(final String title,
                                   final String description,
                                   final String ok,
                                   final String cancel,
                                   int oKTextColorId,
                                   int cancelTextColorId,
                                   ConfirmCallback okClick)
    {
        try {
            if(alertDialog != null && alertDialog.isShowing()) {
                return;
            }
            alertDialog = new ConfirmDialog(getParent() != null ? getParent() : this, R.style.Theme_Dialog,
                    title, description, ok, cancel, oKTextColorId, cancelTextColorId, okClick);
            alertDialog.setCancelable(false);
            alertDialog.show();
            Window dialogWindow = alertDialog.getWindow();
            if (dialogWindow == null) return;
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = AppUtils.getDialogWidth(this);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like showAlertDialog but passes empty ok and cancel texts and always uses the parent
     * activity as owner; returns while an alert dialog is still showing.
     */
    protected void showSimpleAlert(String title, String description, ConfirmCallback okClick)
    {
        try {
            if(alertDialog != null && alertDialog.isShowing()) {
                return;
            }
            alertDialog = new ConfirmDialog(getParent(), R.style.Theme_Dialog,
                    title, description, "", "", okClick);
            alertDialog.setCancelable(false);
            alertDialog.show();
            Window dialogWindow = alertDialog.getWindow();
            if (dialogWindow == null) return;
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = AppUtils.getDialogWidth(this);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the two-button MessageDialog unless one is showing; click receives the pressed button
     * along with requestCode. The window width is the first value from ImageUtils.getScreenSize
     * minus 10, so 1080 gives 1070.
     */
    protected void showConfirmDialog(final String title,
                                     final String description,
                                     final String btn1,
                                     final String btn2,
                                     MessageDialog.ButtonListener click,
                                     int requestCode) {
        try {
            if(confirmDialog != null && confirmDialog.isShowing()) {
                return;
            }
            confirmDialog = new MessageDialog(getParent(), R.style.Theme_Dialog,
                    title, description, btn1, btn2, click, requestCode);
            confirmDialog.setCancelable(false);
            confirmDialog.show();
            int[] margins= ImageUtils.getScreenSize(this);
            Window dialogWindow = confirmDialog.getWindow();
            if (dialogWindow == null) return;
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = margins[0] - 10;
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isHideButton controls both back-button and outside-touch dismissal: true lets the user close
     * the message either way, false blocks both.
     */
    protected void showMessageDialog(final String title,
                                     final String description,
                                     boolean isHideButton)
    {
        try {
            if(messageDialog != null && messageDialog.isShowing()) {
                return;
            }
            messageDialog = new TitledMessageDialog(getParent(), R.style.Theme_Dialog,
                    title, description);
            messageDialog.setCancelable(isHideButton);
            messageDialog.setCanceledOnTouchOutside(isHideButton);
            messageDialog.show();
            Window dialogWindow = messageDialog.getWindow();
            if (dialogWindow == null) return;
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = AppUtils.getDialogWidth(this);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the wave indicator from the application's playing state; does nothing without a nav bar
     * or wave container.
     */
    protected void refreshNavBar()
    {
        if(navBar != null) {
            if (navBar.waveContainer == null)
                return;
            navBar.setWavePlaying(app.getPlayingState());
        }
    }

    /**
     * Hides the loading dialog and drops the reference so a later startPurchaseFlow creates a new
     * one.
     */
    protected void cancelPurchaseHelper()
    {
        if(purchaseHelper != null) {
            purchaseHelper.hide();
            purchaseHelper = null;
        }
    }

    /**
     * Replaces any earlier loading dialog so only one is tracked; the tab group owns it when
     * present.
     */
    protected void startPurchaseFlow()
    {
        cancelPurchaseHelper();
        purchaseHelper = new LoadingDialog(tabGroup != null ? tabGroup : this);
        purchaseHelper.show();
    }

    /**
     * Handles only request code 28743, the code openPurchaseScreen uses, and removes the loading
     * dialog first whatever the outcome. Receipts are read only when the result code is
     * RESULT_CANCELED, and each of the two products is processed only when both its receipt and
     * its signature are non-empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 28743) {
            cancelPurchaseHelper();
            if(data == null) {
                return;
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                String res1 = data.getStringExtra("IabReceiptLmitRelease");
                String sig1 = data.getStringExtra("IabSignLmitRelease");
                boolean restored1 = data.getBooleanExtra("IabRestoreLmitRelease", false);
                if (!TextUtils.isEmpty(res1) && !TextUtils.isEmpty(sig1)) {
                    // The receipt is stored before registration, so it stays in preferences until
                    // registerPurchase succeeds and clears it.
                    saveReceipts("com.security.magicalgate.premium", res1, sig1, restored1);
                    registerPurchase("com.security.magicalgate.premium", res1, sig1, restored1);

                    // A premium receipt also zeroes settings para11, para15 and para33.
                    app.putIntSetting("para11", 0);
                    app.putIntSetting("para15", 0);
                    app.putIntSetting("para33", 0);
                }

                String res2 = data.getStringExtra("IabReceiptHideAd");
                String sig2 = data.getStringExtra("IabSignHideAd");
                boolean restored2 = data.getBooleanExtra("IabRestoreHideAd", false);
                if (!TextUtils.isEmpty(res2) && !TextUtils.isEmpty(sig2)) {
                    saveReceipts("com.security.magicalgate.hidead", res2, sig2, restored2);
                    registerPurchase("com.security.magicalgate.hidead", res2, sig2, restored2);
                }
            }
        }
    }

    /**
     * Retry entry point for the delayed post made while no session exists yet.
     */
    private void retryRegistration(final String productId, final String receipt, final String signature, final boolean restored)
    {
        registerPurchase(productId, receipt, signature, restored);
    }

    /**
     * Sends the receipt to the server through buyKeyResult, passing restored as 1 or 0, and
     * returns at once if any string is empty. app.isBeta is set true before the request and set
     * false in onProgress, in onFailure and at the end of a handled success.
     */
    protected void registerPurchase(final String productId, final String receipt, final String signature, final boolean restored)
    {
        if(TextUtils.isEmpty(productId) || TextUtils.isEmpty(receipt) || TextUtils.isEmpty(signature)) {
            return;
        }

        // No session yet: try again later
        if(TextUtils.isEmpty(app.getSessionId())) {
            // Retries every 5000 ms for as long as the session id stays empty; the lambda captures
            // the arguments, so each retry sends the same receipt.
            handler.postDelayed(() -> retryRegistration(productId, receipt, signature, restored), 5000);
            return;
        }

        app.isBeta = true;

        ApiClient apiClient = new ApiClient(context, new ProgressCallback() {
            @Override
            public void onSuccess(String api, String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                } catch(Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Stores the reply's para4 field as validUseTime.
                PrefsHelper.putInt(context, "MagicalGate", "validUseTime", JsonHelper.getIntSafe(jsonObject, "para4"));
                // Clearing the saved receipt marks it as registered; the matching application flag
                // is then set, ad removal for hidead and licence for premium.
                if(productId.equals("com.security.magicalgate.hidead")) {
                    saveReceipts("com.security.magicalgate.hidead", "", "", false);
                    app.setAdRemoved(true);
                } else if(productId.equals("com.security.magicalgate.premium")) {
                    saveReceipts("com.security.magicalgate.premium", "", "", false);
                    app.setLicensePurchased(true);
                }
                // The broadcast is limited to this app's package, so only its own receivers see
                // the registration success.
                sendBroadcast(new Intent("com.security.videovault.device.regist.success")
                        .setPackage("com.security.videovault"));
                app.isBeta = false;
            }

            @Override
            public void onProgress(String api, int progress) {
                app.isBeta = false;
            }

            @Override
            public void onFailure(String api) {
                // A failure schedules the same registration again after 5000 ms, with no limit on
                // attempts.
                handler.postDelayed(() -> register(productId, receipt, signature, restored), 5000);
                app.isBeta = false;
            }

            private void register(String productId, String receipt, String signature, boolean restored) {
                registerPurchase(productId, receipt, signature, restored);
            }
        });
        apiClient.buyKeyResult(productId, receipt, signature, (restored ? 1 : 0));
    }

    /**
     * Starts PurchaseActivity through the parent with request code 28743 and then shows the
     * loading dialog; onActivityResult removes that dialog when the code comes back.
     */
    protected void openPurchaseScreen(int purchaseType)
    {
        Intent dintent = new Intent();
        dintent.setClass(this, PurchaseActivity.class);
        dintent.putExtra("PurchaseType", purchaseType);
        dintent.setFlags(209715200);
        getParent().startActivityForResult(dintent, 28743);
        startPurchaseFlow();
    }

    /**
     * Hides the keyboard for the view's window and sets SOFT_INPUT_STATE_ALWAYS_HIDDEN so the
     * keyboard is not reopened when the window regains focus.
     */
    public void hideSoftKeyboard(View view)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * With ads removed, destroys the banner and sets the content's bottom margin to 0 if it is not
     * already 0. Otherwise it resets the banner's own bottom margin and gives the tab content a
     * MATCH_PARENT frame whose bottom margin equals the banner height, so a 150 px banner leaves
     * 150 px free under the content. A missing content or banner container ends the method early.
     */
    public void updateBannerMargin()
    {
        if(app.isAdRemoved()) {
            app.getMainTab().destroyBannerAd();
            if(app.getMainTab().tabContent == null) {
                return;
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) app.getMainTab().tabContent.getLayoutParams();
            if(params.bottomMargin == 0) {
                return;
            }
            params.bottomMargin = 0;
            app.getMainTab().tabContent.setLayoutParams(params);
        } else {
            if(app.getMainTab().bannerContainer == null) {
                return;
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) app.getMainTab().bannerContainer.getLayoutParams();
            if(params.bottomMargin != 0) {
                params.bottomMargin = 0;
                app.getMainTab().bannerContainer.setLayoutParams(params);
            }
            // Leave room for the banner below the content
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.bottomMargin = app.getMainTab().bannerContainer.getHeight();
            app.getMainTab().tabContent.setLayoutParams(params);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden tab widget and divider release their space;
     * each is changed only when it exists.
     */
    protected void setTabBarVisible(boolean visible)
    {
        TabWidget tabWidget = app.getMainTab().tabWidget;
        if(tabWidget != null) {
            app.getMainTab().tabWidget.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if(app.getMainTab().tabDivider != null) {
            app.getMainTab().tabDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the server for the guide prompt only while the stored guide_app_version is below
     * setting para27. guide_app_show is set true before the request and set back to false only
     * once the nested description parses. The reply's para60 field holds a JSON string that is
     * parsed a second time.
     */
    protected void checkGuideApp()
    {
        int version;
        version = PrefsHelper.getInt2(this.context, "MagicalGate",
                "guide_app_version", 0);
        if(version >= app.getIntSetting("para27", 0)) {
            return;
        }

        PrefsHelper.putBoolean(this.context, "MagicalGate",
                "guide_app_show", true);

        ProgressCallback callback;
        callback = new ProgressCallback() {
            @Override
            public void onSuccess(String api, String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                } catch(Exception e) {
                    e.printStackTrace();
                    return;
                }

                String newVersionDescription = JsonHelper.getStringSafe(jsonObject,
                        "para60");
                if(TextUtils.isEmpty(newVersionDescription)) {
                    return;
                }

                try {
                    jsonObject = new JSONObject(newVersionDescription);
                } catch(Exception e) {
                    e.printStackTrace();
                    return;
                }

                PrefsHelper.putBoolean(context, "MagicalGate",
                        "guide_app_show", false);

                String title = JsonHelper.getStringSafe(jsonObject, "guide_app_name");
                String message = JsonHelper.getStringSafe(jsonObject, "guide_app_desc");
                String url = JsonHelper.getStringSafe(jsonObject, "guide_app_url");

                // The URL is stored before the version check, so button 1 opens the newest link
                // even when the dialog is not shown again.
                setGuideUrl(BaseActivity.this, url);
                int newVersion = JsonHelper.getIntSafe(jsonObject, "update_ver");
                int oldVersion = PrefsHelper.getInt2(context, "MagicalGate",
                        "guide_app_version", 0);
                // With a stored version of 3 and an update_ver of 5, 5 is saved and the dialog
                // appears; a later reply with update_ver 5 stops here.
                if (oldVersion >= newVersion) {
                    return;
                }

                String pOkText = JsonHelper.getStringSafe(jsonObject, "guide_app_ok");
                String pCancelText = JsonHelper.getStringSafe(jsonObject, "guide_app_cancel");

                // Remember the version so the same guide is not shown again
                PrefsHelper.putInt(context, "MagicalGate",
                        "guide_app_version", newVersion);

                // The listener is this activity, so onButton1 opens guideUrl; requestCode -1 is
                // not read.
                showConfirmDialog(title, message, pOkText, pCancelText, BaseActivity.this, -1);
            }

            // Progress and failure are ignored, so guide_app_show stays true after a failed
            // request.
            @Override
            public void onProgress(String api, int progress) {
            }

            @Override
            public void onFailure(String api) {
            }
        };

        ApiClient apiClient = new ApiClient(context, callback);
        apiClient.getGuideAppInfo();
    }

    static void setGuideUrl(BaseActivity a, String url)
    {
        a.guideUrl = url;
    }

    static void saveReceiptsFor(BaseActivity a, final String productId, final String res, final String sig, final boolean restored) {
        a.saveReceipts(productId, res, sig, restored);
    }

    /**
     * Stores a receipt, signature and restore flag under separate keys for each of the two known
     * product IDs and ignores any other ID; writing empty strings marks a receipt as registered.
     * productId must be non-null.
     */
    private void saveReceipts(final String productId, final String res, final String sig, final boolean restored)
    {
        if(productId.equals("com.security.magicalgate.hidead")) {
            PrefsHelper.putString(context, "MagicalGate", "purchase_adoff_receipt", res);
            PrefsHelper.putString(context, "MagicalGate", "purchase_adoff_signature", sig);
            PrefsHelper.putBoolean(context, "MagicalGate", "purchase_adoff_restore", restored);
        } else if(productId.equals("com.security.magicalgate.premium")) {
            PrefsHelper.putString(context, "MagicalGate", "purchase_period_receipt", res);
            PrefsHelper.putString(context, "MagicalGate", "purchase_period_signature", sig);
            PrefsHelper.putBoolean(context, "MagicalGate", "purchase_period_restore", restored);
        }
    }

    /**
     * Starts MediaPickerActivity through the parent with request code 28760, passing mediaType and
     * the application's current video as the content extra.
     */
    protected void openMediaPicker(int mediaType)
    {
        Intent intent = new Intent();
        intent.setClass(this, MediaPickerActivity.class);
        intent.setFlags(209715200);
        intent.putExtra("MediaPickerType", mediaType);
        intent.putExtra("content", VideoVaultApplication.getInstance().getCurrentVideo());
        getParent().startActivityForResult(intent, 28760);
    }
}

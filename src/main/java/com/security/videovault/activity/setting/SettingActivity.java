/*
 * Shows the settings screen as a sectioned list whose rows are rebuilt from license state,
 * server-supplied parameters and local preferences, and routes row taps to other screens through
 * forwardActivityResult. buildItems refills the shared items list, and updateAdapter, refreshItems
 * and refreshItemView push that list into the ListView through SettingAdapter, which draws rows
 * with negative ids as section headers. onResume calls checkAuthorization, which fetches server
 * settings, merges them into the app's server parameters, stores the remaining time and rebuilds
 * the rows; the broadcasts registered in initViews trigger the same rebuild. While the license is
 * not purchased, countdownTask lowers the stored "validUseTime" once a second and rewrites the
 * expiration row, and a dialog accepts a migration code that resets the purchase flags.
 */
package com.security.videovault.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.dialog.EditTextDialog;

import com.security.videovault.R;
import com.security.videovault.customize.IOSSwitchButton;
import com.security.videovault.customize.RecycleExceptionImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import model.SettingItem;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient;

import app.callback.ConfirmCallback;
import app.callback.InputCallback;
import app.callback.ProgressCallback;

import compat.ColorCompat;

import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.JsonHelper;
import app.media2.PrefsHelper;
import app.media2.TimeFormatter;

/**
 * The activity's lifecycle ties the pieces together: onCreate inflates the layout and calls
 * initViews, onResume re-queries the server, and onDestroy unregisters the receiver and stops the
 * countdown.
 */
public class SettingActivity extends BaseActivity {
    // UI 控件
    private SettingItem expirationItem;
    private ListView listView = null;
    /**
     * Rows in display order. buildItems clears and refills this same list instead of replacing it,
     * and the adapter reads it directly, so changes show up only after notifyDataSetChanged or a
     * per-row rebind.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();

    /**
     * Created on the first updateAdapter call; refreshItems calls notifyDataSetChanged on it
     * without a null check, so initViews must run updateAdapter before any scheduled refresh
     * fires.
     */
    private SettingAdapter adapter = null;
    /**
     * Reset to false on every buildItems and set true only when the video reward status is 1 and
     * the reward is unused; while true the review row is hidden, and the value is passed to
     * scheduleBannerRefresh.
     */
    private boolean extendEnabled = false;
    /**
     * Keeps checkAuthorization from starting a second settings request while one is pending; it is
     * set true only when getSettingInfo reports that a request started, and the request callbacks
     * clear it.
     */
    private boolean authInProgress = false;
    /**
     * Bound to the thread that builds the activity, so deferred refreshes and the registration
     * re-poll run on the UI thread where the list can be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Each handled action ends in a row rebuild, either inline or deferred; the actions listed in
     * initViews must match these cases or a case never fires.
     */
    private final BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                // Registration can change the license state, so the countdown is restarted or
                // stopped before the rows are rebuilt.
                case "com.security.videovault.device.regist.success":
                    try {
                        if (!app.isLicensePurchased()) {
                            // Removing pending callbacks before posting keeps at most one
                            // countdown tick queued, so repeated broadcasts cannot make the time
                            // run down faster than once a second.
                            timerHandler.removeCallbacks(countdownTask);
                            timerHandler.postDelayed(countdownTask, 1000L);
                        } else {
                            timerHandler.removeCallbacks(countdownTask);
                        }
                        buildItems();
                        updateAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Reward and term-extension changes only affect which rows and badges appear, so a
                // plain rebuild is enough.
                case "com.security.videovault.video.reward.changed":
                case "com.security.videovault.extension.of.term.status":
                    try {
                        buildItems();
                        updateAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Purchase results are refreshed through scheduleRefresh, which defers the rebuild
                // to a later message instead of running it inside the receiver.
                case "com.security.videovault.did.purchase.limit.release":
                case "com.security.videovault.did.purchase.hide.advertisement":
                    scheduleRefresh();
                    break;
                // Uses the same request code and WebViewType extra as tapping the Q/A row in
                // handleItemClick.
                case "com.security.videovault.setting.show.qa.view":
                    try {
                        Intent toIntent = new Intent();
                        toIntent.putExtra("WebViewType", 1);
                        forwardActivityResult(28742, toIntent, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 倒计时相关
    private final Handler timerHandler = new Handler();
    // 创建Runnable
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Once the license is purchased the task returns without reposting itself, which ends
            // the loop.
            if (app.isLicensePurchased()) {
                // 有效期不限，停止计时器
                timerHandler.removeCallbacks(countdownTask);
                return;
            }
            // The remaining seconds live in the "MagicalGate" preferences, so the count survives
            // the activity being recreated; for example 3600 is stored back as 3599 and the row
            // then shows one less second.
            int validUseTime = PrefsHelper.getInt2(context, "MagicalGate", "validUseTime", 0);
            // At zero the value is left alone but the task still reposts itself every second, so
            // if the server later stores a new positive time the countdown resumes without being
            // restarted.
            if (validUseTime > 0) {
                validUseTime--;
                PrefsHelper.putInt(context, "MagicalGate", "validUseTime", validUseTime);
                // Only the expiration row is replaced and rebound, not the whole list.
                updateExpirationItem();

                // 停止当前的任务
                timerHandler.removeCallbacks(countdownTask);
                // 重新提交任务，延时1秒执行
                timerHandler.postDelayed(this, 1000L);
            } else {
                // 停止当前的任务
                timerHandler.removeCallbacks(countdownTask);
                // 重新提交任务，延时1秒执行
                timerHandler.postDelayed(this, 1000L);
            }
        }
    };

    private EditTextDialog currentDialog = null;//当前对话框，确保保证同时只有一个显示着

    /**
     * listView must be looked up before updateAdapter, because the first updateAdapter call sets
     * the new adapter on it; navBar comes from the base activity.
     */
    private void initViews() {
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.security.videovault.device.regist.success");
        filter.addAction("com.security.videovault.video.reward.changed");
        filter.addAction("com.security.videovault.extension.of.term.status");
        filter.addAction("com.security.videovault.did.purchase.limit.release");
        filter.addAction("com.security.videovault.did.purchase.hide.advertisement");
        filter.addAction("com.security.videovault.setting.show.qa.view");
        // Registered here and unregistered in onDestroy, so broadcasts are only handled while this
        // activity exists.
        registerReceiver(settingReceiver, filter);

        listView = (ListView) findViewById(R.id.lv_setting);
        buildItems();//构建设置项
        updateAdapter();

        navBar.setTitle(getString(R.string.label_setting));
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);

        // The countdown is only started for an unpurchased license; removing callbacks first
        // avoids a duplicate tick.
        if (!app.isLicensePurchased()) {
            timerHandler.removeCallbacks(countdownTask);
            timerHandler.postDelayed(countdownTask, 1000L);
        }
        // Queues a second rebuild after the current message, on top of the immediate one above.
        scheduleRefresh();
    }

    /**
     * validity is in seconds, and the largest non-zero unit picks the format. Example: 90061 gives
     * days = 1, so only the day label is used; 3725 gives days 0, hours 1, minutes 2, seconds 5,
     * so the hour format gets 1, 2, 5; 59 uses the seconds format. Zero or a negative value keeps
     * the "0" plus seconds label.
     */
    private String formatValidity(int validity) {
        String validityStr = "0" + getString(R.string.label_sec);
        if (validity > 0) {
            int days = validity / (24 * 60 * 60);
            // hours is not reduced modulo 24, but it is only used when days is 0, so it is then at
            // most 23.
            int hours = validity / (60 * 60);
            int minutes = (validity / 60) % 60;
            int seconds = validity % 60;
            if (days > 0) {
                validityStr = String.format(getString(R.string.label_some_days), days);
            } else if (hours > 0) {
                validityStr = String.format(getString(R.string.label_validity_period_hour), hours, minutes, seconds);
            } else if (minutes > 0) {
                validityStr = String.format(getString(R.string.label_validity_period_min), minutes, seconds);
            } else {
                validityStr = String.format(getString(R.string.label_validity_period_sec), seconds);
            }
        }

        return validityStr;
    }

    /**
     * Clearing the field after dismissing lets showTransferDialog open a new dialog.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * With more than one row, the adapter is notified and each visible row is also rebound in place
     * through refreshItemView.
     */
    private void refreshItems() {
        // Rebuilds the list first; adapter must already exist because it is dereferenced without a
        // check.
        buildItems();
        if (items.size() <= 1) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
            // Each position is rebound through refreshItemView; positions outside the visible
            // window give a null child, so getView inflates a detached view and nothing on screen
            // changes for them.
            for (int idx = 0; idx < items.size(); idx++)
                refreshItemView(idx);
        }
    }

    /**
     * Posts with a 1 ms delay so the rebuild runs after the current callback returns; each call
     * queues its own refresh and calls are not merged.
     */
    private void scheduleRefresh() {
        mainHandler.postDelayed(() -> refreshItems(), 1);
    }

    //刷新过期日期
    private void updateExpirationItem() {
        // The field stays null until buildItems has added an expiration row, which happens only
        // for an unpurchased license.
        if (expirationItem == null)
            return;
        int validUseTime = PrefsHelper.getInt2(this, "MagicalGate", "validUseTime", 0);
        final String validUseTimeString = formatValidity(validUseTime);
        // indexOf returns -1 once the field's item is no longer in the list, for example after a
        // rebuild with a purchased license, and then nothing is updated.
        int idx = items.indexOf(expirationItem);
        if (idx < 0)
            return;
        // Built with the same arguments as in buildItems, so the rebound row looks the same apart
        // from its time text; keep the two constructions in step.
        expirationItem = new SettingItem(15,
                getString(R.string.label_expiration_date),
                1,
                validUseTimeString,
                0, 0, R.drawable.setting_expirationdate);
        expirationItem.setContentColor(R.color.COLOR_RED);
        items.set(idx, expirationItem);
        refreshItemView(idx);
    }

    //查询服务器是否要升级
    private void checkAuthorization() {
        // While the app is still registering, the check is retried every 5 seconds (5 * 1000 ms)
        // instead of calling the server.
        if (app.registering) {
            mainHandler.postDelayed(() -> checkAuthorization(), 5 * 1000);
            return;
        }
        // No request is made while one is pending or when the license is both purchased and
        // authorized; the rows are only refreshed.
        if (authInProgress || (app.isLicensePurchased() && app.isAuthorized())) {
            scheduleRefresh();
        } else {
            ApiClient ac = new ApiClient(context, new ProgressCallback() {
                @Override
                public void onProgress(String message, int progress) {
                    authInProgress = false;
                }

                @Override
                public void onSuccess(String message, String body) {
                    JSONObject obj;
                    try {
                        // The body is parsed as JSON before anything is stored; a body that fails
                        // to parse returns here.
                        obj = new JSONObject(body);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    authInProgress = false;

                    // para9 equal to 1 sets the license as purchased; other values leave the
                    // current flag unchanged here, unlike the transfer dialog which sets it
                    // exactly.
                    int para9 = JsonHelper.getIntSafe(obj, "para9");
                    if (para9 == 1)
                        app.setLicensePurchased(true);//永久使用

                    // The stored remaining time is overwritten from para4 on every successful
                    // response, which the countdown then continues from.
                    PrefsHelper.putInt(context, "MagicalGate", "validUseTime", JsonHelper.getIntSafe(obj, "para4"));

                    //合并参数
                    Iterator<String> iterator = obj.keys();
                    Map<String, Object> structParams = app.getServerParams();
                    try {
                        while (iterator.hasNext()) {
                            // 获取当前的键(key)
                            String key = iterator.next();
                            Object value = obj.get(key);

                            if (key.equals("para30")) {
                                // parseInt throws on a non-numeric para30; the catch below then
                                // ends the whole loop, so keys not yet reached are not copied into
                                // the map.
                                int extendOfTermStatus = Integer.parseInt(value.toString());
                                // The old para30 is read before this key is put into the map in
                                // this pass, so the difference counts only newly granted
                                // extensions.
                                int oldExtendOfTermStatus = app.getIntSetting("para30", 0);
                                if ((extendOfTermStatus - oldExtendOfTermStatus) > 0) {
                                    //提示已延长
                                    int validUseTimeTemp = JsonHelper.getIntSafe(obj, "para32");
                                    // Each extension step is worth para32; for example para32 =
                                    // 86400 with the status rising from 1 to 3 gives 2 * 86400 =
                                    // 172800 seconds for formatDuration.
                                    validUseTimeTemp = validUseTimeTemp * (extendOfTermStatus - oldExtendOfTermStatus);
                                    String validUseTimeStringTemp = AppUtils.formatDuration(validUseTimeTemp, false);
                                    String extendMessage = String.format(app.getString(R.string.message_extend_success), validUseTimeStringTemp);
                                    if (!TextUtils.isEmpty(extendMessage)) {
                                        AppUtils.showToastAtOffset(app, extendMessage, Toast.LENGTH_SHORT);
                                    }
                                }
                            }

                            structParams.put(key, value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //判断是否在版本范围之间
                    int currentVersionCode = app.getIntSetting("para28", 0);
                    // The update prompt is shown at most once while app.updatePromptShown stays
                    // true; otherwise checkGuideApp from the base activity runs.
                    if (currentVersionCode == 1 && !app.updatePromptShown) {
                        //显示更新提示并跳转
                        showUpdateDialog();
                        app.updatePromptShown = true;
                    } else {
                        checkGuideApp();
                    }

                    //恢复购买
                    int backupPriority = app.getIntSetting("para10", 2);
                    if (backupPriority == 1) {
                        app.setAdRemoved(true);
                    } else if (backupPriority == 0) {
                        app.setAdRemoved(false);
                    }

                    // The rows are rebuilt after the merge so they reflect the new license flags
                    // and parameters.
                    buildItems();
                    updateAdapter();
                }

                @Override
                public void onFailure(String message) {
                    authInProgress = false;
                }
            });
            // authInProgress is raised only when getSettingInfo reports that the request started,
            // so a request that never starts does not block later checks.
            if (ac.getSettingInfo()) {
                authInProgress = true;
            }
        }
    }

    /**
     * The first call creates and attaches the adapter; later calls only notify it, since it reads
     * the shared items list.
     */
    private void updateAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new SettingAdapter();
            listView.setAdapter(adapter);
        }
    }

    /**
     * Rows are added in display order, and negative ids mark section headers that the adapter
     * draws differently; the switch in handleItemClick depends on the positive ids used here.
     */
    private void buildItems() {
        // Reloads reward state before isRewardUsed is read below.
        flushSettings();

        extendEnabled = false;
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }

        //在线优惠券
        JSONArray onlineCouponList = new JSONArray();
        // para84 defaults to an empty array, so a missing coupon setting adds no coupon rows.
        JSONArray discountInfo = app.getArraySetting("para84", onlineCouponList);

        //迁移码
        String restoreCode = PrefsHelper.getString2(context, "MagicalGate", "restore_code", "");
        // The top section appears when the license is unpurchased, coupons exist or a migration
        // code is stored; it opens with a header row that has id -1 and an empty title.
        if (!app.isLicensePurchased()
                || (discountInfo != null && discountInfo.length() > 0)
                || !TextUtils.isEmpty(restoreCode)
        ) {
            //header and purchase
            items.add(new SettingItem(-1,
                    "",
                    0,
                    "",
                    0, 0));
            //有效期
            if (!app.isLicensePurchased()) {
                int validUseTime = PrefsHelper.getInt2(this, "MagicalGate", "validUseTime", 0);
                final String validUseTimeString = formatValidity(validUseTime);
                // The field is only assigned here, so with a purchased license it keeps any
                // earlier instance that is no longer in items, and updateExpirationItem then finds
                // nothing.
                expirationItem = new SettingItem(15,
                        getString(R.string.label_expiration_date),
                        1,
                        validUseTimeString,
                        0, 0, R.drawable.setting_expirationdate);
                expirationItem.setContentColor(R.color.COLOR_RED);
                items.add(expirationItem);
            }

            //迁移码
            if (!TextUtils.isEmpty(restoreCode)) {
                items.add(new SettingItem(16,
                        getString(R.string.label_request_migration_title),
                        1,
                        "",
                        1, 0, R.drawable.setting_restorecode));
            }

            // A coupon missing both its language entry and the "en" fallback throws; the empty
            // catch then skips that coupon and every later one, while rows already added stay.
            try {
                if (discountInfo != null && discountInfo.length() > 0) {
                    for (int idx = 0; idx < discountInfo.length(); idx++) {
                        JSONObject discount = discountInfo.getJSONObject(idx);
                        if (discount.has("title") && discount.has("url")) {
                            JSONObject title = discount.getJSONObject("title");

                            // The title and the URL are each picked by the current language,
                            // falling back to "en" when the language key is absent.
                            String language = TimeFormatter.getLanguage();
                            String titleValue;
                            if (title.has(language)) {
                                titleValue = title.getString(language);
                            } else {
                                titleValue = title.getString("en");//缺省默认英文
                            }
                            JSONObject url = discount.getJSONObject("url");
                            String urlValue;
                            if (url.has(language)) {
                                urlValue = url.getString(language);
                            } else {
                                urlValue = url.getString("en");//缺省默认英文
                            }
                            // Coupon rows share id 100 and carry their URL; handleItemClick opens
                            // that URL either externally or in a web view.
                            SettingItem item = new SettingItem(100,
                                    titleValue,
                                    1,
                                    "",
                                    1, 0, R.drawable.setting_onlinecouponcode);
                            item.setUrl(urlValue);
                            item.setBadge(1);
                            items.add(item);
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }

        //setting_purchase
        items.add(new SettingItem(-2,
                getString(R.string.label_setting_purchase),
                0,
                "",
                0, 0, 0));

        //premium
        items.add(new SettingItem(1,
                getString(R.string.label_go_premium),
                1,
                "",
                1, 0, R.drawable.setting_gopremium));

        // The invitation and term-extension rows are only offered while the license is
        // unpurchased.
        if (!app.isLicensePurchased()) {
            //邀请码
            String invitationCode = app.getStringSetting("para29", "");
            if (!TextUtils.isEmpty(invitationCode)) {
                items.add(new SettingItem(3,
                        getString(R.string.label_invitation),
                        1,
                        "",
                        1, 0, R.drawable.setting_invitationcode));
            }

            int creditPurchaseStatus = app.getIntSetting("para11", 0);
            int extendsOfTermPromtionStatus = app.getIntSetting("para15", 0);
            int videoRewardStatus = app.getIntSetting("para13", 0);
            int extendsOfTermPromtionStatusForAdmob = app.getIntSetting("para33", 0);
            boolean videoRewardOfServerStatus = app.hasNetwork;
            // && binds tighter than ||, so the reward part reads (videoRewardStatus == 1 &&
            // !isRewardUsed()); network availability alone is enough to show the extend row.
            if (extendsOfTermPromtionStatusForAdmob == 1
                    || extendsOfTermPromtionStatus == 1
                    || creditPurchaseStatus == 1
                    || videoRewardStatus == 1 && !app.isRewardUsed()
                    || videoRewardOfServerStatus) {
                final SettingItem item = new SettingItem(4,
                        getString(R.string.label_expiration_extend),
                        1,
                        "",
                        1, 0, R.drawable.setting_expirationextend);
                // The badge is forced on for these cases; when only para15 is 1, the badge follows
                // app.extendBadgeVisible instead.
                if (creditPurchaseStatus == 1
                        || videoRewardStatus == 1 && !app.isRewardUsed()
                        || extendsOfTermPromtionStatusForAdmob == 1
                        || videoRewardOfServerStatus) {
                    item.setBadge(1);//有效期延长
                } else if (extendsOfTermPromtionStatus == 1) {//有效期延长
                    item.setBadge(app.extendBadgeVisible ? 1 : 0);//有效期延长
                }
                items.add(item);
            }

            if (videoRewardStatus == 1 && !app.isRewardUsed()) {
                extendEnabled = true;
            }
        }

        //Setting
        items.add(new SettingItem(-3,
                getString(R.string.label_setting),
                0,
                "",
                0, 0, 0));

        //setting_common
        items.add(new SettingItem(5,
                getString(R.string.label_setting_common),
                1,
                "",
                1, 0, R.drawable.setting_common));

        //setting_security
        items.add(new SettingItem(6,
                getString(R.string.label_security),
                1,
                "",
                1, 0, R.drawable.setting_security));

        //setting_animate
        items.add(new SettingItem(9,
                getString(R.string.label_setting_animate),
                1,
                "",
                1, 0, R.drawable.setting_animation));

        //setting_internet
        items.add(new SettingItem(8,
                getString(R.string.label_setting_browser),
                1,
                "",
                1, 0, R.drawable.setting_internet));

        //setting_download
        items.add(new SettingItem(7,
                getString(R.string.label_download),
                1,
                "",
                1, 0, R.drawable.setting_download));

        //other
        items.add(new SettingItem(-4,
                getString(R.string.label_setting_other),
                0,
                "",
                0, 0, 0));

        //help
        String helpUrl = app.getStringSetting("para35", "");
        String mozillaUrl = app.getStringSetting("para69", "");
        // Each link row (help, Q/A, terms, privacy) appears when either of its two URL settings is
        // non-empty.
        if (!TextUtils.isEmpty(helpUrl) || !TextUtils.isEmpty(mozillaUrl)) {
            items.add(new SettingItem(13,
                    getString(R.string.label_setting_help),
                    1,
                    "",
                    1, 0, R.drawable.setting_help));
        }

        //q/a
        String qaUrl = app.getStringSetting("para67", "");
        String mozillaUrlRf = app.getStringSetting("para71", "");
        if (!TextUtils.isEmpty(qaUrl) || !TextUtils.isEmpty(mozillaUrlRf)) {
            items.add(new SettingItem(11,
                    getString(R.string.label_setting_question_answer),
                    1,
                    "",
                    1, 0, R.drawable.setting_questionanswer));
        }

        //tos
        String tosUrl = app.getStringSetting("para68", "");
        String mozillaUrlAb = app.getStringSetting("para72", "");
        if (!TextUtils.isEmpty(tosUrl) || !TextUtils.isEmpty(mozillaUrlAb)) {
            items.add(new SettingItem(10,
                    getString(R.string.label_setting_terms_of_service),
                    1,
                    "",
                    1, 0, R.drawable.setting_policy));
        }

        //privacy
        String privacyUrl = app.getStringSetting("para36", "");
        String mozillaUrlPrivacy = app.getStringSetting("para70", "");
        if (!TextUtils.isEmpty(privacyUrl) || !TextUtils.isEmpty(mozillaUrlPrivacy)) {
            items.add(new SettingItem(14,
                    getString(R.string.label_setting_privacy),
                    1,
                    "",
                    1, 0, R.drawable.setting_privacy));
        }

        //review
        String reviewUrl = app.getStringSetting("para87", "");
        // The review row is left out while the reward extension is available, even if a review URL
        // is set.
        if (!extendEnabled) {
            if (!TextUtils.isEmpty(reviewUrl)) {
                items.add(new SettingItem(12,
                        getString(R.string.label_write_review),
                        1,
                        "",
                        1, 0, R.drawable.setting_writereview));
            }
        }
    }

    /**
     * Reads the activity's items list directly; the item id is just the position, so ids shift
     * whenever rows are added or removed.
     */
    private class SettingAdapter extends BaseAdapter {
        // 用于将XML文件转换为View对象
        private final LayoutInflater inflater;

        public SettingAdapter() {
            // 初始化布局加载器
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view-holder pattern: a new row inflates the layout and stores its looked-up
         * children in the tag, and a recycled row reuses them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItem item = null;
            // An out-of-range position leaves item null, and the view is returned without being
            // bound.
            if (items != null && position >= 0 && position < items.size()) {
                item = items.get(position);
            }
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.layout_setting_child_item, parent, false);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rlyt_setting_item);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_setting_title);
                holder.contentEdit = (EditText) convertView.findViewById(R.id.et_setting_content);
                holder.clearButton = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_clear);
                // The clear and forward bitmaps are loaded once per inflated row, not on every
                // bind.
                holder.clearButton.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.text_field_clear_btn));
                holder.iconView = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_icon);
                holder.gotoButton = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_setting_goto1);
                holder.gotoButton.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_small_normal));
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_setting_content);
                holder.switchButton = (IOSSwitchButton) convertView.findViewById(R.id.btn_switch_enable_disable);
                holder.switchButton.loadBitmaps(context, R.drawable.switch_btn_bg_green, R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
                holder.dividerTop = convertView.findViewById(R.id.v_divider_top);
                holder.dividerBottom = convertView.findViewById(R.id.v_divider_bottom);
                holder.badgeView = convertView.findViewById(R.id.tv_setting_badge);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // The switch bitmaps are reloaded on every reuse of a recycled row.
                holder.switchButton.loadBitmaps(context, R.drawable.switch_btn_bg_green, R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
            }

            if (item == null)
                return convertView;
            // Header rows get a grey background and a grey title, hide the icon, content and
            // controls, show both dividers and give the bottom divider no left margin.
            if (item.getId() < 0) {
                holder.itemLayout.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFefeff4, getTheme()));
                holder.titleView.setText(item.getTitle());
                holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                holder.titleView.setPadding(AppUtils.dpToPx(context, 10), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
                holder.contentEdit.setVisibility(View.GONE);
                holder.clearButton.setVisibility(View.GONE);
                holder.gotoButton.setVisibility(View.GONE);
                holder.contentView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.switchButton.setVisibility(View.GONE);
                holder.dividerTop.setVisibility(View.VISIBLE);
                holder.dividerTop.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                holder.dividerBottom.setVisibility(View.VISIBLE);
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.dividerBottom.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                holder.dividerBottom.setLayoutParams(lp);
                // Header rows get their own click handler, so a recycled row does not keep the
                // listener of the item it last showed.
                holder.itemLayout.setOnClickListener(v -> onRowClick(v));
            } else {
                // A disabled row is greyed and its badge hidden; an enabled row uses its own
                // content color or black, and shows the badge only when it is 1.
                if (item.getEnabled() == 0) {
                    holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                    holder.contentView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                    holder.switchButton.setEnabled(false);
                    holder.badgeView.setVisibility(View.INVISIBLE);
                } else {
                    if (item.getContentColor() != 0) {
                        holder.contentView.setTextColor(ColorCompat.getColor(getResources(), item.getContentColor(), getTheme()));
                    } else {
                        holder.contentView.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                    }
                    if (item.getBadge() == 1) {
                        holder.badgeView.setVisibility(View.VISIBLE);
                    } else {
                        holder.badgeView.setVisibility(View.INVISIBLE);
                    }
                    holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                    holder.switchButton.setEnabled(true);
                }
                // Every visibility, color and margin is set again on each bind because row views
                // are recycled between headers and items; a skipped property would carry over from
                // the previous row.
                holder.itemLayout.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.transparent, getTheme()));
                holder.titleView.setText(item.getTitle());
                holder.titleView.setPadding(AppUtils.dpToPx(context, 20), AppUtils.dpToPx(context, 12), 0, AppUtils.dpToPx(context, 12));
                holder.contentEdit.setVisibility(View.VISIBLE);
                holder.clearButton.setVisibility(View.VISIBLE);
                holder.gotoButton.setVisibility(View.VISIBLE);
                holder.contentView.setVisibility(View.VISIBLE);
                holder.switchButton.setVisibility(View.GONE);
                holder.dividerTop.setVisibility(View.GONE);
                holder.dividerBottom.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
                lp.setMargins(AppUtils.dpToPx(context, 20), 0, 0, 0);
                holder.dividerBottom.setLayoutParams(lp);
                // An icon of -1 hides the icon view; any other value is loaded as a drawable
                // resource.
                if (item.getIcon() == -1) {
                    holder.iconView.setVisibility(View.GONE);
                } else {
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setImageBitmap(ImageUtils.loadMutableResource(context, item.getIcon()));
                }
                // item is assigned conditionally and so is not effectively final; this copy lets
                // the lambda capture it.
                SettingItem _item = item;
                holder.itemLayout.setOnClickListener(v -> onItemClick(_item, v));
                // Display type 0 shows the content in the edit field without the forward arrow;
                // any other type shows the arrow plus the content in the text view, which is how
                // the expiration row's red time is drawn.
                if (item.getDisplayType() == 0) {
                    holder.gotoButton.setVisibility(View.GONE);
                    holder.contentView.setVisibility(View.GONE);
                    String content = item.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        holder.contentEdit.setVisibility(View.VISIBLE);
                        holder.contentEdit.setText(content);
                        if (item.getContentColor() != 0) {
                            holder.contentEdit.setTextColor(ColorCompat.getColor(getResources(), item.getContentColor(), getTheme()));
                        } else {
                            holder.contentEdit.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                        }
                        holder.clearButton.setVisibility(View.GONE);
                        // For the expiration row the field is made read-only and given a right
                        // margin.
                        if (item.getId() == 15) {//有效期
                            holder.contentEdit.setEnabled(false);
                            RelativeLayout.LayoutParams layoutParams =
                                    (RelativeLayout.LayoutParams) holder.contentEdit.getLayoutParams();
                            layoutParams.setMargins(0, 0,
                                    context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
                            holder.contentEdit.setLayoutParams(layoutParams);
                        }
                    } else {
                        holder.contentEdit.setVisibility(View.GONE);
                        holder.clearButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.gotoButton.setVisibility(View.VISIBLE);
                    holder.contentEdit.setVisibility(View.GONE);
                    holder.clearButton.setVisibility(View.GONE);
                    String content = item.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        holder.contentView.setVisibility(View.VISIBLE);
                        holder.contentView.setText(content);
                    } else {
                        holder.contentView.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }

        private void onRowClick(View view) {
        }

        private void onItemClick(SettingItem item, View view) {
            handleItemClick(item);
        }

        /**
         * Disabled rows and headers are ignored; otherwise the id selects a request code for
         * forwardActivityResult, and web pages also get a WebViewType extra.
         */
        private void handleItemClick(SettingItem item) {
            if (item == null)
                return;
            if (item.getEnabled() == 0)
                return;
            if (item.getId() < 0)
                return;
            switch (item.getId()) {
                case 1://Premium
                    forwardActivityResult(28748, null, false);
                    break;
                case 3://Invitation
                    forwardActivityResult(28750, null, false);
                    break;
                case 4://Expiration Extend
                    forwardActivityResult(28751, null, false);
                    break;
                case 5://Common
                    forwardActivityResult(28737, null, false);
                    break;
                case 6://Security
                    forwardActivityResult(28752, null, false);
                    break;
                case 7://Download
                    forwardActivityResult(28753, null, false);
                    break;
                case 8://Browser
                    forwardActivityResult(28754, null, false);
                    break;
                case 9://Animate
                    forwardActivityResult(28755, null, false);
                    break;
                // Terms and privacy share request code 28741 and differ only in WebViewType, 0 or
                // 3.
                case 10://Term Of Service
                {
                    Intent toIntent = new Intent();
                    toIntent.putExtra("WebViewType", 0);
                    forwardActivityResult(28741, toIntent, true);
                }
                break;
                case 11://Question	Answer
                {
                    Intent toIntent = new Intent();
                    toIntent.putExtra("WebViewType", 1);
                    forwardActivityResult(28742, toIntent, true);
                }
                break;
                case 12://Review
                {
                    // Does the same as page event 3 in onPageEvent.
                    scheduleBannerRefresh(extendEnabled);
                }
                break;
                case 13://Help
                {
                    Intent toIntent = new Intent();
                    toIntent.putExtra("WebViewType", 2);
                    forwardActivityResult(28744, toIntent, true);
                }
                break;
                case 14://Privacy
                {
                    Intent toIntent = new Intent();
                    toIntent.putExtra("WebViewType", 3);
                    forwardActivityResult(28741, toIntent, true);
                }
                break;
                case 16://request migration
                {
                    // The stored migration code is read when the row is tapped and prefilled in
                    // the dialog.
                    String restoreCode = PrefsHelper.getString2(context, "MagicalGate", "restore_code", "");
                    showTransferDialog(getString(R.string.label_request_migration_title),
                            restoreCode,
                            getString(R.string.label_request_migration_hint),
                            getString(R.string.label_request_migration_descr)
                    );
                }
                break;
                case 100:
                    if (!TextUtils.isEmpty(item.getUrl())) {
                        // A URL ending in "target=_external" is opened outside the app; any other
                        // is opened in an in-app web view with the coupon title and URL.
                        if (item.getUrl().endsWith("target=_external")) {
                            AppUtils.openExternalLink(context, item.getUrl());
                        } else {
                            Intent toIntent = new Intent();
                            toIntent.putExtra("WebViewType", 4);
                            toIntent.putExtra("WebViewTitle", item.getTitle());
                            toIntent.putExtra("WebViewURL", item.getUrl());
                            forwardActivityResult(28759, toIntent, true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        private class ViewHolder {
            RelativeLayout itemLayout;
            RecycleExceptionImageView iconView;
            TextView titleView;
            EditText contentEdit;
            TextView contentView;
            IOSSwitchButton switchButton;
            RecycleExceptionImageView clearButton;
            RecycleExceptionImageView gotoButton;
            View dividerTop;
            View dividerBottom;
            View badgeView;
        }
    }

    /**
     * Converts a list position to a child index by subtracting the first visible position, then
     * lets getView rebind that child in place. Example: first visible 3 and position 5 give child
     * 2. Errors are only printed.
     */
    private void refreshItemView(int position) {
        try {
            int firstVisiblePos = listView.getFirstVisiblePosition();
            View convertView = listView.getChildAt(position - firstVisiblePos);
            listView.getAdapter().getView(position, convertView, listView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one dialog can be open at a time; the parent activity is used as the context when there
     * is one.
     */
    private void showTransferDialog(String dialogTitle, String dialogContent, String dialogHint, String alertMsg) {
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                return;
            }
            currentDialog = new EditTextDialog(getParent() == null ? this : getParent(),
                    R.style.Theme_EditDialog,
                    dialogTitle,
                    dialogContent,
                    dialogHint,
                    new InputCallback() {
                        @Override
                        public void onInput(String text) {
                            // Dismissing first clears currentDialog, so a new dialog can open
                            // while the request runs.
                            dismissDialog();//首先清除当前对话框
                            // 处理点击确定后的逻辑
                            if (TextUtils.isEmpty(text)) {
                                //显示错误信息
                                AppUtils.showToastAtOffset(context,
                                        getString(R.string.message_transfer_id_incorrect),
                                        Toast.LENGTH_SHORT);
                                return;
                            }
                            ApiClient apiClient = new ApiClient(context, new ProgressCallback() {
                                // A progress callback is treated as a failure and shows the
                                // failure toast.
                                public void onProgress(String message, int progress) {
                                    AppUtils.showToastAtOffset(context,
                                            getString(R.string.message_transfer_operation_failed),
                                            Toast.LENGTH_SHORT);
                                }

                                public void onSuccess(String message, String body) {
                                    JSONObject resultObject;
                                    try {
                                        resultObject = new JSONObject(body);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    int operationResult = JsonHelper.getIntSafe(resultObject, "status");
                                    // Any status other than 0 counts as a failure and changes no
                                    // flags.
                                    if (operationResult != 0) {
                                        AppUtils.showToastAtOffset(context,
                                                getString(R.string.message_transfer_operation_failed),
                                                Toast.LENGTH_SHORT);
                                        return;
                                    }

                                    int para9 = JsonHelper.getIntSafe(resultObject, "para9");
                                    // Unlike checkAuthorization, both flags are set exactly from
                                    // the response, so a successful transfer can also clear them.
                                    app.setLicensePurchased(para9 == 1);//永久可用标识
                                    int para10 = JsonHelper.getIntSafe(resultObject, "para10");
                                    app.setAdRemoved(para10 == 1);

                                    AppUtils.showToastAtOffset(context,
                                            getString(R.string.message_transfer_operation_success),
                                            Toast.LENGTH_SHORT);

                                    //清空迁移码
                                    PrefsHelper.putString(context, "MagicalGate", "restore_code", "");

                                    scheduleRefresh();
                                }

                                public void onFailure(String message) {
                                    AppUtils.showToastAtOffset(context,
                                            getString(R.string.message_transfer_operation_failed),
                                            Toast.LENGTH_SHORT);
                                }
                            });
                            // The request result arrives only through the callbacks above.
                            apiClient.restorePrevPurchase(text);
                        }

                        @Override
                        public void onCancel() {
                            dismissDialog();//首先清除当前对话框
                            // 处理点击取消后的逻辑
                        }
                    });
            // The window width and gravity are set after show.
            currentDialog.setMessage(alertMsg);
            currentDialog.show();
            Window dialogWindow = currentDialog.getWindow();
            WindowManager.LayoutParams dialogParams = dialogWindow.getAttributes();
            dialogParams.width = AppUtils.getDialogWidth(SettingActivity.this);
            dialogWindow.setAttributes(dialogParams);
            dialogWindow.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpdateDialog() {
        showSimpleAlert(getString(R.string.label_notification),
                getString(R.string.message_update_new_version),
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Confirming opens the store link; cancelling does nothing.
                        openStoreLink();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void flushSettings() {
        app.reloadRewardState();
    }

    @Override
    public void onPageEvent(int pageEvent) {
        // Only page event 3 is handled; other events are ignored.
        switch (pageEvent) {
            case 3:
                scheduleBannerRefresh(extendEnabled);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initViews needs the layout set above so that the list view can be found.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, hence the try.
        try {
            if (settingReceiver != null) {
                unregisterReceiver(settingReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 停止倒计时计时器
        timerHandler.removeCallbacks(countdownTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen re-queries the server unless the early exits in
        // checkAuthorization apply.
        checkAuthorization();
    }
}

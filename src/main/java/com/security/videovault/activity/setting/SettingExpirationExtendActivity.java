/*
 * Shows a list of ways to extend the app's usage term and handles taps on them, building the list
 * from integer switches in the app settings. Each onResume posts refreshItems, which rebuilds
 * items through buildItems and gives them to ItemAdapter. The adapter draws section headers
 * (negative id) and action rows, and sends taps on action rows to handleItem, which picks an
 * action by item id. A receiver registered in initViews rebuilds the list on a term-status
 * broadcast, redraws the ad row when reward state changes, and asks the server for bonus time
 * after a tweet succeeds. A successful bonus call stores the new valid use time, clears the
 * setting that offered the option, and sends the term-status broadcast, which rebuilds the list
 * without that row.
 */
package com.security.videovault.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import app.callback.InputCallback;
import app.callback.ProgressCallback;
import compat.ColorCompat;
import app.dialog.EditTextDialog;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.JsonHelper;
import app.media2.PrefsHelper;
import model.SettingItem;
import app.network.ApiClient;

import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.customize.IOSSwitchButton;
import com.security.videovault.customize.RecycleExceptionImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingExpirationExtendActivity extends BaseActivity {
    private ListView listView = null;
    /**
     * Backing list for ItemAdapter. A list index equals the list row position, which refreshRow
     * relies on. buildItems clears and refills it in place, so the adapter keeps holding the same
     * list object.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();
    private ItemAdapter adapter = null;
    /**
     * Set to true only when buildItems adds the review row, and nothing in this class sets it back
     * to false. It is passed to scheduleBannerRefresh when the review row is tapped.
     */
    private boolean reviewAdded = false;
    /**
     * Holds at most one invite dialog. It is dismissed and nulled before a new one is built, after
     * valid input, and on cancel.
     */
    private EditTextDialog inviteDialog;

    /**
     * These hold the exact objects placed in items, so the update methods can find their rows with
     * indexOf. Each update method reassigns its field to the replacement object, so the next
     * lookup still finds the row.
     */
    private SettingItem adShowItem;
    private SettingItem reviewItem;

    /**
     * Created while the activity is constructed on the main thread, so the posted refreshItems
     * runs on the UI thread and may touch the list view.
     */
    private final Handler handler = new Handler();

    /**
     * Caches a row's child views on the row's tag, so a recycled row is rebound without calling
     * findViewById again.
     */
    private static class ViewHolder {
        RelativeLayout rowLayout;
        TextView titleView;
        EditText inputField;
        RecycleExceptionImageView clearButton;
        RecycleExceptionImageView gotoButton;
        TextView contentView;
        IOSSwitchButton switchButton;
        View dividerTop;
        View dividerBottom;
        View badgeView;
    }

    /**
     * Registered in initViews and unregistered in onDestroy. Broadcasts are handled only while the
     * activity exists.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent || null == intent.getAction())
                return;

            String action = intent.getAction();
            // Actions are first mapped to a small code. An action outside the four cases keeps -1,
            // so the second switch does nothing for it.
            int actionType = -1;

            switch (action) {
                case "com.security.videovault.extension.of.term.status":
                    actionType = 0;
                    break;
                case "com.security.videovault.video.reward.changed":
                    actionType = 1;
                    break;
                case "com.security.videovault.tweet.success":
                    actionType = 2;
                    break;
                case "com.security.videovault.tweet.failed":
                    actionType = 3;
                    break;
            }

            switch (actionType) {
                case 0:
                    try {
                        // Another screen may have changed the switches, so the whole list is
                        // rebuilt from the current settings. An exception is only printed, which
                        // leaves the previous rows on screen.
                        buildItems();
                        refreshAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    // Only the ad row depends on network and rewarded-ad readiness, so only that
                    // row is replaced and redrawn.
                    updateAdShowItem();
                    break;

                case 2:
                    // startPurchaseFlow runs before the request is sent. Every callback below,
                    // onProgress included, calls cancelPurchaseHelper to end it.
                    startPurchaseFlow();

                    // add twitter action
                    new ApiClient(SettingExpirationExtendActivity.this.context, new ProgressCallback() {

                        @Override
                        public void onProgress(String message, int percentDone) {
                            cancelPurchaseHelper();
                        }

                        @Override
                        public void onSuccess(String message, String body) {
                            cancelPurchaseHelper();
                            JSONObject result;
                            try {
                                // A body that is not a JSON object stops here, after
                                // cancelPurchaseHelper has already run. Nothing is stored and no
                                // toast is shown.
                                result = new JSONObject(body);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            // The para4 value from the response becomes the new valid use time in
                            // the MagicalGate preferences. The twitter flag records that this
                            // bonus was used.
                            int validUseTime = JsonHelper.getIntSafe(result, "para4");
                            PrefsHelper.putInt(SettingExpirationExtendActivity.this.context, "MagicalGate", "validUseTime", validUseTime);
                            PrefsHelper.putBoolean(SettingExpirationExtendActivity.this.context, "MagicalGate", "twitter", true);

                            // Setting para11 to 0 removes the tweet row on the next rebuild,
                            // because buildItems adds row 23 only when para11 is 1.
                            app.putIntSetting("para11", 0);
                            String format = app.getString(R.string.message_extend_success);
                            // The toast reports the bonus length from para12, which defaults to
                            // 86400 when unset, formatted with the second argument false. The list
                            // rows use true for the same kind of value.
                            String msg = String.format(format, AppUtils.formatDuration(app.getIntSetting("para12", 86400), false));
                            AppUtils.showToastAtOffset(app, msg, Toast.LENGTH_SHORT);
                            // setPackage limits delivery to this app. This activity's own receiver
                            // gets the broadcast as code 0 and rebuilds the list.
                            SettingExpirationExtendActivity.this.sendBroadcast(new Intent("com.security.videovault.extension.of.term.status").setPackage("com.security.videovault"));
                        }

                        @Override
                        public void onFailure(String error) {
                            cancelPurchaseHelper();
                        }
                    }).addBonusFreeTime(1, "");
                    break;

                case 3:
                    break;
            }
        }
    };

    /**
     * Reads the activity's items field directly, so changes made by buildItems show after
     * notifyDataSetChanged or refreshRow.
     */
    private class ItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        ItemAdapter() {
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
            // The position serves as the id, so ids are not stable across rebuilds.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            SettingItem item;

            // If the position is out of range, the row is still created or reused but returned
            // unbound below.
            if (items != null && position >= 0 && position < items.size()) {
                item = items.get(position);
            } else {
                item = null;
            }

            // A new row inflates the layout, looks up its children once, and loads the clear and
            // forward bitmaps. A recycled row keeps those.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.layout_setting_child_item, parent, false);

                viewHolder.rowLayout = convertView.findViewById(R.id.rlyt_setting_item);
                viewHolder.titleView = convertView.findViewById(R.id.tv_setting_title);
                viewHolder.inputField = convertView.findViewById(R.id.et_setting_content);
                viewHolder.clearButton = convertView.findViewById(R.id.iv_clear);
                viewHolder.clearButton.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.text_field_clear_btn));
                viewHolder.gotoButton = convertView.findViewById(R.id.iv_setting_goto1);
                viewHolder.gotoButton.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_small_normal));
                viewHolder.contentView = convertView.findViewById(R.id.tv_setting_content);
                viewHolder.switchButton = convertView.findViewById(R.id.btn_switch_enable_disable);
                viewHolder.switchButton.loadBitmaps(
                        context,
                        R.drawable.switch_btn_bg_green,
                        R.drawable.switch_btn_bg_white,
                        R.drawable.switch_btn_normal,
                        R.drawable.switch_btn_pressed
                );
                viewHolder.dividerTop = convertView.findViewById(R.id.v_divider_top);
                viewHolder.dividerBottom = convertView.findViewById(R.id.v_divider_bottom);
                viewHolder.badgeView = convertView.findViewById(R.id.tv_setting_badge);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // The switch bitmaps are reloaded on every bind of a recycled row, not only when
                // the row is first created.
                viewHolder.switchButton.loadBitmaps(
                        context,
                        R.drawable.switch_btn_bg_green,
                        R.drawable.switch_btn_bg_white,
                        R.drawable.switch_btn_normal,
                        R.drawable.switch_btn_pressed
                );
            }

            if (item == null) {
                return convertView;
            }

            // A negative id marks a section header. buildItems always puts one with id -100 at the
            // top. Rows are recycled, so each branch sets every visibility, color, padding, margin
            // and listener that the other branch changes.
            if (item.getId() < 0) {
                // item group section
                viewHolder.rowLayout.setBackgroundColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FFefeff4, getTheme()));

                viewHolder.titleView.setText(item.getTitle());
                viewHolder.titleView.setTextColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                viewHolder.titleView.setPadding(AppUtils.dpToPx(context, 10f),
                        AppUtils.dpToPx(context, 10f), 0, AppUtils.dpToPx(context, 10f));

                viewHolder.inputField.setVisibility(View.GONE);
                viewHolder.gotoButton.setVisibility(View.GONE);
                viewHolder.contentView.setVisibility(View.GONE);
                viewHolder.switchButton.setVisibility(View.GONE);

                viewHolder.dividerTop.setVisibility(View.VISIBLE);
                viewHolder.dividerTop.setBackgroundColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                viewHolder.dividerBottom.setVisibility(View.VISIBLE);

                viewHolder.badgeView.setVisibility(View.INVISIBLE);

                viewHolder.dividerBottom.setBackgroundColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                // The header's bottom divider has zero margins and spans the full width. Action
                // rows reset this margin to a 20dp left inset.
                RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams) viewHolder.dividerBottom.getLayoutParams();
                bottomLayoutParams.setMargins(0, 0, 0, 0);
                viewHolder.dividerBottom.setLayoutParams(bottomLayoutParams);

                // The empty listener replaces any handleClick listener left on a recycled action
                // row, so tapping a header does nothing.
                viewHolder.rowLayout.setOnClickListener(v -> {

                });
            } else {
                // A row with enabled 0 is greyed out, its switch is disabled and its badge hidden.
                // handleItem also ignores taps on it.
                if (item.getEnabled() == 0) {
                    viewHolder.titleView.setTextColor(ColorCompat.getColor(getResources(),
                            R.color.COLOR_FF6d6d72, getTheme()));
                    viewHolder.contentView.setTextColor(ColorCompat.getColor(getResources(),
                            R.color.COLOR_FF6d6d72, getTheme()));
                    viewHolder.switchButton.setEnabled(false);
                    viewHolder.badgeView.setVisibility(View.INVISIBLE);
                } else {
                    // A content color of 0 means none is set, and black is used instead. The rows
                    // built here all set cell_detail_tint_color.
                    if (item.getContentColor() != 0)
                        viewHolder.contentView.setTextColor(ColorCompat.getColor(
                                getResources(), item.getContentColor(), getTheme()));
                    else
                        viewHolder.contentView.setTextColor(ColorCompat.getColor(
                                getResources(), R.color.BLACK, getTheme()));

                    // The badge shows only when badge is exactly 1. Any other value hides it.
                    if (item.getBadge() == 1)
                        viewHolder.badgeView.setVisibility(View.VISIBLE);
                    else
                        viewHolder.badgeView.setVisibility(View.INVISIBLE);

                    viewHolder.titleView.setTextColor(ColorCompat.getColor(
                            getResources(), R.color.BLACK, getTheme()));
                    viewHolder.switchButton.setEnabled(true);
                }

                viewHolder.rowLayout.setBackgroundColor(ColorCompat.getColor(
                        getResources(), R.color.transparent, getTheme()));

                viewHolder.titleView.setText(item.getTitle());
                viewHolder.titleView.setPadding(AppUtils.dpToPx(context, 20f),
                        AppUtils.dpToPx(context, 10f), 0, AppUtils.dpToPx(context, 10f));

                viewHolder.inputField.setVisibility(View.VISIBLE);
                viewHolder.gotoButton.setVisibility(View.VISIBLE);
                viewHolder.contentView.setVisibility(View.VISIBLE);
                viewHolder.switchButton.setVisibility(View.VISIBLE);

                viewHolder.dividerTop.setVisibility(View.GONE);
                viewHolder.dividerBottom.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.dividerBottom.getLayoutParams();
                layoutParams.setMargins(AppUtils.dpToPx(context, 20f), 0, 0, 0);
                viewHolder.dividerBottom.setLayoutParams(layoutParams);

                // The row captures this bind's item. The tap goes through handleClick to
                // handleItem, which checks enabled and id again.
                viewHolder.rowLayout.setOnClickListener(v -> handleClick(item, v));

                // The switch was made visible a few lines above and is hidden again here. After
                // binding, no row on this screen shows a switch.
                viewHolder.switchButton.setVisibility(View.GONE);

                // displayType 0 puts the content into the editable field and hides the forward
                // arrow. Any other value shows the content as text next to the forward arrow. In
                // both cases, empty content hides the content view.
                if (item.getDisplayType() == 0) {
                    viewHolder.gotoButton.setVisibility(View.GONE);
                    viewHolder.contentView.setVisibility(View.GONE);
                    String content = item.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        viewHolder.inputField.setVisibility(View.VISIBLE);
                        viewHolder.inputField.setText(content);
                        if (item.getContentColor() != 0)
                            viewHolder.inputField.setTextColor(ColorCompat.getColor(
                                    getResources(), item.getContentColor(), getTheme()));
                        else
                            viewHolder.inputField.setTextColor(ColorCompat.getColor(
                                    getResources(), R.color.BLACK, getTheme()));
                        viewHolder.inputField.setEnabled(true);
                        // Gives the field a right margin of margin_10dp, so the text stops short
                        // of the row's right edge.
                        RelativeLayout.LayoutParams editLayoutParams = (RelativeLayout.LayoutParams) viewHolder.inputField.getLayoutParams();
                        editLayoutParams.setMargins(0,
                                0,
                                context.getResources().getDimensionPixelSize(R.dimen.margin_10dp),
                                0);

                        viewHolder.inputField.setLayoutParams(editLayoutParams);
                    } else {
                        viewHolder.inputField.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.gotoButton.setVisibility(View.VISIBLE);
                    viewHolder.inputField.setVisibility(View.GONE);
                    String content = item.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        viewHolder.contentView.setVisibility(View.VISIBLE);
                        viewHolder.contentView.setText(content);
                    } else {
                        viewHolder.contentView.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }

        private void handleClick(SettingItem item, View view) {
            handleItem(item);
        }

        /**
         * Ignores null items, disabled items and headers, then chooses an action by id. An id with
         * no case does nothing.
         */
        private void handleItem(SettingItem item) {
            if (null == item)
                return;

            if (item.getEnabled() == 0)
                return;
            if (item.getId() < 0)
                return;

            int type = item.getId();
            switch (type) {
                case 24:
                    // The rewarded ad is shown only when there is a network and the main tab's ad
                    // is ready. Otherwise the tap does nothing.
                    if (app.hasNetwork)
                        if (app.getMainTab().rewardedAd.isReady())
                            app.getMainTab().showRewardedAdAndPause();
                    break;

                case 25:
                    // app.isTablet acts as a one-time guard. The first tap schedules the banner
                    // refresh, sets the flag, and rebuilds the review row with 0 as its third
                    // argument. The main tab's badge count is then refreshed.
                    if (!app.isTablet) {
                        scheduleBannerRefresh(reviewAdded);
                        app.isTablet = true;
                        updateReviewItem();
                        app.getMainTab().refreshBadgeCount();
                    }
                    break;

                case 29:
                    // Opens the invitation-code dialog. The bonus request is sent only after
                    // non-empty input is entered.
                    showInviteDialog();
                    break;

                case 31:
                    // Limited to this app's package. The handling of this action is not in this
                    // class.
                    sendBroadcast(new Intent("com.security.videovault.show.ad.webview").setPackage("com.security.videovault"));
                    break;
            }
        }
    }

    /**
     * Registers for the four actions this receiver handles. On Android 13 and later,
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering them.
     */
    private void initViews() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.security.videovault.extension.of.term.status");
        filter.addAction("com.security.videovault.video.reward.changed");
        filter.addAction("com.security.videovault.tweet.success");
        filter.addAction("com.security.videovault.tweet.failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // Only the list view is bound here. Its adapter is attached later, by the first
        // refreshAdapter call from onResume.
        listView = findViewById(R.id.lv_setting);
        navBar.setTitle(getString(R.string.label_expiration_extend));
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
    }

    private void updateAdShowItem() {
        // The ad row exists only when para15 is 1, so otherwise there is nothing to update.
        if (app.getIntSetting("para15", 0) != 1)
            return;

        String summary = AppUtils.formatDuration(app.getIntSetting("para17", 600), true);

        // Returns if the current adShowItem is not in the list, for example before the first
        // build.
        int index = items.indexOf(adShowItem);
        if (index < 0)
            return;

        // Builds a new item rather than changing the old one. Its third argument and badge are
        // both 1 only when there is a network and the rewarded ad is ready, otherwise 0.
        adShowItem = new SettingItem(24,
                getString(R.string.label_setting_show_ad),
                app.hasNetwork && app.getMainTab().rewardedAd.isReady() ? 1 : 0,
                summary,
                1, 0);
        adShowItem.setContentColor(R.color.cell_detail_tint_color);
        adShowItem.setBadge(app.hasNetwork && app.getMainTab().rewardedAd.isReady() ? 1 : 0);

        items.set(index, adShowItem);
        // Redraws just this row instead of notifying the whole adapter.
        refreshRow(index);
    }

    private void updateReviewItem() {
        int index = items.indexOf(reviewItem);
        if (index < 0)
            return;

        // These are the same conditions buildItems checks before adding the review row. If any
        // fails now, the row is removed instead of replaced.
        if (app.getIntSetting("para13", 0) != 1 ||
                app.isFirstRun() || TextUtils.isEmpty(app.getStringSetting("para87", ""))) {
            items.remove(index);
        } else {
            // The summary uses para14, which defaults to 86400. The third argument is 0 once
            // app.isTablet has been set by a tap.
            String summary = AppUtils.formatDuration(app.getIntSetting("para14", 86400), true);
            reviewItem = new SettingItem(25,
                    getString(R.string.label_setting_review_5_stars),
                    app.isTablet ? 0 : 1,
                    summary,
                    1, 0);
            reviewItem.setContentColor(R.color.cell_detail_tint_color);
            reviewItem.setBadge(1);
            items.set(index, reviewItem);
        }

        refreshRow(index);
    }

    /**
     * The first call creates the adapter and attaches it. Later calls only notify it, because the
     * adapter reads the same items list.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new SettingExpirationExtendActivity.ItemAdapter();
            listView.setAdapter(adapter);
        }
    }

    /**
     * Row order is: header, then tweet (23), review (25), ad (24), invitation (29) and recommend
     * (31). Each action row has its own condition.
     */
    private void buildItems() {
        // Clearing in place keeps the adapter pointing at the same list. The new-list branch runs
        // only if items was somehow null.
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }

        items.add(new SettingItem(-100, "", 0, "", 0, 0));

        int para11 = app.getIntSetting("para11", 0);
        int para15 = app.getIntSetting("para15", 0);
        int para13 = app.getIntSetting("para13", 0);
        int para33 = app.getIntSetting("para33", 0);
        // Asks the main tab whether the recommend-app row should be offered.
        boolean recommend = app.getMainTab().isExtensionRequired();

        // The outer test is an OR of looser checks, and each inner test is stricter. For example,
        // with only para13 set to 1, not the first run, and para87 empty, the outer test passes
        // but no review row is added, so only the header remains.
        if (para33 == 1 || para11 == 1 ||
                para15 == 1 ||
                ((para13 == 1) && !app.isFirstRun()) || recommend) {
            String summary;
            SettingItem item;
            if (para11 == 1) {
                summary = AppUtils.formatDuration(app.getIntSetting("para12", 86400), true);
                item = new SettingItem(23,
                        getString(R.string.label_setting_post_on_twitter),
                        1, summary, 1, 0);
                item.setContentColor(R.color.cell_detail_tint_color);
                item.setBadge(1);
                items.add(item);
            }

            // The review row also needs a non-empty para87 string. reviewAdded records that the
            // row was added.
            if ((para13 == 1) && !app.isFirstRun() &&
                    !TextUtils.isEmpty(app.getStringSetting("para87", ""))) {
                summary = AppUtils.formatDuration(app.getIntSetting("para14", 86400), true);
                reviewItem = new SettingItem(25,
                        getString(R.string.label_setting_review_5_stars),
                        app.isTablet ? 0 : 1,
                        summary, 1, 0);
                reviewItem.setContentColor(R.color.cell_detail_tint_color);
                reviewItem.setBadge(1);
                items.add(reviewItem);
                reviewAdded = true;
            }

            if (para15 == 1) {
                summary = AppUtils.formatDuration(app.getIntSetting("para17", 600), true);
                // The third argument and badge are 1 only when there is a network and the rewarded
                // ad is ready. updateAdShowItem uses the same rule later.
                adShowItem = new SettingItem(24,
                        getString(R.string.label_setting_show_ad),
                        app.hasNetwork && app.getMainTab().rewardedAd.isReady() ? 1 : 0,
                        summary,
                        1, 0);
                adShowItem.setContentColor(R.color.cell_detail_tint_color);
                adShowItem.setBadge(app.hasNetwork && app.getMainTab().rewardedAd.isReady() ? 1 : 0);
                items.add(adShowItem);
            }

            if (para33 == 1) {
                summary = AppUtils.formatDuration(app.getIntSetting("para34", 86400), true);
                item = new SettingItem(29,
                        getString(R.string.label_input_invitation_id),
                        1, summary, 1, 0);
                item.setContentColor(R.color.cell_detail_tint_color);
                item.setBadge(1);
                items.add(item);
            }

            if (recommend) {
                // The recommend summary defaults to 86400 * 10 = 864000 when para40 is unset.
                summary = AppUtils.formatDuration(app.getIntSetting("para40", 86400 * 10), true);
                item = new SettingItem(31,
                        getString(R.string.label_setting_recommend_app),
                        1, summary, 1, 0);
                item.setContentColor(R.color.cell_detail_tint_color);
                item.setBadge(1);
                items.add(item);
            }
        }
    }

    /**
     * Builds the dialog on getParent(), the activity that hosts this one. Any exception during
     * setup is printed and no dialog is shown.
     */
    private void showInviteDialog() {
        try {
            // Dismisses any earlier dialog first, so only one invite dialog is open at a time.
            if (inviteDialog != null) {
                inviteDialog.dismiss();
                inviteDialog = null;
            }

            inviteDialog = new EditTextDialog(getParent(), R.style.Theme_EditDialog,
                    getString(R.string.label_invitation_id_title),
                    "",
                    getString(R.string.input_invitation_id_placeholder),
                    new InputCallback() {
                        @Override
                        public void onInput(String input) {
                            // Empty input shows a warning and returns. The dialog stays open so
                            // the user can try again.
                            if (TextUtils.isEmpty(input)) {
                                showMessageDialog(getString(R.string.title_warning),
                                        getString(R.string.invitation_id_no_exist), true);
                                return;
                            }

                            // The dialog is closed before the request, so the results appear as a
                            // toast or a message dialog.
                            if (inviteDialog != null) {
                                inviteDialog.dismiss();
                                inviteDialog = null;
                            }

                            new ApiClient(context, new ProgressCallback() {

                                @Override
                                public void onProgress(String message, int percentDone) {
                                    // onProgress shows the same error text as onFailure.
                                    showMessageDialog(getString(R.string.title_error),
                                            getString(R.string.invitation_id_no_exist), true);
                                }

                                @Override
                                public void onSuccess(String message, String body) {
                                    JSONObject result;
                                    try {
                                        result = new JSONObject(body);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    // As in the tweet flow, para4 from the response is stored as
                                    // the new valid use time. The recommend flag records that this
                                    // bonus was used.
                                    int validUseTime = JsonHelper.getIntSafe(result, "para4");
                                    PrefsHelper.putInt(context, "MagicalGate", "validUseTime", validUseTime);
                                    PrefsHelper.putBoolean(context, "MagicalGate", "recommend", true);
                                    // Setting para33 to 0 removes the invitation row on the
                                    // rebuild triggered by the broadcast below.
                                    app.putIntSetting("para33", 0);
                                    String format = app.getString(R.string.message_extend_success);
                                    String msg = String.format(format, AppUtils.formatDuration(app.getIntSetting("para34", 86400), false));
                                    AppUtils.showToastAtOffset(app, msg, Toast.LENGTH_SHORT);
                                    SettingExpirationExtendActivity.this.sendBroadcast(new Intent("com.security.videovault.extension.of.term.status").setPackage("com.security.videovault"));
                                }

                                @Override
                                public void onFailure(String error) {
                                    showMessageDialog(getString(R.string.title_error),
                                            getString(R.string.invitation_id_no_exist), true);
                                }
                            }).addBonusFreeTime(5, input);
                        }

                        @Override
                        public void onCancel() {
                            if (inviteDialog != null) {
                                inviteDialog.dismiss();
                                inviteDialog = null;
                            }
                        }
                    });
            inviteDialog.show();
            // The window is read after show(). If there is none, the dialog keeps its default
            // size.
            Window window = inviteDialog.getWindow();
            if (null == window)
                return;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Widens the dialog to the first value from getScreenSize, the screen width, and
            // centers it.
            layoutParams.width = ImageUtils.getScreenSize(this)[0];
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds items from the settings and then creates or notifies the adapter, in that order, so
     * the adapter sees the new rows.
     */
    private void refreshItems() {
        buildItems();
        refreshAdapter();
    }

    /**
     * Turns a list index into a child index by subtracting the first visible position: index 5
     * with first visible 3 gives child 2. An off-screen row gives a null child, so getView
     * inflates a detached view and nothing on screen changes. Exceptions, such as no adapter yet,
     * are caught.
     */
    protected void refreshRow(int index) {
        try {
            int startPos = listView.getFirstVisiblePosition();
            View refreshRow = listView.getChildAt(index - startPos);
            listView.getAdapter().getView(index, refreshRow, listView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain lv_setting, which initViews looks up.
        setContentView(R.layout.activity_setting_invitation);

        // The receiver is registered here and unregistered in onDestroy, which pairs the two
        // across the activity's lifetime.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // An exception from unregisterReceiver, for example if the receiver is not registered,
            // is printed and does not stop the destroy.
            if (receiver != null)
                unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, so returning from another screen shows the current
        // switches. The first resume also creates the adapter.
        scheduleRefresh();
    }

    protected void scheduleRefresh() {
        // The refresh is posted with a 1 ms delay, so it runs after onResume returns instead of
        // inside it.
        handler.postDelayed(this::refreshItems, 1);
    }
}

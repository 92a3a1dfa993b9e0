/*
 * Shows a list of paid options: the premium license, ad removal and a restore entry, each with a
 * price or label. In onCreate, initViews registers a broadcast receiver and sets up the nav bar.
 * The list is first filled in onResume, which posts refreshSettings through handler10. The
 * receiver posts the same refresh when it sees a purchase or registration broadcast.
 * refreshSettings rebuilds the shared items list from the app's purchase state and stored prices,
 * then creates or notifies the SettingAdapter that draws it. Row clicks go through the adapter to
 * dispatchItemAction, which maps each row id to a purchase screen index.
 */
package com.security.videovault.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.customize.IOSSwitchButton;
import com.security.videovault.customize.RecycleExceptionImageView;

import java.util.ArrayList;

import model.SettingItem;

import compat.ColorCompat;

import app.base.BaseActivity;

import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;

public class SettingPremiumActivity extends BaseActivity {
    private ListView list = null;

    /**
     * Backing list shared by buildItems and the adapter; it is cleared and refilled in place, so
     * the adapter always reads the same instance.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();
    /**
     * Stays null until the first refresh; updateAdapter uses that null to decide between creating
     * the adapter and notifying it.
     */
    private SettingAdapter adapter = null;

    /**
     * Registers the receiver before anything else, so broadcasts that arrive while the screen is
     * alive trigger a refresh; onDestroy undoes this registration. The list view is only looked up
     * here, and its adapter is attached later by updateAdapter.
     */
    private void initViews() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.security.videovault.device.regist.success");
        filter.addAction("com.security.videovault.did.purchase.limit.release");
        filter.addAction("com.security.videovault.did.purchase.hide.advertisement");
        registerReceiver(receiver, filter);

        list = findViewById(R.id.lv_setting);
        navBar.setTitle(getString(R.string.label_setting_premium));
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
    }

    /**
     * Order matters: items must be rebuilt before the adapter is created or notified, otherwise
     * the list would show the previous contents.
     */
    private void refreshSettings() {
        buildItems();
        updateAdapter();
    }

    /**
     * First call: attaches a new SettingAdapter to the list view. Later calls: only
     * notifyDataSetChanged, so scroll position and recycled rows are kept.
     */
    private void updateAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }
        adapter = new SettingAdapter();
        list.setAdapter(adapter);
    }

    /**
     * Fills items with four rows in a fixed order: a header row with id -1 and empty texts, then
     * the rows with ids 0, 19 and 20 that dispatchItemAction recognises.
     */
    private void buildItems() {
        if (items != null) {
            items.clear();
        }
        else {
            items = new ArrayList<>();
        }

        // A negative id marks this as the header row; getView styles it differently and
        // dispatchItemAction ignores it.
        items.add(new SettingItem(-1, "", 0, "", 0, 0));

        // Price comes from the "MagicalGate" preferences and falls back to 480 when not stored. It
        // is formatted into the label_license_value string resource, so a stored value of 600
        // shows as that resource with 600 filled in.
        int producprice = PrefsHelper.getInt2(context, "MagicalGate", "productPrice", 480);
        String price1 = String.format(getString(R.string.label_license_value), producprice);
        SettingItem item1 = new SettingItem(0, getString(R.string.label_premium_payment),
                (!app.isLicensePurchased())?1:0, price1, 1, 0);
        item1.setContentColor(R.color.cell_detail_tint_color);
        items.add(item1);

        // Same lookup as above for the ad-removal price, with a fallback of 120.
        int adofffprice = PrefsHelper.getInt2(context, "MagicalGate", "adOffPrice", 120);
        String price2 = String.format(getString(R.string.label_license_value), adofffprice);
        SettingItem item2 = new SettingItem(19, getString(R.string.label_setting_ad_limit),
                (!app.isAdRemoved())?1:0, price2, 1, 0);
        item2.setContentColor(R.color.cell_detail_tint_color);
        items.add(item2);

        // Restore stays on while either purchase is missing; it turns off only when both the
        // license and ad removal are owned.
        boolean isEnable = (app.isLicensePurchased() && app.isAdRemoved())?false:true;
        SettingItem restoreItem = new SettingItem(20, getString(R.string.label_iap_function),
                (isEnable?1:0), getString(R.string.label_restore), 1, 0);
        restoreItem.setContentColor(R.color.cell_detail_tint_color);
        items.add(restoreItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_purchase);
        // The list is not filled here; it is built on the first onResume, which always follows
        // onCreate.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws; the catch keeps onDestroy from
        // failing in that case.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up purchase state changes made on another screen.
        scheduleRefresh();
    }

    protected void scheduleRefresh() {
        // The refresh is posted instead of run directly, so it runs on the handler's thread after
        // the current callback (resume or broadcast) has returned. The 1 ms delay does not change
        // the order.
        handler10.postDelayed(this::refreshSettings, 1);
    }

    /**
     * Renders items as list rows, reusing views through the ViewHolder tag; click handling is also
     * routed through it.
     */
    private class SettingAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup root) {
            SettingItem item = null;

            // An out-of-range index leaves item null, and the view is returned unstyled below
            // instead of throwing.
            if (items != null && i >= 0 && i < items.size()) {
                item = items.get(i);
            }

            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.layout_setting_child_item, root, false);
                holder.container = view.findViewById(R.id.rlyt_setting_item);
                holder.titleView = view.findViewById(R.id.tv_setting_title);
                holder.contentEdit = view.findViewById(R.id.et_setting_content);
                holder.clearButton = view.findViewById(R.id.iv_clear);
                holder.gotoIcon = view.findViewById(R.id.iv_setting_goto1);
                holder.gotoIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_small_normal));
                holder.contentText = view.findViewById(R.id.tv_setting_content);
                holder.switchButton = view.findViewById(R.id.btn_switch_enable_disable);
                holder.switchButton.loadBitmaps(context, R.drawable.switch_btn_bg_green,
                        R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
                holder.topDivider = view.findViewById(R.id.v_divider_top);
                holder.bottomDivider = view.findViewById(R.id.v_divider_bottom);
                holder.badgeView = view.findViewById(R.id.tv_setting_badge);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder)view.getTag();
                // Switch bitmaps are reloaded on reuse as well as on inflation, so a recycled row
                // always carries them.
                holder.switchButton.loadBitmaps(context, R.drawable.switch_btn_bg_green,
                        R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
            }
            if (item == null) {
                return view;
            }
            // Header row: grey background, only the title is visible, both dividers are shown, and
            // the bottom divider has no inset.
            if (item.getId() < 0) {
                holder.container.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFefeff4, getTheme()));
                holder.titleView.setText(item.getTitle());
                holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                holder.titleView.setPadding(AppUtils.dpToPx(context, 10), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
                holder.contentEdit.setVisibility(View.GONE);
                holder.gotoIcon.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.GONE);
                holder.switchButton.setVisibility(View.GONE);
                holder.topDivider.setVisibility(View.VISIBLE);
                holder.topDivider.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                holder.bottomDivider.setVisibility(View.VISIBLE);
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.bottomDivider.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                RelativeLayout.LayoutParams lyParams = (RelativeLayout.LayoutParams)holder.bottomDivider.getLayoutParams();
                lyParams.setMargins(0, 0, 0, 0);
                holder.bottomDivider.setLayoutParams(lyParams);
                holder.container.setOnClickListener(v -> onRowClick(v));
            }
            else {
                // Rows flagged off get grey title and content, a disabled switch and no badge;
                // dispatchItemAction also ignores their clicks.
                if (item.getEnabled() == 0) {
                    holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                    holder.contentText.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                    holder.switchButton.setEnabled(false);
                    holder.badgeView.setVisibility(View.INVISIBLE);
                }
                else {
                    // A content colour of 0 means none was set; black is used instead.
                    if (item.getContentColor() != 0) {
                        holder.contentText.setTextColor(ColorCompat.getColor(getResources(), item.getContentColor(), getTheme()));
                    }
                    else {
                        holder.contentText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                    }

                    if (item.getBadge() == 1) {
                        holder.badgeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.badgeView.setVisibility(View.INVISIBLE);
                    }
                    holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                    holder.switchButton.setEnabled(true);
                }
                holder.container.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.transparent, getTheme()));
                holder.titleView.setText(item.getTitle());
                holder.titleView.setPadding(AppUtils.dpToPx(context, 20), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
                holder.contentEdit.setVisibility(View.VISIBLE);
                holder.gotoIcon.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.topDivider.setVisibility(View.GONE);
                holder.bottomDivider.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lyParams = (RelativeLayout.LayoutParams)holder.bottomDivider.getLayoutParams();
                // Normal rows inset the bottom divider by 20 dp, matching the 20 dp title padding,
                // so the separator starts under the text.
                lyParams.setMargins(AppUtils.dpToPx(context, 20), 0, 0, 0);
                holder.bottomDivider.setLayoutParams(lyParams);
                // A final local is captured so the listener keeps the item for this binding even
                // after the view is recycled and rebound.
                final SettingItem clickedItem = item;
                holder.container.setOnClickListener(v -> {
                    handleItemClick(clickedItem, v);
                });
                // The switch is hidden here after being made visible above, so no row on this
                // screen shows it.
                holder.switchButton.setVisibility(View.GONE);
                // Display type 0 puts the content in the edit field. Any other type shows the
                // forward arrow and puts the content in the plain text view. Either way, empty
                // content hides the field.
                if (item.getDisplayType() == 0) {
                    holder.gotoIcon.setVisibility(View.GONE);
                    holder.contentText.setVisibility(View.GONE);
                    String subContent = item.getContent();
                    if (!TextUtils.isEmpty(subContent)) {
                        holder.contentEdit.setVisibility(View.VISIBLE);
                        holder.contentEdit.setText(subContent);
                        if (item.getContentColor() != 0) {
                            holder.contentEdit.setTextColor(ColorCompat.getColor(getResources(), item.getContentColor(), getTheme()));
                        }
                        else {
                            holder.contentEdit.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                        }
                    }
                    else {
                        holder.contentEdit.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.gotoIcon.setVisibility(View.VISIBLE);
                    holder.contentEdit.setVisibility(View.GONE);
                    String subContent = item.getContent();
                    if (!TextUtils.isEmpty(subContent)) {
                        holder.contentText.setVisibility(View.VISIBLE);
                        holder.contentText.setText(subContent);
                    }
                    else {
                        holder.contentText.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }

        private static void onRowClick(View v) {

        }

        private void handleItemClick(SettingItem item, View v) {
            dispatchItemAction(item);
        }

        /**
         * Ignores null items, items whose enabled flag is 0 and the header row, then maps row ids
         * to purchase screen indexes: 0 to 0, 19 to 1, 20 to 2. An unknown id does nothing, so
         * tapping ad removal (id 19) opens index 1.
         */
        private void dispatchItemAction(SettingItem item) {
            if (item == null) { return; }
            if (item.getEnabled() == 0) { return; }
            if (item.getId() < 0) { return; }

            switch (item.getId()) {
                case 0:
                    openPurchaseScreen(0);
                    break;
                case 19:
                    openPurchaseScreen(1);
                    break;
                case 20:
                    openPurchaseScreen(2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Caches the row's child views on the row view's tag, so getView looks them up only when a row
     * is inflated.
     */
    private static class ViewHolder {
        RelativeLayout container;
        TextView titleView;
        EditText contentEdit;
        RecycleExceptionImageView clearButton;
        RecycleExceptionImageView gotoIcon;
        TextView contentText;
        IOSSwitchButton switchButton;
        View topDivider;
        View bottomDivider;
        View badgeView;
    }

    // Rebuilds the list when a purchase or device registration state changes
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are checked against the same three strings registered in initViews; any
            // other action or a null intent is ignored.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.security.videovault.did.purchase.limit.release")
                        || intent.getAction().equals("com.security.videovault.device.regist.success")
                        || intent.getAction().equals("com.security.videovault.did.purchase.hide.advertisement")) {
                    scheduleRefresh();
                }
            }
        }
    };

    /**
     * Created with no explicit looper, so it posts to the thread that constructs the activity.
     * scheduleRefresh depends on this field being set before onResume.
     */
    private final Handler handler10 = new Handler();
}

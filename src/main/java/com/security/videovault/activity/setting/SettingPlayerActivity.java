/*
 * Shows the video player settings as a single ListView and writes each change straight back to the
 * "MagicalGate" preferences. loadSettingItems rebuilds the settingItems list from stored values,
 * and SettingAdapter renders every entry either as a grey section header (negative id) or as a row
 * with a switch, inline text or a value with an arrow. Toggles are saved in applySwitch; taps on
 * ids 3 to 6 open other screens through forwardActivityResult. Every rebuild goes through
 * scheduleRefresh, which onResume and a broadcast about the seek interval both call, so the list
 * reflects preferences edited elsewhere.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.customize.IOSSwitchButton;
import com.security.videovault.customize.RecycleExceptionImageView;

import java.util.ArrayList;

import app.base.BaseActivity;
import compat.ColorCompat;
import model.SettingItem;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;

public class SettingPlayerActivity extends BaseActivity {
    private ListView listView = null;
    private SettingAdapter adapter = null;
    /**
     * Backing list shared with the adapter through getSettingItems; it is cleared and refilled in
     * place, so the adapter keeps a valid reference across refreshes.
     */
    private ArrayList<SettingItem> settingItems = new ArrayList<>();
    /**
     * Created at field initialisation, so it posts to the looper of the thread that builds the
     * activity; scheduleRefresh relies on this to run rebuilds later on that thread.
     */
    private final Handler handler9 = new Handler();
    /**
     * Listens for the interval-changed action so that edits to the interval values made on another
     * screen are redrawn here; other actions and null intents are ignored.
     */
    private final BroadcastReceiver intervalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (intent.getAction().equals("com.security.videovault.seek.interval.changed")){
                try{
                    scheduleRefresh();
                }catch (Exception e){e.printStackTrace();}
            }
        }
    };
    /**
     * Called once from onCreate, after setContentView, because findViewById and navBar need the
     * inflated layout; the receiver registered here is released in onDestroy.
     */
    private void initViews(){
        IntentFilter intervalFilter = new IntentFilter();
        intervalFilter.addAction("com.security.videovault.seek.interval.changed");
        registerReceiver(intervalReceiver, intervalFilter);

        listView = (ListView) findViewById(R.id.lv_setting);
        navBar.setTitle(getString(R.string.label_setting_animate));
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
    }
    /**
     * Rebuilds the data first and then notifies or creates the adapter; reversing the order would
     * draw the stale list.
     */
    private void refreshSettings(){
        loadSettingItems();
        updateAdapter();
    }
    /**
     * The first call creates and attaches the adapter, and later calls only notify it, so the
     * ListView keeps one adapter for the activity's lifetime.
     */
    private void updateAdapter(){
        if (adapter != null) adapter.notifyDataSetChanged();
        else{
            adapter = new SettingAdapter();
            listView.setAdapter(adapter);
        }
    }
    private void loadSettingItems() {
        // The null branch only matters if the field was cleared, since it starts as an empty list.
        if (settingItems != null) settingItems.clear();
        else settingItems = new ArrayList<>();

        // Negative ids mark header rows; this one has an empty title and is drawn as a blank grey
        // band at the top of the list.
        settingItems.add(new SettingItem(-100, "", 0, "", 0, 0));

        // Each boolean is read and then stored back under the same key, so after a refresh the key
        // holds the value shown; the 2 or 1 passed for the switch matches the on/off encoding that
        // applySwitch writes back with setSwitchState.
        boolean finishTimeMemo = PrefsHelper.getBoolean2(context, "MagicalGate", "FinishTimeMemo", false);
        PrefsHelper.putBoolean(context, "MagicalGate", "FinishTimeMemo", finishTimeMemo);
        settingItems.add(new SettingItem(1, getString(R.string.label_setting_finish_time_memo), 1, "", 0, finishTimeMemo ? 2 : 1));


        boolean playing_background = PrefsHelper.getBoolean2(context, "MagicalGate", "PlayingBackground", true);
        PrefsHelper.putBoolean(context, "MagicalGate", "PlayingBackground", playing_background);
        settingItems.add(new SettingItem(2, getString(R.string.label_setting_playing_background), 1, "", 0, playing_background ? 2 : 1));

        boolean videoThumbDisplay = PrefsHelper.getBoolean2(context, "MagicalGate", "VideoThumbDisplay", true);
        PrefsHelper.putBoolean(context, "MagicalGate", "VideoThumbDisplay", videoThumbDisplay);
        settingItems.add(new SettingItem(8, getString(R.string.label_setting_videothumbdisplay), 1, "", 0, videoThumbDisplay ? 2 : 1));

        // Both gesture modes default to 2, which maps to volume for up/down and to jump for
        // left/right; a stored value outside the switch cases leaves the row's content empty.
        int upDown = PrefsHelper.getInt2(context, "MagicalGate", "UpDown", 2);
        int leftRight = PrefsHelper.getInt2(context, "MagicalGate", "LeftRight", 2);

        settingItems.add(new SettingItem(-1, getString(R.string.label_setting_gestures), 0, "", 0, 0));
        String upDownStr = "";
        String leftRightStr = "";
        switch (upDown) {
            case 0:
                upDownStr = getString(R.string.label_setting_gestures_disabled);
                break;
            case 1:
                upDownStr = getString(R.string.label_setting_gestures_brightness);
                break;
            case 2:
                upDownStr = getString(R.string.label_setting_gestures_volume);
                break;
            case 3:
                upDownStr = getString(R.string.label_setting_gestures_brightness_volume);
                break;
        }
        settingItems.add(new SettingItem(3, getString(R.string.label_setting_gestures_up_down), 1, upDownStr, 1, 0));

        switch (leftRight) {
            case 0:
                leftRightStr = getString(R.string.label_setting_gestures_disabled);
                break;
            case 1:
                leftRightStr = getString(R.string.label_setting_gestures_seek);
                break;
            case 2:
                leftRightStr = getString(R.string.label_setting_gestures_jump);
                break;
        }
        settingItems.add(new SettingItem(4, getString(R.string.label_setting_gestures_left_right), 1, leftRightStr, 1, 0));
        // The interval header and its two rows exist only in jump mode; with the default leftRight
        // of 2 the list grows by three entries, and any other mode drops them.
        if (leftRight == 2) {
            settingItems.add(new SettingItem(-2, getString(R.string.label_setting_interval), 0, "", 0, 0));
            // Intervals are stored as strings of seconds, default "10"; getView parses them with
            // Integer.parseInt, so the stored value must be an integer string.
            String betweenReturnTime = PrefsHelper.getString2(context, "MagicalGate", "BetweenReturnTime", "10");
            settingItems.add(new SettingItem(5, getString(R.string.label_setting_between_send_time), 1, betweenReturnTime, 1, 0));
            String betweenSendTime = PrefsHelper.getString2(context, "MagicalGate", "BetweenSendTime", "10");
            settingItems.add(new SettingItem(6, getString(R.string.label_setting_between_return_time), 1, betweenSendTime, 1, 0));
        }
    }
    /**
     * Posts the rebuild to handler9 instead of running it inside onResume or onReceive, so it runs
     * as a separate message after the current callback returns.
     */
    protected void scheduleRefresh(){
        handler9.postDelayed(() -> refreshSettings(), 1);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_player);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Unregistration failures are caught and printed so that onDestroy always finishes.
            if (intervalReceiver != null) unregisterReceiver(intervalReceiver);
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onResume() {
        // Returning from the gesture or interval screens that onItemAction opens lands here, so
        // the rows are rebuilt from the values those screens saved.
        super.onResume();
        scheduleRefresh();
    }
    /**
     * Reads the outer list on each call instead of keeping its own copy, so notifyDataSetChanged
     * after loadSettingItems shows the new contents straight away.
     */
    private class SettingAdapter extends BaseAdapter {
        private final LayoutInflater itemInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return getSettingItems(SettingPlayerActivity.this).size();
        }

        @Override
        public Object getItem(int position) {
            return getSettingItems(SettingPlayerActivity.this).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            SettingPlayerActivity.ViewHolder holder;
            SettingItem item;
            // A position outside the list yields a null item, and the view is then returned
            // unbound.
            if (getSettingItems(SettingPlayerActivity.this) != null && position >= 0 && position < getSettingItems(SettingPlayerActivity.this).size())
                item = (SettingItem) getSettingItems(SettingPlayerActivity.this).get(position);
            else
                item = null;
            if (convertView == null) {
                view = itemInflater.inflate(R.layout.layout_setting_child_item, parent, false);
                holder = new SettingPlayerActivity.ViewHolder();
                holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rlyt_setting_item);
                holder.titleView = (TextView) view.findViewById(R.id.tv_setting_title);
                holder.contentEdit = (EditText) view.findViewById(R.id.et_setting_content);
                holder.clearButton = (RecycleExceptionImageView) view.findViewById(R.id.iv_clear);
                holder.gotoButton = (RecycleExceptionImageView) view.findViewById(R.id.iv_setting_goto1);
                holder.gotoButton.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_small_normal));
                holder.contentText = (TextView) view.findViewById(R.id.tv_setting_content);
                holder.switchButton = (IOSSwitchButton) view.findViewById(R.id.btn_switch_enable_disable);
                holder.switchButton.loadBitmaps(context, R.drawable.switch_btn_bg_green, R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
                holder.topDivider = view.findViewById(R.id.v_divider_top);
                holder.bottomDivider = view.findViewById(R.id.v_divider_bottom);
                holder.badgeView = view.findViewById(R.id.tv_setting_badge);
                view.setTag(holder);
            }
            else{
                view = convertView;
                holder = (SettingPlayerActivity.ViewHolder) view.getTag();

                // Switch bitmaps are loaded again on every reuse, not only when the view is first
                // inflated.
                holder.switchButton.loadBitmaps(context, R.drawable.switch_btn_bg_green, R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
            }
            if (item == null) return view;
            // Header rows use a grey background, a 10dp left inset, dividers on both sides
            // spanning the full width, and no controls.
            if (item.getId() < 0){
                holder.itemLayout.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFefeff4, getTheme()));
                holder.titleView.setText(item.getTitle());
                holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                holder.titleView.setPadding(AppUtils.dpToPx(context, 10), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
                holder.contentEdit.setVisibility(View.GONE);
                holder.gotoButton.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.GONE);
                holder.switchButton.setVisibility(View.GONE);
                holder.topDivider.setVisibility(View.VISIBLE);
                holder.topDivider.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                holder.bottomDivider.setVisibility(View.VISIBLE);
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.bottomDivider.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) holder.bottomDivider.getLayoutParams();
                dividerParams.setMargins(0, 0, 0, 0);
                holder.bottomDivider.setLayoutParams(dividerParams);
                // The empty listener replaces any item listener left from a recycled normal row,
                // so tapping a header does nothing.
                holder.itemLayout.setOnClickListener(v -> {
                });
            }
            else{
                // A disabled row greys its text and locks the switch; applySwitch and onItemAction
                // also return early for it.
                if (item.getEnabled() == 0){
                    holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                    holder.contentText.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                    holder.switchButton.setEnabled(false);
                    holder.badgeView.setVisibility(View.INVISIBLE);
                }
                else {
                    if (item.getContentColor() != 0)
                        holder.contentText.setTextColor(ColorCompat.getColor(getResources(), item.getContentColor(), getTheme()));
                    else
                        holder.contentText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                    if (item.getBadge() == 1) holder.badgeView.setVisibility(View.VISIBLE);
                    else holder.badgeView.setVisibility(View.INVISIBLE);
                    holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                    holder.switchButton.setEnabled(true);
                }
                holder.itemLayout.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.transparent, getTheme()));
                holder.titleView.setText(item.getTitle());
                holder.titleView.setPadding(AppUtils.dpToPx(context, 20), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
                holder.contentEdit.setVisibility(View.VISIBLE);
                holder.gotoButton.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.topDivider.setVisibility(View.GONE);
                holder.bottomDivider.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) holder.bottomDivider.getLayoutParams();
                // Normal rows indent the bottom divider by 20dp, matching the title inset; header
                // rows set this margin back to zero.
                dividerParams.setMargins(AppUtils.dpToPx(context, 20), 0, 0, 0);
                holder.bottomDivider.setLayoutParams(dividerParams);

                // Switch states 1 and 2 mean off and on. Only those rows get a checked-change
                // listener, while every normal row gets the click listener.
                int switchState = item.getSwitchState();
                if (switchState > 0) {
                    holder.switchButton.setOnCheckedChangeListener((btn, isOn) -> onSwitchChanged(item, btn, isOn));
                }
                holder.itemLayout.setOnClickListener(v -> onItemClicked(item, v));
                switch (switchState) {
                    case 1:
                        holder.contentEdit.setVisibility(View.GONE);
                        holder.gotoButton.setVisibility(View.GONE);
                        holder.contentText.setVisibility(View.GONE);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(false);
                        break;
                    case 2:
                        holder.contentEdit.setVisibility(View.GONE);
                        holder.gotoButton.setVisibility(View.GONE);
                        holder.contentText.setVisibility(View.GONE);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(true);
                        break;
                    // Case 0 deliberately falls through to default: it hides the switch, and the
                    // display type then chooses between the inline EditText and the arrow with a
                    // value.
                    case 0:
                        holder.switchButton.setVisibility(View.GONE);
                    default:
                        if (item.getDisplayType() == 0) {
                            holder.gotoButton.setVisibility(View.GONE);
                            holder.contentText.setVisibility(View.GONE);
                            String content = item.getContent();
                            if (!TextUtils.isEmpty(content)) {
                                holder.contentEdit.setVisibility(View.VISIBLE);
                                holder.contentEdit.setText(content);
                                if (item.getContentColor() != 0)
                                    holder.contentEdit.setTextColor(ColorCompat.getColor(getResources(), item.getContentColor(), getTheme()));
                                else
                                    holder.contentEdit.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                                holder.contentEdit.setEnabled(true);
                                RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) holder.contentEdit.getLayoutParams();
                                arrowParams.setMargins(0, 0, (int) context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
                                holder.contentEdit.setLayoutParams(arrowParams);
                            }
                            else {
                                holder.contentEdit.setVisibility(View.GONE);
                            }
                        }
                        else {
                            holder.gotoButton.setVisibility(View.VISIBLE);
                            holder.contentEdit.setVisibility(View.GONE);
                            String content = item.getContent();
                            if (!TextUtils.isEmpty(content)) {
                                holder.contentText.setVisibility(View.VISIBLE);
                                int id = item.getId();
                                // interval items hold a number of seconds
                                if (id == 5 || id == 6)
                                    holder.contentText.setText(formatTime(Integer.parseInt(item.getContent())));
                                else holder.contentText.setText(content);
                            }
                            else holder.contentText.setVisibility(View.GONE);
                        }
                        break;
                }
            }
            return view;
        }
        /**
         * Whole minutes are shown in minutes and anything else in seconds: 600 gives "10" plus
         * label_min, 90 gives "90" plus label_sec, and 0 counts as whole minutes.
         */
        private String formatTime(int sec) {
            if (sec % 60 == 0) {
                return (sec / 60 + getString(R.string.label_min));
            }
            return (sec + getString(R.string.label_sec));
        }
        private void onSwitchChanged(SettingItem item, CompoundButton btn, boolean isOn) {
            applySwitch(item, isOn);
        }

        private void onItemClicked(SettingItem item, View v) {
            onItemAction(item);
        }
        /**
         * Maps the row id to a preference key, saves the new state and updates the item's switch
         * state so the row binds correctly when it is recycled. An id without a key saves nothing.
         */
        private void applySwitch(SettingItem item, boolean isOn) {
            if (item == null || (item.getEnabled() == 0)) {
                return;
            }
            String key = "";
            switch (item.getId()) {
                case 1:
                    key = "FinishTimeMemo";
                    break;
                case 2:
                    key = "PlayingBackground";
                    // Turning background playback off also broadcasts the finished action, limited
                    // to the app's own package by setPackage, sets the app's playing state to -1
                    // and refreshes the nav bar, all before the preference is written below.
                    if (!isOn) {
                        sendBroadcast(new Intent("com.security.videovault.background.play.finished").setPackage("com.security.videovault"));
                        app.setPlayingState(-1);
                        refreshNavBar();
                    }
                    break;
                case 7:
                    key = "GestureSeek";
                    break;
                case 8:
                    key = "VideoThumbDisplay";
                    // This broadcast, also limited to the app's package, goes out for either new
                    // value of the thumbnail switch.
                    sendBroadcast(new Intent("com.security.videovault.refresh.content.list").setPackage("com.security.videovault"));
                    break;
            }
            if (!TextUtils.isEmpty(key)) {
                PrefsHelper.putBoolean(context, "MagicalGate", key, isOn);
                item.setSwitchState(isOn ? 2 : 1);
            }
        }
        /**
         * Only ids 3 to 6 open another screen, each with its own request code. The two interval
         * rows share a target and are told apart by BetweenTimeType, 0 for id 5 and 1 for id 6;
         * headers and disabled rows are ignored.
         */
        private void onItemAction(SettingItem item) {
            if (item == null || (item.getEnabled() == 0)) return;
            if (item.getId() < 0) return;
            switch (item.getId()) {
                case 3:
                    forwardActivityResult(28757, null, true);
                    break;
                case 4:
                    forwardActivityResult(28758, null, true);
                    break;
                case 5: {
                    Intent intent = new Intent();
                    intent.putExtra("BetweenTimeType", 0);
                    forwardActivityResult(28739, intent, true);
                }
                break;
                case 6: {
                    Intent intent = new Intent();
                    intent.putExtra("BetweenTimeType", 1);
                    forwardActivityResult(28740, intent, true);
                }
                break;

            }
        }
    }
    /**
     * Holds the child views found once at inflation and stored with setTag, so getView can rebind
     * a recycled row without searching again.
     */
    private static class ViewHolder {
        RelativeLayout itemLayout;
        TextView titleView;
        EditText contentEdit;
        RecycleExceptionImageView clearButton;
        RecycleExceptionImageView gotoButton;
        TextView contentText;
        IOSSwitchButton switchButton;
        View topDivider;
        View bottomDivider;
        View badgeView;
    }

    /**
     * Static accessor that the adapter uses to reach the outer list; it returns the live list
     * itself, so it reflects any later clear and refill.
     */
    static ArrayList getSettingItems(SettingPlayerActivity context) {
        return context.settingItems;
    }

}

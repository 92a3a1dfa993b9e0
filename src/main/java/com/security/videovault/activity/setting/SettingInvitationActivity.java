/*
 * Shows a settings-style list of three rows built from stored app settings: a grey description
 * row, a tweet ID row and an achievement row showing a count against a limit. Each onResume posts
 * a refresh through a Handler, which refills the shared item list and then creates or notifies the
 * adapter. The adapter's getView fully restyles a new or recycled row from the item's id, enabled
 * flag, display type and content color, because recycled rows keep whatever state the last bind
 * left. Tapping the tweet ID row copies the stored ID to the clipboard and shows a toast.
 */
package com.security.videovault.activity.setting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import com.security.videovault.R;
import com.security.videovault.customize.IOSSwitchButton;
import com.security.videovault.customize.RecycleExceptionImageView;

import java.util.ArrayList;

import model.SettingItem;

import compat.ColorCompat;

import app.base.BaseActivity;

import app.media2.AppUtils;
import app.media2.ImageUtils;

public class SettingInvitationActivity extends BaseActivity {

    /**
     * Any negative id marks a description row in getView, so this value must stay below zero.
     */
    private static final int TAG_DESCRIPTION = -9;
    /**
     * Compared in copyTweetId to decide which row copies to the clipboard; it must differ from the
     * other tags.
     */
    private static final int TAG_TWIT_ID = 28;
    /**
     * Checked in getView to make this row's EditText read-only.
     */
    private static final int TAG_TWIT_ACHIEVEMENT = 27;

    private ListView listView = null;
    /**
     * Read directly by the adapter, so buildItems clears and refills this same list instead of
     * replacing it, and notifyDataSetChanged then shows the new contents.
     */
    private ArrayList<SettingItem> items = new ArrayList<SettingItem>();
    private SettingAdapter adapter = null;

    /**
     * Built when the activity is constructed, so posted refreshes run on the main thread where the
     * list and views may be touched.
     */
    private final Handler handler8 = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_invitation);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up setting values that changed while the screen was
        // hidden.
        refreshDelayed();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.lv_setting);
        navBar.setTitle(getString(R.string.label_invitation));
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
    }

    private void refresh() {
        buildItems();
        updateAdapter();
    }

    /**
     * The first call creates the adapter and attaches it; later calls only notify. It needs
     * listView, so initViews must already have run, which onCreate guarantees before any resume.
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
     * Clears rather than allocates in the normal case so the adapter keeps pointing at the same
     * list.
     */
    private void buildItems() {
        if (items == null) {
            items = new ArrayList<SettingItem>();
        } else {
            items.clear();
        }

        // Each setting falls back to 0 or an empty string when it was never stored, so a fresh
        // install shows zero counts and an empty ID.
        int achievementCount = app.getIntSetting("para30", 0);
        int tweetIdLimit = app.getIntSetting("para31", 0);
        String tweetId = app.getStringSetting("para29", "");

        // The limit is passed as the format argument, so the description text changes with the
        // stored value.
        String description = String.format(getString(R.string.label_tweet_description),
                tweetIdLimit);
        items.add(new SettingItem(TAG_DESCRIPTION, description, 0, "", 0, 0));

        SettingItem sItem = new SettingItem(TAG_TWIT_ID, getString(R.string.label_tweet_id),
                1, tweetId, 1, 0);
        // A non-zero content color overrides the default black in getView.
        sItem.setContentColor(R.color.cell_detail_tint_color);
        items.add(sItem);

        // The count and limit are passed in that order; with a count of 3 and a limit of 5, the
        // string is formatted with 3 then 5.
        String achievement = String.format(getString(R.string.label_tweet_count),
                achievementCount, tweetIdLimit);
        sItem = new SettingItem(TAG_TWIT_ACHIEVEMENT,
                getString(R.string.label_tweet_achievement),
                1, achievement, 0, 0);
        sItem.setContentColor(R.color.COLOR_RED);
        items.add(sItem);
    }

    /**
     * A 1 ms postDelayed defers the rebuild until after onResume returns, rather than running it
     * inline.
     */
    protected void refreshDelayed() {
        handler8
                .postDelayed(this::refresh, 1);
    }

    private class SettingAdapter extends BaseAdapter {
        /**
         * Obtained when the adapter is constructed, which happens on the first updateAdapter call
         * after the activity exists.
         */
        private final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
            // Positions double as ids, so ids are not stable across rebuilds of the list.
            return position;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            // An out-of-range position leaves this null, and the row is returned with only its
            // views set up and no styling.
            SettingItem object = null;

            if ((items != null) && (position >= 0) && (position < items.size())) {
                object = items.get(position);
            }

            ViewHolder view;
            // A new row is inflated and its children are looked up once and cached in a ViewHolder
            // on the tag. The forward icon bitmap is loaded only here.
            if (rowView == null) {
                view = new ViewHolder();
                rowView = inflater.inflate(R.layout.layout_setting_child_item, parent, false);

                view.itemLayout = (RelativeLayout) rowView.findViewById(R.id.rlyt_setting_item);
                view.titleView = (TextView) rowView.findViewById(R.id.tv_setting_title);
                view.contentEdit = (EditText) rowView.findViewById(R.id.et_setting_content);
                view.clearButton = (RecycleExceptionImageView) rowView.findViewById(R.id.iv_clear);
                view.gotoIcon = (RecycleExceptionImageView) rowView.findViewById(R.id.iv_setting_goto1);
                Bitmap bm = ImageUtils.loadMutableResource(SettingInvitationActivity.this.context, R.drawable.forward_small_normal);
                view.gotoIcon.setImageBitmap(bm);
                view.contentText = (TextView) rowView.findViewById(R.id.tv_setting_content);
                view.switchButton = (IOSSwitchButton) rowView.findViewById(R.id.btn_switch_enable_disable);
                view.switchButton
                        .loadBitmaps(
                                SettingInvitationActivity.this.context,
                                R.drawable.switch_btn_bg_green,
                                R.drawable.switch_btn_bg_white,
                                R.drawable.switch_btn_normal,
                                R.drawable.switch_btn_pressed);
                view.dividerTop = rowView.findViewById(R.id.v_divider_top);
                view.dividerBottom = rowView.findViewById(R.id.v_divider_bottom);
                view.badgeView = rowView.findViewById(R.id.tv_setting_badge);
                rowView.setTag(view);
            } else {
                // A recycled row reuses its cached holder, but the switch bitmaps are loaded again
                // on every bind.
                view = (ViewHolder) rowView.getTag();
                view.switchButton
                        .loadBitmaps(
                                SettingInvitationActivity.this.context,
                                R.drawable.switch_btn_bg_green,
                                R.drawable.switch_btn_bg_white,
                                R.drawable.switch_btn_normal,
                                R.drawable.switch_btn_pressed);
            }

            if (object == null) {
                return rowView;
            }

            // The description branch returns early. Every property it sets, such as background,
            // title padding, dividers and margins, is set again in the normal branch below, so a
            // recycled row looks right whichever kind it last showed.
            if (object.getId() < 0) {
                // description
                view.itemLayout.setBackgroundColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FFefeff4, getTheme()));

                view.titleView.setText(object.getTitle());
                view.titleView.setTextColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                view.titleView.setPadding(AppUtils.dpToPx(context, 10),
                        AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));

                view.contentEdit.setVisibility(View.GONE);
                view.gotoIcon.setVisibility(View.GONE);
                view.contentText.setVisibility(View.GONE);
                view.switchButton.setVisibility(View.GONE);

                view.dividerTop.setVisibility(View.VISIBLE);
                view.dividerTop.setBackgroundColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                view.dividerBottom.setVisibility(View.VISIBLE);
                view.badgeView.setVisibility(View.INVISIBLE);
                view.dividerBottom.setBackgroundColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.dividerBottom.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                view.dividerBottom.setLayoutParams(lp);

                // The empty listener replaces any copy listener left on a recycled normal row, so
                // tapping the description does nothing.
                view.itemLayout.setOnClickListener(SettingAdapter::noOp);
                return rowView;
            }

            /*
             * Apply colors depending on whether the item is active.
             */
            if (object.getEnabled() == 0) {
                // Disabled rows use grey for both title and content, whatever content color the
                // item carries.
                view.titleView.setTextColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FF6d6d72, getTheme()));
                view.contentText.setTextColor(ColorCompat.getColor(
                        getResources(), R.color.COLOR_FF6d6d72, getTheme()));

                // The switch is disabled and the badge hidden so a disabled row shows no active
                // controls.
                view.switchButton.setEnabled(false);
                view.badgeView.setVisibility(View.INVISIBLE);
            } else {
                // A content color of 0 means none was set, so black is used instead.
                if (object.getContentColor() != 0) {
                    view.contentText.setTextColor(ColorCompat.getColor(
                            getResources(), object.getContentColor(), getTheme()));
                } else {
                    view.contentText.setTextColor(ColorCompat.getColor(
                            getResources(), R.color.BLACK, getTheme()));
                }

                if (object.getBadge() == 1) {
                    view.badgeView.setVisibility(View.VISIBLE);
                } else {
                    view.badgeView.setVisibility(View.INVISIBLE);
                }

                view.titleView.setTextColor(ColorCompat.getColor(getResources(),
                        R.color.BLACK, getTheme()));

                view.switchButton.setEnabled(true);
            }

            // The transparent background undoes the grey that the description branch may have left
            // on a recycled row.
            view.itemLayout.setBackgroundColor(ColorCompat.getColor(
                    getResources(), R.color.transparent, getTheme()));
            view.titleView.setText(object.getTitle());
            view.titleView.setPadding(AppUtils.dpToPx(context, 20),
                    AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));

            // All content views are shown first, then the display-type branch below hides the ones
            // it doesn't need.
            view.contentEdit.setVisibility(View.VISIBLE);
            view.gotoIcon.setVisibility(View.VISIBLE);
            view.contentText.setVisibility(View.VISIBLE);
            view.switchButton.setVisibility(View.VISIBLE);

            view.dividerTop.setVisibility(View.GONE);
            view.dividerBottom.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.dividerBottom.getLayoutParams();
            // The 20 dp left inset lines the divider up with the title padding; the description
            // branch resets it to 0.
            lp.setMargins(AppUtils.dpToPx(context, 20), 0, 0, 0);
            view.dividerBottom.setLayoutParams(lp);

            // The item is captured in a final local so the click lambda keeps the item this row is
            // bound to now.
            final SettingItem clickedItem = object;
            // Every normal row gets this listener; copyTweetId then picks out the single row that
            // should act.
            view.itemLayout.setOnClickListener(vv -> onRowClick(clickedItem, vv));

            // This overrides the VISIBLE set a few lines above, so no row in this list ever shows
            // the switch.
            view.switchButton.setVisibility(View.GONE);
            // Display type 0 puts the content in the EditText with no forward icon; any other type
            // uses the plain TextView plus the forward icon.
            if (object.getDisplayType() == 0) {
                view.gotoIcon.setVisibility(View.GONE);
                view.contentText.setVisibility(View.GONE);

                String content = object.getContent();
                if (!TextUtils.isEmpty(content)) {
                    view.contentEdit.setVisibility(View.VISIBLE);
                    view.contentEdit.setText(content);
                    if (object.getContentColor() != 0) {
                        view.contentEdit.setTextColor(ColorCompat.getColor(
                                getResources(), object.getContentColor(), getTheme()));
                    } else {
                        view.contentEdit.setTextColor(ColorCompat.getColor(
                                getResources(), R.color.BLACK, getTheme()));
                    }

                    // The achievement row's EditText is disabled so its count text can't be
                    // edited; other rows stay enabled. Both branches set the same 10 dp right
                    // margin.
                    if (object.getId() == TAG_TWIT_ACHIEVEMENT) {
                        view.contentEdit.setEnabled(false);
                        RelativeLayout.LayoutParams contentP = (RelativeLayout.LayoutParams) view.contentEdit.getLayoutParams();
                        contentP.setMargins(0, 0, context
                                .getResources().getDimensionPixelSize(
                                        R.dimen.margin_10dp), 0);
                        view.contentEdit.setLayoutParams(contentP);
                    } else {
                        view.contentEdit.setEnabled(true);
                        RelativeLayout.LayoutParams contentP = (RelativeLayout.LayoutParams) view.contentEdit.getLayoutParams();
                        contentP.setMargins(0, 0, context
                                .getResources().getDimensionPixelSize(
                                        R.dimen.margin_10dp), 0);
                        view.contentEdit.setLayoutParams(contentP);
                    }
                } else {
                    // Empty or null content hides the EditText entirely instead of showing a blank
                    // field.
                    view.contentEdit.setVisibility(View.GONE);
                }
            } else {
                view.gotoIcon.setVisibility(View.VISIBLE);
                view.contentEdit.setVisibility(View.GONE);

                String content = object.getContent();
                // The content TextView is hidden when there is no text, so the row shows only its
                // title and icon.
                if (!TextUtils.isEmpty(content)) {
                    view.contentText.setVisibility(View.VISIBLE);
                    view.contentText.setText(content);
                } else {
                    view.contentText.setVisibility(View.GONE);
                }
            }
            return rowView;
        }

        /**
         * Every normal-row tap goes through copyTweetId, which ignores rows other than the tweet
         * ID row.
         */
        private void onRowClick(SettingItem item, View v) {
            copyTweetId(item);
        }

        /**
         * Used as a method reference so the description row gets a listener that consumes taps
         * without acting.
         */
        private static void noOp(View v) {
        }

        /**
         * It returns early for a null item or a disabled one. Only the tweet ID row goes on to
         * copy and show a toast.
         */
        private void copyTweetId(SettingItem item) {
            if (item == null) {
                return;
            }

            // Inactive items have a state of 0 and ignore clicks.
            if (item.getEnabled() == 0) {
                return;
            }

            if (item.getId() == TAG_TWIT_ID) {
                // copy the tweet ID to the clipboard
                String tweetId = app.getStringSetting("para29", "");

                // The ID is read from settings at click time, so the copied value matches what is
                // stored, not a row text the user may have edited.
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The "invitation" label is only the clip's description; the pasted text is
                    // the tweet ID, or an empty string if none is stored.
                    ClipData clip = ClipData
                            .newPlainText(
                                    "invitation",
                                    tweetId
                            );

                    clipboard.setPrimaryClip(clip);
                }

                // The toast is shown even when the clipboard service is unavailable and nothing
                // was copied.
                Toast
                        .makeText(
                                context,
                                getString(R.string.message_twit_id_copy),
                                Toast.LENGTH_SHORT
                        )
                        .show();
            }
        }
    }

    /**
     * It caches each row's child views so recycled rows skip the findViewById lookups; getView
     * reads it from the row's tag.
     */
    private static class ViewHolder {
        RelativeLayout itemLayout;
        TextView titleView;
        EditText contentEdit;
        RecycleExceptionImageView clearButton;
        RecycleExceptionImageView gotoIcon;
        TextView contentText;
        IOSSwitchButton switchButton;
        View dividerTop;
        View dividerBottom;
        View badgeView;
    }
}

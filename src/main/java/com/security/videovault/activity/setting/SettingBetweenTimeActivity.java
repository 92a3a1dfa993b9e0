/*
 * Shows five seek-interval choices, marks the one currently stored in preferences, and saves a
 * tapped choice before closing. onCreate reads the BetweenTimeType extra into timeType, which
 * picks the preference key: BetweenReturnTime when it is 0, BetweenSendTime otherwise. setupList
 * reads that key, and onOptionSelected writes it. The inner adapter draws the options and puts a
 * check on the row whose value matches selectedValue.
 */
package com.security.videovault.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;

import app.base.BaseActivity;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;
import model.TimeOption;

import java.util.ArrayList;

public class SettingBetweenTimeActivity extends BaseActivity {
    /**
     * Filled once by populateOptions; the adapter and the click handler both index into it by list
     * position.
     */
    private final ArrayList<TimeOption> options = new ArrayList<>();
    /**
     * Current interval in seconds as a decimal string, compared with each option's integer value
     * in getView.
     */
    private String selectedValue = "";
    /**
     * 0 selects the BetweenReturnTime key; any other value selects BetweenSendTime.
     */
    private int timeType = 0;

    /**
     * Options must be added before the adapter is attached so that getCount sees all five rows.
     */
    private void setupList() {
        this.populateOptions();
        if (this.timeType == 0) {
            // Falls back to "10" when nothing is stored, so the 10-second row is checked on first
            // use.
            this.selectedValue = PrefsHelper.getString2(this.context, "MagicalGate", "BetweenReturnTime", "10");
        } else {
            this.selectedValue = PrefsHelper.getString2(this.context, "MagicalGate", "BetweenSendTime", "10");
        }
        ListView listView = (ListView) this.findViewById(R.id.lv_between_time);
        listView.setOnItemClickListener((parent, view, position, id) -> this.onOptionSelected(parent, view, position, id));

        TimeOptionAdapter adapter = new TimeOptionAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * The position check guards against clicks on rows outside the options list, such as list
     * headers or footers.
     */
    private void onOptionSelected(AdapterView parent, View view, int position, long id) {
        if (this.options != null && position >= 0 && position < this.options.size()) {
            TimeOption option = this.options.get(position);
            if (option == null) {
                return;
            }

            // Stores the integer as a string, e.g. 30 becomes "30", matching how getView parses it
            // back.
            this.selectedValue = "" + option.getValue();
            if (this.timeType == 0) {
                PrefsHelper.putString(this.context, "MagicalGate", "BetweenReturnTime", this.selectedValue);
            } else {
                PrefsHelper.putString(this.context, "MagicalGate", "BetweenSendTime", this.selectedValue);
            }

            // Notify the player that the seek interval has changed
            this.context.sendBroadcast(new Intent("com.security.videovault.seek.interval.changed").setPackage("com.security.videovault"));
            this.forwardFinish(true);
        }
    }

    /**
     * Values are in seconds; 60 is labelled as "1" plus the minute label rather than "60" seconds.
     * Each call appends to the list without clearing it.
     */
    private void populateOptions() {
        this.options.add(new TimeOption(5, "5" + this.getString(R.string.label_seconds)));
        this.options.add(new TimeOption(10, "10" + this.getString(R.string.label_seconds)));
        this.options.add(new TimeOption(15, "15" + this.getString(R.string.label_seconds)));
        this.options.add(new TimeOption(30, "30" + this.getString(R.string.label_seconds)));
        this.options.add(new TimeOption(60, "1" + this.getString(R.string.label_minute)));
    }

    public class TimeOptionAdapter extends BaseAdapter {
        private final LayoutInflater inflater = (LayoutInflater) SettingBetweenTimeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TimeOptionAdapter() {}

        @Override
        public int getCount() {
            return SettingBetweenTimeActivity.this.options.size();
        }

        @Override
        public Object getItem(int position) {
            return SettingBetweenTimeActivity.this.options.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just list positions; no stable id is kept.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TimeOption option = (position >= 0 && position < SettingBetweenTimeActivity.this.options.size()) ? SettingBetweenTimeActivity.this.options.get(position) : null;
            View view = null;
            ViewHolder holder = null;
            // The check bitmap is loaded only when a new row is inflated; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = this.inflater.inflate(R.layout.layout_setting_concurrent_download, parent, false);
                holder.titleView = (TextView) view.findViewById(R.id.tv_title);
                holder.checkView = (ImageView) view.findViewById(R.id.iv_check);
                holder.checkView.setImageBitmap(ImageUtils.loadMutableResource(SettingBetweenTimeActivity.this.context, R.drawable.btn_item_checked));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            if (holder == null) {
                return view;
            } else if (option == null) {
                return view;
            }

            String label = option.getLabel();
            holder.titleView.setText(label);
            // Hidden first because a recycled row may still show the check from an earlier option.
            // For example, with selectedValue "15", only the third row shows it. selectedValue
            // must hold an integer string, or parseInt throws.
            holder.checkView.setVisibility(View.GONE);
            if (option.getValue() == Integer.parseInt(SettingBetweenTimeActivity.this.selectedValue)) {
                holder.checkView.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    private static class ViewHolder {
        TextView titleView;
        ImageView checkView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting_between_time);
        Intent intent = this.getIntent();
        if (intent == null) {
            // Without an intent there is no time type to edit, so the screen closes at once.
            this.forwardFinish(false);
        } else {
            this.timeType = intent.getIntExtra("BetweenTimeType", 0);
            if (this.timeType == 0) {
                this.navBar.setTitle(this.getString(R.string.label_setting_between_send_time));
            } else {
                this.navBar.setTitle(this.getString(R.string.label_setting_between_return_time));
            }

            // INVISIBLE keeps the right button's space in the bar, while GONE removes the left
            // button entirely.
            this.navBar.rightButton.setVisibility(View.INVISIBLE);
            this.navBar.leftButton.setVisibility(View.GONE);
            this.setupList();
        }
    }
}

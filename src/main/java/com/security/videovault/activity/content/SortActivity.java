/*
 * Shows a list of sort choices under four grey header rows and marks the one stored in
 * preferences. Tapping a different choice saves it, broadcasts a content-list refresh to the app's
 * own package and closes the screen. onCreate sets the layout, then initViews reads the stored
 * value, wires the click handler, fills the items list and attaches the adapter. The adapter reads
 * the shared items list and the currentSort field directly, so both must be set before the first
 * getView.
 */
package com.security.videovault.activity.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.base.BaseActivity;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;

import com.security.videovault.R;
import com.security.videovault.customize.RecycleExceptionImageView;
import com.security.videovault.customize.StackOverflowExceptionTextView;

import java.util.ArrayList;

import model.SortItem;

import compat.ColorCompat;

public class SortActivity extends BaseActivity {

    private ListView listView = null;
    private final ArrayList<SortItem> items = new ArrayList<>();
    private sortAdapter adapter = null;
    /**
     * Holds the sort value read from preferences. getView compares it with each row's value to
     * choose the check image, and the click handler uses it to ignore taps on the entry already
     * chosen. The initial 0 is always overwritten in initViews.
     */
    private int currentSort = 0;

    private void initViews() {
        // Reads key "sort" under "MagicalGate" and defaults to 1. With nothing stored, the row
        // with value 1, the second row under the first header, shows as checked.
        currentSort = PrefsHelper.getInt2(SortActivity.this.context
                , "MagicalGate"
                , "sort"
                , 1);

        listView = findViewById(R.id.lv_sort);
        // The click position indexes straight into items, because every item, headers included, is
        // one list row.
        listView.setOnItemClickListener((parent, view, position, id) -> onSortItemClick(parent, view, position, id));

        navBar.setTitle(SortActivity.this.getString(R.string.label_sort));
        navBar.rightButton.setVisibility(View.INVISIBLE);
        navBar.leftButton.setVisibility(View.GONE);

        // buildSortItems appends without clearing, so initViews must run only once. A second call
        // would show each of the twelve rows twice.
        buildSortItems();
        refreshAdapter();
    }

    private void onSortItemClick(AdapterView parent, View view, int position, long id) {
        // Ignores a click position past the end of items.
        if (null != items && items.size() > position) {
            int value = items.get(position).getValue();
            if (value < 0) {
                // 無効選択項
                return;
            }

            if (value == currentSort) {
                // 選択の内容変更ない場合
                return;
            }

            // The value is stored first. Then the broadcast goes out, limited by setPackage to the
            // app's own package, and the screen closes with forwardFinish(true).
            PrefsHelper.putInt(SortActivity.this.context, "MagicalGate", "sort", value);
            SortActivity.this.sendBroadcast(new Intent("com.security.videovault.refresh.content.list").setPackage("com.security.videovault"));
            SortActivity.this.forwardFinish(true);
        }
    }

    /**
     * Creates and attaches the adapter on the first call. Later calls only notify it, because it
     * reads the same items list the activity fills.
     */
    private void refreshAdapter() {
        if (null == adapter) {
            adapter = new sortAdapter();
            listView.setAdapter(adapter);

        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Serves rows straight from the activity's items and currentSort with no copy of its own. The
     * item id is just the position.
     */
    private class sortAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        sortAdapter() {
            inflater = (LayoutInflater) SortActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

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
        public View getView(int position, View view, ViewGroup parent) {
            // For a position outside items, fi stays null and the view is returned without
            // binding.
            SortItem fi = null;
            if (position >= 0 && position < items.size()) {
                fi = items.get(position);
            }

            ViewHolder holder;
            // A freshly inflated row stores its looked-up children in a ViewHolder tag. A recycled
            // row reuses that tag instead of calling findViewById again.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.layout_sort_item, parent, false);
                holder.itemLayout = view.findViewById(R.id.rlyt_sort_item);
                holder.titleView = view.findViewById(R.id.tv_title);
                holder.checkView = view.findViewById(R.id.iv_check);
                holder.topDivider = view.findViewById(R.id.v_divider_top);
                holder.bottomDivider = view.findViewById(R.id.v_divider_bottom);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();

            }

            if (null == holder) {
                return view;
            }

            if (null == fi) {
                return view;
            }

            // A negative value marks a header row. A header can't be selected, and the click
            // handler also rejects it.
            final int value = fi.getValue();
            if (value < 0) {
                // 無効選択項
                holder.itemLayout.setBackgroundColor(ColorCompat.getColor(SortActivity.this.getResources(), R.color.COLOR_FFefeff4, SortActivity.this.getTheme()));

                holder.checkView.setVisibility(View.GONE);

                holder.titleView.setGravity(Gravity.BOTTOM);
                holder.titleView.setText(fi.getTitle());
                holder.titleView.setTextSize(14);
                holder.titleView.setTypeface(Typeface.DEFAULT);
                holder.titleView.setTextColor(ColorCompat.getColor(SortActivity.this.getResources(), R.color.COLOR_FF6d6d72, SortActivity.this.getTheme()));
                holder.titleView.setPadding(AppUtils.dpToPx(SortActivity.this.context, 10f)
                        , AppUtils.dpToPx(SortActivity.this.context, 15f)
                        , 0
                        , AppUtils.dpToPx(SortActivity.this.context, 15.0f));

                // A recycled view may have been either row type. So each branch resets what the
                // other changes: the top divider is shown here and hidden for choices, and the
                // bottom divider margin is 0 here and 20dp for choices.
                holder.topDivider.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) holder.topDivider.getLayoutParams();
                topParams.setMargins(0, 0, 0, 0);
                holder.topDivider.setLayoutParams(topParams);

                RelativeLayout.LayoutParams botParams = (RelativeLayout.LayoutParams) holder.bottomDivider.getLayoutParams();
                botParams.setMargins(0, 0, 0, 0);
                holder.bottomDivider.setLayoutParams(botParams);

            } else {
                // 有効選択項
                holder.itemLayout.setBackgroundColor(ColorCompat.getColor(SortActivity.this.getResources(), R.color.WHITE, SortActivity.this.getTheme()));

                holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
                holder.checkView.setVisibility(View.VISIBLE);
                holder.titleView.setText(fi.getTitle());
                holder.titleView.setTextSize(16);
                holder.titleView.setTextColor(ColorCompat.getColor(SortActivity.this.getResources(), R.color.BLACK, SortActivity.this.getTheme()));
                holder.titleView.setPadding(AppUtils.dpToPx(SortActivity.this.context, 20f)
                        , AppUtils.dpToPx(SortActivity.this.context, 15f)
                        , 0
                        , AppUtils.dpToPx(SortActivity.this.context, 15.0f));

                holder.topDivider.setVisibility(View.GONE);

                // The 20dp left margin on the bottom divider matches the 20dp left text padding
                // set above.
                RelativeLayout.LayoutParams botParams = (RelativeLayout.LayoutParams) holder.bottomDivider.getLayoutParams();
                botParams.setMargins(AppUtils.dpToPx(SortActivity.this.context, 20f), 0, 0, 0);
                holder.bottomDivider.setLayoutParams(botParams);

                // Only the row whose value equals currentSort gets the checked image. For example,
                // with currentSort 3, only the second row under the second header is checked.
                if (value == currentSort) {
                    holder.checkView.setImageBitmap(ImageUtils.loadMutableResource(SortActivity.this.context, R.drawable.btn_item_checked));

                } else {
                    holder.checkView.setImageBitmap(ImageUtils.loadMutableResource(SortActivity.this.context, R.drawable.btn_item_nochecked));

                }
            }

            return view;
        }
    }

    /**
     * Caches a row's child views so rebinding a recycled row skips the lookups.
     */
    private static class ViewHolder {
        RelativeLayout itemLayout;
        StackOverflowExceptionTextView titleView;
        RecycleExceptionImageView checkView;
        View topDivider;
        View bottomDivider;
    }

    /**
     * Builds twelve rows: headers with values -1 to -4, each followed by two choices. The choice
     * values run 0 to 7 in list order. The values are the numbers stored under "sort".
     */
    private void buildSortItems() {
        items.add(new SortItem(SortActivity.this.getString(R.string.label_date), -1));
        items.add(new SortItem(SortActivity.this.getString(R.string.label_from_old_to_new), 0));
        items.add(new SortItem(SortActivity.this.getString(R.string.label_from_new_to_old), 1));

        items.add(new SortItem(SortActivity.this.getString(R.string.label_name), -2));
        items.add(new SortItem(SortActivity.this.getString(R.string.label_from_ja_to_en), 2));
        items.add(new SortItem(SortActivity.this.getString(R.string.label_from_en_to_ja), 3));

        items.add(new SortItem(SortActivity.this.getString(R.string.label_file_size), -3));
        items.add(new SortItem(SortActivity.this.getString(R.string.label_from_small_to_large), 4));
        items.add(new SortItem(SortActivity.this.getString(R.string.label_from_large_to_small), 5));

        items.add(new SortItem(SortActivity.this.getString(R.string.label_length), -4));
        items.add(new SortItem(SortActivity.this.getString(R.string.label_from_short_to_long), 6));
        items.add(new SortItem(SortActivity.this.getString(R.string.label_from_long_to_short), 7));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up lv_sort with
        // findViewById.
        setContentView(R.layout.activity_sort);

        initViews();
    }
}

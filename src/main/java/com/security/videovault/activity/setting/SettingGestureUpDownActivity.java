/*
 * Shows a single-choice list for the up-down gesture setting and saves the picked position under
 * the UpDown key. initView reads the stored index once, adds four option labels in a fixed order
 * and attaches the adapter. The adapter marks the row whose position matches that index. Tapping a
 * row stores its position if it differs from the saved one, sends the seek.interval.changed
 * broadcast to this package, and closes the screen.
 */
package com.security.videovault.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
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

import java.util.ArrayList;

import app.base.BaseActivity;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;

public class SettingGestureUpDownActivity extends BaseActivity
{
  /**
   * Labels in list order. A row's position is the value stored in preferences, so reordering the
   * labels changes the meaning of saved values.
   */
  private final ArrayList<String> options = new ArrayList<>();
  /**
   * Defaults to 2 when nothing is stored. It is read once and not updated on a tap, because the
   * screen closes right after.
   */
  private int selectedIndex;

  private void initView()
  {
    this.selectedIndex = PrefsHelper.getInt2(context,
      "MagicalGate",
      "UpDown",
      2);


    options.add(getString(R.string.label_setting_gestures_disabled));
    options.add(getString(R.string.label_setting_gestures_brightness));
    options.add(getString(R.string.label_setting_gestures_volume));
    options.add(getString(R.string.label_setting_gestures_brightness_volume));

    ListView lv = findViewById(R.id.lv_gesture);
    lv.setOnItemClickListener((parent, view, position, id) -> onOptionSelected(parent, view, position, id));

    lv.setAdapter(new UpDownOptionAdapter());
    navBar.setTitle(getString(R.string.label_setting_gestures_up_down_title));
    navBar.rightButton.setVisibility(View.INVISIBLE);
    navBar.rightButton.setVisibility(View.GONE);
  }

  /**
   * Out-of-range positions are ignored and the screen stays open. Picking the current option again
   * skips the write and the broadcast but still closes the screen.
   */
  private void onOptionSelected(AdapterView parent, View view, int position, long id)
  {
    if ((position >= 0) && (position < options.size())) {
      if (selectedIndex != position) {
        PrefsHelper.putInt(context,
          "MagicalGate",
          "UpDown",
          position);

        // Sends the same action as the left-right gesture screen.
        context.sendBroadcast(new Intent("com.security.videovault.seek.interval.changed")
          .setPackage("com.security.videovault"));
      }

      forwardFinish(true);
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting_gesture);
    initView();
  }

  protected void onResume()
  {
    super.onResume();
  }

  private static class UpDownViewHolder
  {
    TextView title;
    ImageView check;
  }

  public class UpDownOptionAdapter extends BaseAdapter {
    private final LayoutInflater inflater = (LayoutInflater)getSystemService("layout_inflater");

    UpDownOptionAdapter() {
    }

    public int getCount() {
      return options.size();
    }

    public Object getItem(int position) {
      return options.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses layout_setting_concurrent_download for its title and check mark, loading the check
     * bitmap only when a row is inflated. The mark is hidden first, so a reused row does not keep
     * it from another position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      String option = null;
      if (position >= 0 && position < options.size()) {
        option = options.get(position);
      }
      UpDownViewHolder holder = null;
      if (convertView == null) {
        holder = new UpDownViewHolder();
        View v = inflater.inflate(R.layout.layout_setting_concurrent_download, parent, false);
        holder.title = v.findViewById(R.id.tv_title);
        holder.check = v.findViewById(R.id.iv_check);
        Bitmap b1 = ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked);
        holder.check.setImageBitmap(b1);
        convertView = v;
        convertView.setTag(holder);
      } else {
        holder = (UpDownViewHolder)convertView.getTag();
      }
      if (holder == null) return convertView;
      if (option == null) return convertView;

      holder.title.setText(option);
      holder.check.setVisibility(View.GONE);
      if (selectedIndex == position) {
        holder.check.setVisibility(View.VISIBLE);
      }
      return convertView;
    }
  }
}

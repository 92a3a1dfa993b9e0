/*
 * Shows the download settings screen as a list of rows rebuilt from stored preferences: concurrent
 * download count, mobile-data use, thumbnails while downloading and save location. loadItems
 * refills the shared items list from the MagicalGate preferences and updateAdapter binds it.
 * scheduleRefresh posts both steps onto the handler, so onResume and the broadcast receiver return
 * before the list is rebuilt. The inner adapter draws each SettingItem as a header, toggle or
 * navigation row. Toggle changes are written back to preferences through applyToggle, and taps on
 * navigation rows go to handleItemClick.
 */
package com.security.videovault.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.security.videovault.R;
import com.security.videovault.customize.IOSSwitchButton;
import com.security.videovault.customize.RecycleExceptionImageView;

import java.util.ArrayList;

import app.base.BaseActivity;
import compat.ColorCompat;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.NetworkHelper;
import app.media2.PrefsHelper;
import model.SettingItem;

public class SettingDownloadActivity
  extends BaseActivity
{
  /**
   * Rows for the list. The adapter reads this field on every call, so a refresh clears and refills
   * the existing list in place.
   */
  private ArrayList<SettingItem> items = new ArrayList<>();
  private ListView listView = null;
  /**
   * Created with the activity on the main thread, so posted refreshes run on that thread's looper,
   * where view updates are allowed.
   */
  private final Handler handler7 = new Handler();
  /**
   * Refreshes the list when the concurrent-download count or the storage location is changed
   * elsewhere. It is registered in initView and unregistered in onDestroy.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      if (intent.getAction() == null) {
        return;
      }
      if (intent.getAction().equals("com.security.videovault.change.simul.downloads") ||
        intent.getAction().equals("com.security.videovault.setting.storage.location"))
      {
        // A failure while scheduling is printed and swallowed rather than thrown out of onReceive.
        try {
          scheduleRefresh();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  };
  /**
   * Stays null until the first refresh creates it.
   */
  private SettingItemAdapter adapter = null;

  /**
   * Runs once from onCreate. It registers the receiver that onDestroy unregisters and finds the
   * list view that updateAdapter later attaches to, so it must run before the first refresh.
   */
  private void initView()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.security.videovault.change.simul.downloads");
    filter.addAction("com.security.videovault.setting.storage.location");
    registerReceiver(receiver, filter);
    this.listView = findViewById(R.id.lv_setting);
    navBar.setTitle(getString(R.string.label_download));
    navBar.rightButton.setVisibility(4);
    navBar.rightButton.setVisibility(8);
  }

  /**
   * Rebuilds the rows before redrawing them. The order matters because the adapter reads items
   * directly.
   */
  private void refresh()
  {
    loadItems();
    updateAdapter();
  }

  /**
   * The first call creates the adapter and attaches it to listView. Later calls only notify it,
   * since it already reads the refilled items list.
   */
  private void updateAdapter() {
    SettingItemAdapter baseAdapter = this.adapter;
    if (baseAdapter != null) {
      baseAdapter.notifyDataSetChanged();
    }
    else {
      baseAdapter = new SettingItemAdapter();
      this.adapter = baseAdapter;
      this.listView.setAdapter(baseAdapter);
    }
  }

  /**
   * Rebuilds the rows from the MagicalGate preferences, with defaults for missing keys: "5"
   * concurrent downloads, mobile data and thumbnails on, and path index 0. The row ids are the
   * codes that getView, applyToggle and handleItemClick switch on.
   */
  private void loadItems()
  {
    if (this.items != null) {
      this.items.clear();
    }
    else this.items = new ArrayList();
    // header row
    SettingItem item = new SettingItem(-100, "", 0, "", 0, 0);
    // Its negative id makes getView draw it as a section header and makes handleItemClick ignore
    // it.
    items.add(item);
    String concurrentDownload = PrefsHelper.getString2(context, "MagicalGate", "ConcurrentDownload", "5");
    String concurrentDownloadTitle = getString(R.string.label_setting_concurrent_download);
    item = new SettingItem(5, concurrentDownloadTitle, 1, concurrentDownload, 1, 0);
    items.add(item);
    // The stored boolean becomes a switch value of 2 when on and 1 when off, the same encoding
    // that getView and applyToggle use.
    boolean mobileDataUse = PrefsHelper.getBoolean2(context, "MagicalGate", "3GDownload", true);
    String mobileDataUseTitle = getString(R.string.label_setting_mobile_data_use);
    item = new SettingItem(6, mobileDataUseTitle, 1, "", 0, mobileDataUse ? 2 : 1);
    items.add(item);
    boolean thumbDisplayOnDownloading = PrefsHelper.getBoolean2(context, "MagicalGate", "ThumbDisplayOnDownloading", true);
    String thumbDisplayOnDownloadTitle = getString(R.string.label_setting_thumb_display_on_downloading);
    item = new SettingItem(7, thumbDisplayOnDownloadTitle, 1, "", 0, thumbDisplayOnDownloading ? 2 : 1);
    items.add(item);
    // The gallery label is the default. The SD card label replaces it only when secondary storage
    // exists and the stored index is 1; for example, index 1 with no secondary storage still shows
    // the gallery label.
    String contentDownloadPathSettingText = getString(R.string.label_setting_contents_path_gallery);
    int saveLocation = PrefsHelper.getInt2(context, "MagicalGate", "DownloadPath", 0);

    if (FileStorage.getInstance(context).hasSecondaryStorage()) {
      if (saveLocation == 1) {
        contentDownloadPathSettingText = getString(R.string.label_setting_contents_path_sdcard);
      }
     }
       // Appended in either case, so the location row is shown even without secondary storage.
       item = new SettingItem(26, getString(R.string.label_setting_download_path), 1, contentDownloadPathSettingText, 1, 0);
       items.add(item);
  }
    /**
     * Defers refresh by 1 ms on the handler instead of running it inline, so callers such as
     * onResume and onReceive return first and the rebuild runs on the main looper.
     */
    protected void scheduleRefresh()
    {
        handler7.postDelayed(() -> refresh(), 1);
    }
      /**
       * Only builds the view; the list is first filled when onResume schedules a refresh.
       */
      protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting_download);
   initView();
  }

  /**
   * unregisterReceiver throws if the receiver is not registered, so the call is guarded and any
   * exception is only printed.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    try
    {
      if (this.receiver != null) {
        unregisterReceiver(this.receiver);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Schedules a refresh on each resume, so values changed on screens opened from here show up on
   * return.
   */
  protected void onResume()
  {
    super.onResume();
    scheduleRefresh();
  }

  /**
   * Binds items to rows of layout_setting_child_item and keeps a view holder on each row. One row
   * layout serves headers, toggles and navigation entries by switching its parts between visible
   * and gone.
   */
  private class SettingItemAdapter extends BaseAdapter {
    private final LayoutInflater inflater = (LayoutInflater)getSystemService("layout_inflater");

    private SettingItemAdapter(){
    }

    public int getCount() {
      return items.size();
    }

    public Object getItem(int position) {
      return items.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * Returns the row unchanged when position is out of range. Because rows are reused, each
     * branch sets the visibility, colours, padding and dividers it relies on, so a row drawn for
     * one kind of item can be reused for another.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      SettingItem item;
      if ((items != null) && (position >= 0) && (position < items.size())) {
        item = items.get(position);
      } else {
        item = null;
      }
      SettingItemViewHolder holder = null;
      // View lookups and bitmap loads happen once per inflated row; the holder stored as the tag
      // carries them to later reuse.
      if (convertView == null) {
        holder = new SettingItemViewHolder();
        View view = inflater.inflate(R.layout.layout_setting_child_item, parent, false);
        holder.rootLayout = view.findViewById(R.id.rlyt_setting_item);
        holder.titleView = view.findViewById(R.id.tv_setting_title);
        holder.inputView = view.findViewById(R.id.et_setting_content);
        holder.clearButton = view.findViewById(R.id.iv_clear);
        Bitmap normal = ImageUtils.loadMutableResource(context, R.drawable.text_field_clear_btn);
        holder.clearButton.setImageBitmap(normal);
        holder.gotoButton = view.findViewById(R.id.iv_setting_goto1);
        normal = ImageUtils.loadMutableResource(context, R.drawable.forward_small_normal);
        holder.gotoButton.setImageBitmap(normal);
        holder.contentView = view.findViewById(R.id.tv_setting_content);
        holder.switchButton = view.findViewById(R.id.btn_switch_enable_disable);
        holder.switchButton.loadBitmaps(context,
          R.drawable.switch_btn_bg_green,
          R.drawable.switch_btn_bg_white,
          R.drawable.switch_btn_normal,
          R.drawable.switch_btn_pressed);
        holder.dividerTop = view.findViewById(R.id.v_divider_top);
        holder.dividerBottom = view.findViewById(R.id.v_divider_bottom);
        holder.badgeView = view.findViewById(R.id.tv_setting_badge);
        view.setTag(holder);
        convertView = view;
      } else {
        // A reused row has its switch bitmaps loaded again before binding.
        holder = (SettingItemViewHolder)convertView.getTag();
        holder.switchButton.loadBitmaps(context,
          R.drawable.switch_btn_bg_green,
          R.drawable.switch_btn_bg_white,
          R.drawable.switch_btn_normal,
          R.drawable.switch_btn_pressed);
      }

       if (item == null) {
        return convertView;
      }

      // The id doubles as the row kind: a value below zero means a section header.
      int cellType = item.getId();

      // The clear button is hidden for every row.
      holder.clearButton.setVisibility(View.GONE);

      // negative ids are section headers
      if (cellType < 0) {
      holder.rootLayout.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFefeff4,
            getTheme()));
        holder.titleView.setText(item.getTitle());
        holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72,
           getTheme())
      );

        holder.titleView.setPadding(AppUtils.dpToPx(context, 10.0F), 
          AppUtils.dpToPx(context, 10.0F),
          0,
          AppUtils.dpToPx(context, 10.0F));

        holder.inputView.setVisibility(View.GONE);
        holder.gotoButton.setVisibility(View.GONE);
        holder.contentView.setVisibility(View.GONE);
        holder.switchButton.setVisibility(View.GONE);
        holder.dividerTop.setVisibility(View.VISIBLE);
        holder.dividerTop.setBackgroundColor(ColorCompat.getColor(getResources(),
          R.color.COLOR_FFc7c7cc,
         getTheme())
      );


        holder.dividerBottom.setVisibility(View.VISIBLE);
        holder.badgeView.setVisibility(View.INVISIBLE);

        holder.dividerBottom.setBackgroundColor(ColorCompat.getColor(getResources(),
                R.color.COLOR_FFc7c7cc,
                getTheme())
      );

        // Header dividers span the full width, so any inset left by a previous item row is
        // removed.
        RelativeLayout.LayoutParams lllp = (RelativeLayout.LayoutParams)holder.dividerBottom.getLayoutParams();
        lllp.setMargins(0, 0, 0, 0);
        holder.dividerBottom.setLayoutParams(lllp);
        // This empty listener replaces any item listener left on a reused row, so tapping a header
        // does nothing.
        holder.rootLayout.setOnClickListener(view -> handleHeaderClick(view));
      }
       else{
        // Disabled rows get grey text and a switch that cannot be toggled. Enabled rows use the
        // item's content colour, or black when that colour is 0.
        if (item.getEnabled() == 0) {
          holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72,
                  getTheme()));
          holder.contentView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72,
                  getTheme()));
          holder.switchButton.setEnabled(false);
          holder.badgeView.setVisibility(View.INVISIBLE);
        } else {
          if (item.getContentColor() != 0) {
            holder.contentView.setTextColor(ColorCompat.getColor(getResources(), item.getContentColor(),
              getTheme())
          );

          } else {
            holder.contentView.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK,
                    getTheme())
            );

          }
          // The badge is shown only when the item's badge value is exactly 1.
          if (item.getBadge() == 1) {
            holder.badgeView.setVisibility(View.VISIBLE);
          } else {
            holder.badgeView.setVisibility(View.INVISIBLE);
          }
          holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK,
                  getTheme())
          );
          holder.switchButton.setEnabled(true);
        }

        holder.rootLayout.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.transparent,
                getTheme())
        );

        holder.titleView.setText(item.getTitle());
        holder.titleView.setPadding(AppUtils.dpToPx(context, 20.0F),
                AppUtils.dpToPx(context, 10.0F),
                0,
                AppUtils.dpToPx(context, 10.0F));

        // Every part is shown first; the switch and display-type cases below then hide what the
        // row does not use.
        holder.inputView.setVisibility(View.VISIBLE);
        holder.gotoButton.setVisibility(View.VISIBLE);
        holder.contentView.setVisibility(View.VISIBLE);
        holder.switchButton.setVisibility(View.VISIBLE);
        holder.dividerTop.setVisibility(View.GONE);
        holder.dividerBottom.setVisibility(View.VISIBLE);

        // The bottom divider is inset 20 dp to line up with the 20 dp title padding of item rows.
        RelativeLayout.LayoutParams lllp = (RelativeLayout.LayoutParams)holder.dividerBottom.getLayoutParams();
        lllp.setMargins(AppUtils.dpToPx(context, 20.0F), 0, 0, 0);
        holder.dividerBottom.setLayoutParams(lllp);
        // switch type: 0 = no switch, 1 = off, 2 = on
        int switchType = item.getSwitchState();
        // Only switch rows register a change listener, which saves the new state through
        // applyToggle.
        if (switchType > 0) {
          holder.switchButton.setOnCheckedChangeListener((switchButton, isChecked) -> applyToggle(item, isChecked));
        }
        // Every non-header row routes taps to handleItemClick, which acts only on ids it knows.
        holder.rootLayout.setOnClickListener((rootLayout) -> handleItemClick(item));
        // Switch rows, values 1 and 2, show only the title and the switch and return early,
        // skipping the display-type handling. Value 0 hides the switch and falls through to that
        // handling.
        switch (switchType) {
          case 0:
              holder.switchButton.setVisibility(View.GONE);
              break;
          case 1:
           holder.inputView.setVisibility(View.GONE);
           holder.gotoButton.setVisibility(View.GONE);
           holder.contentView.setVisibility(View.GONE);
           holder.switchButton.setVisibility(View.VISIBLE);
           holder.switchButton.setChecked(false);
           return convertView;
         case 2:
          holder.inputView.setVisibility(View.GONE);
          holder.gotoButton.setVisibility(View.GONE);
          holder.contentView.setVisibility(View.GONE);
          holder.switchButton.setVisibility(View.VISIBLE);
          holder.switchButton.setChecked(true);
          return convertView;
        }
        // Display type 0 shows the content in the edit field and hides the field when the content
        // is empty. Any other type shows the content text next to the forward arrow; the text is
        // hidden when empty, but the arrow stays.
        switch (item.getDisplayType())
        {
          case 0:
            holder.gotoButton.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.GONE);
            String editText = item.getContent();
            if (!TextUtils.isEmpty(editText)) {
              holder.inputView.setVisibility(View.VISIBLE);
              holder.inputView.setText(editText);
              if (item.getContentColor() != 0) {
                holder.inputView.setTextColor(ColorCompat.getColor(getResources(), item.getContentColor(),
                  getTheme())
              );
              } else {
                holder.inputView.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK,
                   getTheme())
              );
              }
             }
              else {
                holder.inputView.setVisibility(View.GONE);
            }
            break;
            default:
                holder.gotoButton.setVisibility(View.VISIBLE);
                holder.inputView.setVisibility(View.GONE);
                String contentText = item.getContent();
            if (!TextUtils.isEmpty(contentText)) {
              holder.contentView.setVisibility(View.VISIBLE);
              holder.contentView.setText(contentText);
            } else
              holder.contentView.setVisibility(View.GONE);
            break;
      }
      }
      return convertView;
    }

      private static void handleHeaderClick(View view) {
      }

      /**
       * Ignores null or disabled items. Row 6 maps to the 3GDownload key and row 7 to
       * ThumbDisplayOnDownloading; any other id leaves the key empty, so nothing is saved. After
       * saving, the item's switch value is set to 2 or 1, so a later rebind of the same item shows
       * the new state.
       */
      private void applyToggle(SettingItem item, boolean checked) {
          if (item == null) {
              return;
          }
         if(item.getEnabled()==0){
             return;
         }
          String prefKey = "";


          switch (item.getId()) {
              case 6:

                  // turning off mobile data downloads pauses everything while on a mobile network
                  if (!checked) {
                      // The pause broadcast is sent only when mobile data is the only connection,
                      // and setPackage limits it to this package. The preference is saved either
                      // way.
                      if (NetworkHelper.isOnlyMobileConnected(context)) {
                          Intent i = new Intent("com.security.videovault.downloadtask.all.pause")
                                  .setPackage("com.security.videovault");
                        SettingDownloadActivity.this.sendBroadcast(i);
                      }
                  }
                  prefKey = "3GDownload";
                  break;
              case 7:
                  prefKey = "ThumbDisplayOnDownloading";
                  break;
          }
          if (TextUtils.isEmpty(prefKey)) {
              return;
          }
          PrefsHelper.putBoolean(context, "MagicalGate", prefKey, checked);
          item.setSwitchState(checked ? 2 : 1);
      }

      /**
       * Only rows 5 and 26 act on a tap, each forwarding with its own request code. Toggle rows 6
       * and 7 and headers do nothing here.
       */
      private void handleItemClick(SettingItem item) {
          if (item == null) {
              return;
          }
          if(item.getEnabled()==0){
              return;
          }
          if(item.getId()<0) {
              return;
          }

          switch (item.getId()) {
              case 5:
                  SettingDownloadActivity.this.forwardActivityResult(28738, null, true);
                  break;
              case 26:
                  SettingDownloadActivity.this.forwardActivityResult(28745, null, true);
                  break;
          }
      }
  }

  /**
   * Caches a row's child views so getView does not search the layout on every bind.
   */
  private static class SettingItemViewHolder
  {
    RelativeLayout rootLayout;
    TextView titleView;
    EditText inputView;
    RecycleExceptionImageView clearButton;
    RecycleExceptionImageView gotoButton;
    TextView contentView;
    IOSSwitchButton switchButton;
    View dividerTop;
    View dividerBottom;
    View badgeView;
  }
}

/*
 * Lets the user set three app colors (navigation bar background, navigation bar text and tab bar
 * button) or put all three back to their resource defaults. loadColorItems reads the stored hex
 * strings from the "MagicalGate" preferences into colorItems. Row order carries meaning: positions
 * 0 to 2 are the indexes the picker dialog hands back to onColorSelected, and the last position
 * triggers the reset. Each change writes a preference, sends a broadcast limited to this package
 * and reloads the list, which redraws the swatches through ColorAdapter and createSampleBitmap.
 */
package com.security.videovault.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.customize.colorpicker.ColorPickerDialog;

import java.util.ArrayList;

import app.base.BaseActivity;
import app.media2.AppUtils;
import app.media2.PrefsHelper;
import compat.ColorCompat;
import drawable.RoundedDrawable;
import model.ColorSettingItem;

public class SettingColorActivity extends BaseActivity implements ColorPickerDialog.OnColorSelectedListener {
    /**
     * Rows shown by the list. loadColorItems clears and refills this same list object, so the
     * adapter always reads the current rows.
     */
    private final ArrayList<ColorSettingItem> colorItems = new ArrayList<ColorSettingItem>();
    private ColorAdapter colorAdapter = null;
    private ListView colorListView = null;
    /**
     * Display density, set in initViews before the first loadColorItems. Swatch size and corner
     * radius scale by it, and a value of 0 would ask createSampleBitmap for a zero-sized bitmap,
     * which Bitmap.createBitmap rejects.
     */
    private float density = 0.0f;
    
    public SettingColorActivity() {
    }
    
    // Fills a square with the color and draws a gray border around it
    private Bitmap createSampleBitmap(String colorString) {
        // The side is 31 dp in pixels. At density 2.0 that is 62, so the gray border covers
        // columns and rows 0, 1, 60 and 61.
        int length = (int)(density * 31);
        int color = AppUtils.hexToColor(colorString);
        Bitmap sampleBitmap = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        int sampleWidth = sampleBitmap.getWidth();
        int sampleHeight = sampleBitmap.getHeight();
        // Only cells with row >= column are visited, and each is mirrored to (row, column). The
        // mirror turns the left, right and bottom border tests into borders on all four sides,
        // which works because the bitmap is square.
        for (int column = 0; column < sampleWidth; ++column) {
            for (int row = column; row < sampleHeight; ++row) {
                int colorValue = color;
                if ((column <= 1) || (column >= (sampleWidth - 2)) || (row >=( sampleHeight - 2))) {
                    colorValue = 0xFF888888;
                }
                
                sampleBitmap.setPixel(column, row, colorValue);
                // On the diagonal the mirrored pixel is the same pixel, so the second write is
                // skipped.
                if (column != row) {
                    sampleBitmap.setPixel(row, column, colorValue);
                }
            }
        }
        
        return sampleBitmap;
    }

    /**
     * The right button ends up GONE, so it takes no space in the bar; the INVISIBLE call before it
     * has no lasting effect.
     */
    private void setupTitleBar() {
        navBar.setTitle(getString(R.string.label_setting_theme));
        navBar.rightButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
    }

    /**
     * Picks the action by position: the last row restores defaults, and any other row opens the
     * picker for that index. Out-of-range positions and null rows are ignored.
     */
    private void onColorItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (colorItems == null) {
            return;
        }
        
        if (position < 0) {
            return;
        }
        
        if (position >= colorItems.size()) {
            return;
        }
        
        ColorSettingItem colorItem = colorItems.get(position);
        if (colorItem == null) {
            return;
        }
        
        if (position == (colorItems.size() - 1)) {
            saveColorSettings();
        } else {
            showColorPicker(position);
        }
    }
    
    /**
     * Rebuilds the four rows from preferences. Each of the three colors falls back to its resource
     * color, turned into a hex string, when nothing is stored.
     */
    private void loadColorItems() {
        colorItems.clear();
        
        int defaultColor = ColorCompat.getColor(getResources(), R.color.color_navigation_bar_background, getTheme());
        String navigationBackgroundColor = PrefsHelper.getString2(context, "MagicalGate", "NavigationBackgroundColor", AppUtils.argbToHex(defaultColor));
        ColorSettingItem navigationBackgroundItem = new ColorSettingItem(1, getString(R.string.string_navigation_background_color_title), getString(R.string.string_navigation_background_color_description), navigationBackgroundColor);
        colorItems.add(navigationBackgroundItem);
        
        defaultColor = ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme());
        String navigationForegroundColor = PrefsHelper.getString2(context, "MagicalGate", "NavigationForegroundColor", AppUtils.argbToHex(defaultColor));
        ColorSettingItem navigationFroregroundItem = new ColorSettingItem(2, getString(R.string.string_navigation_foreground_color_title), getString(R.string.string_navigation_foreground_color_description), navigationForegroundColor);
        colorItems.add(navigationFroregroundItem);
        
        defaultColor = ColorCompat.getColor(getResources(), R.color.color_tab_bar_highlight, getTheme());
        String tabbarBtnColor = PrefsHelper.getString2(context, "MagicalGate", "TabbarBtnColor", AppUtils.argbToHex(defaultColor));
        ColorSettingItem tabbarBtnItem = new ColorSettingItem(3, getString(R.string.string_tabbar_btn_color_title), getString(R.string.string_tabbar_btn_color_description), tabbarBtnColor);
        colorItems.add(tabbarBtnItem);
        
        // The reset row has an empty color string, which makes getView hide its swatch. It must
        // stay last because onColorItemClick treats the last position as the reset.
        ColorSettingItem dfItem = new ColorSettingItem(4, getString(R.string.string_default_theme_title), getString(R.string.string_default_theme_description), "");
        colorItems.add(dfItem);
        
        // The adapter is created and bound only on the first call, so colorListView must already
        // be looked up. Later calls just refresh the rows.
        if (colorAdapter == null) {
            colorAdapter = new ColorAdapter();
            colorListView.setAdapter(colorAdapter);
        } else {
            colorAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Restores defaults by writing the resource colors back into the same three keys. It then
     * notifies listeners and reloads, so the swatches show the defaults.
     */
    private void saveColorSettings() {
        int defaultColor = ColorCompat.getColor(getResources(), R.color.color_navigation_bar_background, getTheme());
        String navigationBackgroundColor = AppUtils.argbToHex(defaultColor);
        PrefsHelper.putString(context, "MagicalGate", "NavigationBackgroundColor", navigationBackgroundColor);
        
        defaultColor = ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme());
        String navigationForegroundColor = AppUtils.argbToHex(defaultColor);
        PrefsHelper.putString(context, "MagicalGate", "NavigationForegroundColor", navigationForegroundColor);
        
        defaultColor = ColorCompat.getColor(getResources(), R.color.color_tab_bar_highlight, getTheme());
        String tabbarBtnColor = AppUtils.argbToHex(defaultColor);
        PrefsHelper.putString(context, "MagicalGate", "TabbarBtnColor", tabbarBtnColor);
        
        // 广播通知
        Intent intent = new Intent("com.security.videovault.navigationbar.background.color.changed");
        // setPackage limits each intent to receivers in this app.
        sendBroadcast(intent.setPackage("com.security.videovault"));
        
        intent = new Intent("com.security.videovault.navigationbar.foreground.color.changed");
        sendBroadcast(intent.setPackage("com.security.videovault"));
        
        intent = new Intent("com.security.videovault.tabbar.btn.color.changed");
        sendBroadcast(intent.setPackage("com.security.videovault"));
        
        loadColorItems();
    }
    
    /**
     * The dialog is built on the parent activity when this screen is embedded in one, otherwise on
     * this activity. The list position travels with the dialog and comes back as index in
     * onColorSelected.
     */
    private void showColorPicker(int index) {
        ColorSettingItem colorItem = colorItems.get(index);
        int initColor = AppUtils.hexToColor(colorItem.getColor());
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getParent() != null ? getParent() : this, initColor, index);
        colorPickerDialog.setOnColorSelectedListener(this);
        colorPickerDialog.setCancelable(true);
        colorPickerDialog.setCanceledOnTouchOutside(true);
        colorPickerDialog.show();    
    }
    
    /**
     * Order matters: the list view and density must be set before loadColorItems binds the adapter
     * and draws swatches.
     */
    protected void initViews() {
        setupTitleBar();
        
        colorListView = (ListView)findViewById(R.id.lv_color);
        colorListView.setOnItemClickListener((parent, view, position, id) -> onColorItemClick(parent, view, position, id));
        
        density = getResources().getDisplayMetrics().density;
        loadColorItems();
    }
    
    /**
     * The picker calls this with the chosen color and the row position passed in showColorPicker.
     * Indexes 0 to 2 match the first three rows of loadColorItems; for example, picking on the
     * second row stores the color under NavigationForegroundColor and sends the foreground
     * broadcast.
     */
    @Override
    public void onColorSelected(int selectedColor, int index) {
        Intent intent = new Intent();
        
        switch (index) {
        case 0:
            // 导航栏背景色
            PrefsHelper.putString(context, "MagicalGate", "NavigationBackgroundColor", AppUtils.argbToHex(selectedColor));
            intent.setAction("com.security.videovault.navigationbar.background.color.changed");
            break;
        case 1:
            // 导航栏文字色
            PrefsHelper.putString(context, "MagicalGate", "NavigationForegroundColor", AppUtils.argbToHex(selectedColor));
            intent.setAction("com.security.videovault.navigationbar.foreground.color.changed");
            break;
        case 2:
            PrefsHelper.putString(context, "MagicalGate", "TabbarBtnColor", AppUtils.argbToHex(selectedColor));
            intent.setAction("com.security.videovault.tabbar.btn.color.changed");
            break;
        default:
            break;
        }
        
        // 广播通知
        sendBroadcast(intent.setPackage("com.security.videovault"));
        // Reloading rereads the preference just written, so the swatch shows the new color.
        loadColorItems();
    }
    
    /**
     * Binds colorItems to rows of layout_color_item and reuses recycled rows through the
     * ColorViewHolder kept in each view's tag.
     */
    public class ColorAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        
        ColorAdapter() {
            inflater = (LayoutInflater)SettingColorActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            return colorItems.size();
        }

        @Override
        public Object getItem(int position) {
            return colorItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            ColorSettingItem settingItem = null;
            // An out-of-range position leaves settingItem null, and the row is returned without
            // being filled.
            if ((position >= 0) && (position < colorItems.size())) {
                settingItem = colorItems.get(position);
            }
            
            ColorViewHolder colorHolder;
            View rootView = null;
            
            if (convertView == null) {
                colorHolder = new ColorViewHolder();
                rootView = inflater.inflate(R.layout.layout_color_item, parent, false);
                colorHolder.titleView = (TextView)rootView.findViewById(R.id.tv_title);
                colorHolder.descriptionView  = (TextView)rootView.findViewById(R.id.tv_description);
                colorHolder.sampleView = (ImageView)rootView.findViewById(R.id.iv_sample);
                rootView.setTag(colorHolder);
            } else {
                rootView = convertView;
                colorHolder = (ColorViewHolder)convertView.getTag();
            }
            
            // A recycled view that has no holder tag is returned unchanged.
            if (colorHolder == null) {
                return rootView;
            }
            
            if (settingItem == null) {
                return rootView;
            }
            
            String title  = settingItem.getTitle();
            colorHolder.titleView.setText(title);
            
            String description = settingItem.getDescription();
            colorHolder.descriptionView.setText(description);
            
            String colorString = settingItem.getColor();
            
            // An empty color, as on the reset row, hides the swatch.
            if (TextUtils.isEmpty(colorString)) {
                colorHolder.sampleView.setVisibility(View.GONE);
            } else {
                colorHolder.sampleView.setVisibility(View.VISIBLE);
                // A new swatch bitmap is made on every bind. The rounded background has a 5 dp
                // radius converted to pixels.
                colorHolder.sampleView.setBackground(new RoundedDrawable((int)(5.0f * density)));
                colorHolder.sampleView.setImageBitmap(createSampleBitmap(colorString));
            }
            
            return rootView;
        }
    }
    
    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    public static class ColorViewHolder {
        ImageView sampleView;
        /**
         * 标题
         */
        TextView titleView;
        /**
         * 描述
         */
        TextView descriptionView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up the list view.
        setContentView(R.layout.activity_setting_color);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

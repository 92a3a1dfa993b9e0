/*
 * Offers the choices 1 to 10 for how many downloads run at once, marks the stored choice and saves
 * a tap. initViews fills concurrentItems, reads the stored value from the "MagicalGate"
 * preferences (falling back to "5"), and binds ConcurrentAdapter. The adapter shows a check on the
 * row whose label string equals selectedValue. A tap stores the new value as a string, broadcasts
 * a change limited to this package and closes the screen through forwardFinish.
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

import java.util.ArrayList;

import app.base.BaseActivity;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;
import model.ConcurrentDownloadItem;

public class SettingConcurrentDownloadActivity extends BaseActivity {
    private ArrayList<ConcurrentDownloadItem> concurrentItems = new ArrayList<ConcurrentDownloadItem>();
    /**
     * Holds the stored choice as a string. It is compared with each row label, so both must be
     * plain decimal text such as "5".
     */
    private String selectedValue = "";
    
    public SettingConcurrentDownloadActivity() {
    }
    
    private void initViews() {
        // Builds values 1 through 10, each labeled with its own decimal text.
        for (int i = 1; i < 11; ++i) {
            concurrentItems.add(new ConcurrentDownloadItem(i, "" + i));
        }
        
        // Read before the adapter is set, so the first draw already marks the stored row.
        selectedValue = PrefsHelper.getString2(context, "MagicalGate", "ConcurrentDownload", "5");
        ListView listView = (ListView)findViewById(R.id.lv_concurrent_download);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        listView.setAdapter(new ConcurrentAdapter());
        
        navBar.setTitle(getString(R.string.label_concurrent_download));
        navBar.rightButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
    }
    
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (concurrentItems == null) {
            return;
        }
        
        if ((position < 0) || (position >= concurrentItems.size())) {
            return;
        }
        
        ConcurrentDownloadItem settingItem = concurrentItems.get(position);
        if (settingItem == null) {
            return;
        }
        
        // Written in the same decimal form as the labels, so the check matches on the next load;
        // for example, tapping the third row stores "3".
        selectedValue = "" + settingItem.getValue();
        PrefsHelper.putString(context, "MagicalGate", "ConcurrentDownload", selectedValue);
        // setPackage restricts the broadcast to receivers in this app.
        context.sendBroadcast(new Intent("com.security.videovault.change.simul.downloads").setPackage("com.security.videovault"));
        forwardFinish(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews looks up the list view.
        setContentView(R.layout.activity_setting_concurrent_download);
        initViews();
    }
    
    /**
     * Caches a row's title and check views in the row's tag.
     */
    private static class ConcurrentViewHolder {
        TextView titleView;
        ImageView checkView;
    }
    
    /**
     * Shows each item as a title with a check image and reuses recycled rows through the holder
     * tag.
     */
    public class ConcurrentAdapter extends BaseAdapter {
        
        private LayoutInflater inflater = null;
        
        ConcurrentAdapter() {
            inflater = (LayoutInflater)SettingConcurrentDownloadActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            if (concurrentItems == null) {
                for (int i = 1; i < 11; ++i) {
                    concurrentItems = new ArrayList<ConcurrentDownloadItem>();
                    concurrentItems.add(new ConcurrentDownloadItem(i, "" + i));
                }
            }
            
            return concurrentItems.size();
        }

        @Override
        public Object getItem(int position) {
            return concurrentItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConcurrentViewHolder concurrentHolder;
            View rootView = null;
            
            ConcurrentDownloadItem settingItem = null;
            if (concurrentItems != null) {
                if ((position >= 0) && (position < concurrentItems.size())) {
                    settingItem = concurrentItems.get(position);
                }
            }
            
            if (convertView == null) {
                concurrentHolder = new ConcurrentViewHolder();
                rootView = inflater.inflate(R.layout.layout_setting_concurrent_download, parent, false);
                concurrentHolder.titleView = (TextView)rootView.findViewById(R.id.tv_title);
                concurrentHolder.checkView = (ImageView)rootView.findViewById(R.id.iv_check);
                // The check image is loaded once, when a row is inflated. Recycled rows keep it
                // and only change its visibility.
                concurrentHolder.checkView.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked));
                rootView.setTag(concurrentHolder);
            } else {
                rootView = convertView;
                concurrentHolder = (ConcurrentViewHolder)convertView.getTag();
            }
            
            if (concurrentHolder == null) {
                return rootView;
            }
            
            if (settingItem == null) {
                return rootView;
            }
            
            String title  = settingItem.getLabel();
            
            // A value of 0 shows the unlimited label instead of a number.
            if (settingItem.getValue() == 0) {
                concurrentHolder.titleView.setText(SettingConcurrentDownloadActivity.this.getString(R.string.label_unlimited_concurrent_download));
            } else {
                concurrentHolder.titleView.setText(title);
            }
            
            // Hidden first because a recycled row may still show an earlier check. Only the row
            // whose label equals selectedValue shows it again.
            concurrentHolder.checkView.setVisibility(View.GONE);
            
            if (title.equals(selectedValue)) {
                concurrentHolder.checkView.setVisibility(View.VISIBLE);
            }
            
            return rootView;
        }
    }
}

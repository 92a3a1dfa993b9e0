/*
 * Shows storage figures and the app version, computed once when the screen is created. These are
 * total and usable capacity, the app's own usage, and the version as its name followed by its code
 * in parentheses.
 */
package com.security.videovault.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.security.videovault.R;

import java.io.File;

import app.base.BaseActivity;
import app.media2.AppUtils;
import app.media2.FileStorage;

public class SettingInfoActivity extends BaseActivity
{
  private void initView()
  {
    navBar.setTitle(getString(R.string.label_setting_common));
    navBar.rightButton.setVisibility(View.INVISIBLE);
    navBar.rightButton.setVisibility(View.GONE);

    TextView tv = findViewById(R.id.tv_capacity);
    tv.setText(AppUtils.formatFileSize(FileStorage.getInstance(context).getTotalCapacity()));

    tv = findViewById(R.id.tv_usable_capacity);
    tv.setText(AppUtils.formatFileSize(FileStorage.getInstance(context).getUsableCapacity()));

    // App usage is the app data size plus the total size of the directory at the storage path.
    long totalUsed = FileStorage.getInstance(context).getAppDataSize() + FileStorage.getInstance(context).getDirectorySize(new File(FileStorage.getInstance(context).getStoragePath()));
    tv = findViewById(R.id.tv_app_use_capacity);
    tv.setText(AppUtils.formatFileSize(totalUsed));

    tv = findViewById(R.id.tv_version);
    tv.setText(app.getVersionName() + " (" + app.getVersionCode() + ")");
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting_info);
    initView();
  }

  /**
   * Nothing is recomputed here, so the figures stay as they were in onCreate.
   */
  protected void onResume()
  {
    super.onResume();
  }
}

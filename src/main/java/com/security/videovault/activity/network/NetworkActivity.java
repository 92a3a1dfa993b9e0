/*
 * Menu screen for the app's network features inside a tab group. onClick maps each menu row to a
 * forwardActivityResult code, or to openMediaPicker for the camera roll row. A receiver registered
 * in onCreate and removed in onDestroy keeps a badge on the downloading row equal to the task
 * count of the shared FrameTabActivity.downloadManager. onResume shows a toast when queued
 * downloads would need mobile data that the preferences disallow.
 */
package com.security.videovault.activity.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.base.BaseActivity;
import app.media2.AppUtils;
import app.media2.NetworkHelper;
import app.media2.PrefsHelper;

import com.readystatesoftware.viewbadger.BadgeView;
import com.security.videovault.R;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.customize.StackOverflowExceptionTextView;
import com.security.videovault.download.ClaDownloadTaskManager;

import compat.ColorCompat;

public class NetworkActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Only the set-badge action refreshes the badge. goto.browser (sent for a deep link) opens the
     * browser as its row does, while this menu is the tab's current screen.
     */
    private final BroadcastReceiver downloadBadgeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.getAction() != null)
            {
                if (intent.getAction().equals("com.security.videovault.media.download.setbadge"))
                {
                    NetworkActivity.this.updateDownloadBadge();
                }
                else if (intent.getAction().equals("com.security.videovault.goto.browser") && tabGroup.currentClassName.equals(NetworkActivity.class.getName()))
                {
                    forwardActivityResult(28673, null, false);
                }
            }
        }
    };

    /**
     * Created on the first showBadge call and reused afterwards; null until a nonzero count has
     * been shown.
     */
    protected BadgeView badge = null;

    /**
     * Each early return skips the toast: no network at all, the "MagicalGate"/"3GDownload"
     * preference true (its default when unset), or mobile data not active. Otherwise the first
     * task whose status is not 2 triggers one toast; with statuses 2, 2, 0 the loop toasts at the
     * third task and stops.
     */
    private void checkMobileDataDownload()
    {
        if (NetworkHelper.isNoNetworkConnected(this.context))
        {
            return;
        }

        if (PrefsHelper.getBoolean2(this.context, "MagicalGate", "3GDownload", true))
        {
            return;
        }

        if (!NetworkHelper.isMobileDataActive(this.context))
        {
            return;
        }

        ClaDownloadTaskManager downloadManager = FrameTabActivity.downloadManager;
        if (downloadManager != null && downloadManager.getTaskCount() >= 1)
        {
            for (int i = 0; i < FrameTabActivity.downloadManager.getTaskCount(); i++)
            {
                if (FrameTabActivity.downloadManager.getTask(i).getDownloadStatus() != 2)
                {
                    // notify the user with a toast message
                    AppUtils.showToastAtOffset(this.context, this.context.getResources().getString(R.string.message_allow_mobile_data), Toast.LENGTH_SHORT);
                    return;
                }
            }
        }
    }

    /**
     * Style arguments apply only when the badge is first created; later calls change the text
     * alone. A value of -1 leaves that style as BadgeView sets it. A null context or empty text
     * returns without touching an existing badge, so hiding it needs hideBadge.
     */
    private void showBadge(Context context, String text, int backgroundColorId, int textColorId, int textSize, int position, boolean shouldShow)
    {
        if (context == null || TextUtils.isEmpty(text))
        {
            return;
        }

        if (this.badge == null)
        {
            this.badge = new BadgeView(context, (StackOverflowExceptionTextView) findViewById(R.id.tv_downloading));
            if (backgroundColorId != -1)
            {
                this.badge.setBadgeBackgroundColor(ColorCompat.getColor(getResources(), backgroundColorId, getTheme()));
            }
            if (textColorId != -1)
            {
                this.badge.setTextColor(ColorCompat.getColor(getResources(), textColorId, getTheme()));
            }
            if (textSize != -1)
            {
                this.badge.setTextSize(textSize);
            }
            if (position != -1)
            {
                this.badge.setBadgePosition(position);
            }
            this.badge.setBadgeMargin(0, 0);
        }
        this.badge.setText(text);

        if (shouldShow)
        {
            this.badge.show();
        }
    }

    private void hideBadge()
    {
        if (this.badge != null)
        {
            this.badge.hide();
        }
    }

    private void showTitleBar()
    {
        this.navBar.setTitle(getString(R.string.label_menu_network));

        this.navBar.rightButton.setVisibility(View.INVISIBLE);
        this.navBar.rightButton.setVisibility(View.GONE);
    }

    /**
     * A missing or stopped manager hides the badge; otherwise a count of 3 shows "3" and a count
     * of 0 hides it.
     */
    private void updateDownloadBadge()
    {
        if (FrameTabActivity.downloadManager == null || FrameTabActivity.downloadManager.isStopped())
        {
            hideBadge();
            return;
        }
        int count = FrameTabActivity.downloadManager.getTaskCount();
        if (count > 0)
        {
            showBadge(this.context, String.valueOf(count), R.color.color_badge_background, R.color.WHITE, -1, -1, true);
        }
        else
        {
            hideBadge();
        }
    }

    /**
     * Also sets up the title bar, since onCreate calls only this after setContentView. Both
     * actions share one receiver, which onDestroy unregisters.
     */
    protected void registerReceivers()
    {
        showTitleBar();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.security.videovault.media.download.setbadge");
        filter.addAction("com.security.videovault.goto.browser");
        registerReceiver(this.downloadBadgeReceiver, filter);
    }

    @Override
    public void onClick(View v)
    {
        // The boolean passed with each code differs by row: true for the USB, URL and downloading
        // rows, false for the browser and stream rows.
        int id = v.getId();
        if (id == R.id.rlyt_browser)
        {
            forwardActivityResult(28673, null, false);
        }
        else if (id == R.id.rlyt_usb)
        {
            forwardActivityResult(28678, null, true);
        }
        else if (id == R.id.rlyt_url)
        {
            forwardActivityResult(28677, null, true);
        }
        else if (id == R.id.rlyt_downloading)
        {
            forwardActivityResult(28676, null, true);
        }
        else if (id == R.id.rlyt_stream)
        {
            forwardActivityResult(28679, null, false);

        }
        else if (id == R.id.rlyt_cameraroll)
        {
            openMediaPicker(23415);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network);

        registerReceivers();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped and the error only printed.
        try
        {
            if (this.downloadBadgeReceiver != null)
            {
                unregisterReceiver(this.downloadBadgeReceiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        checkMobileDataDownload();

    }
}

/*
 * Hosts the settings tab as a stack of child screens rooted at SettingActivity, pushed without
 * animation on creation. onNavigationChanged maps integer codes to setting screens; several codes
 * share one branch, so the data intent, not the code, decides what the shared screen shows. For
 * web views it may pop the current screen first, reading the stack state through the
 * settingNavInstance reference that onCreate stores.
 */
package com.security.videovault.activity.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.security.videovault.activity.setting.SettingActivity;
import com.security.videovault.activity.setting.SettingBetweenTimeActivity;
import com.security.videovault.activity.setting.SettingBrowserActivity;
import com.security.videovault.activity.setting.SettingColorActivity;
import com.security.videovault.activity.setting.SettingConcurrentDownloadActivity;
import com.security.videovault.activity.setting.SettingDownloadActivity;
import com.security.videovault.activity.setting.SettingExpirationExtendActivity;
import com.security.videovault.activity.setting.SettingGestureLeftRightActivity;
import com.security.videovault.activity.setting.SettingGestureUpDownActivity;
import com.security.videovault.activity.setting.SettingInfoActivity;
import com.security.videovault.activity.setting.SettingInvitationActivity;
import com.security.videovault.activity.setting.SettingPlayerActivity;
import com.security.videovault.activity.setting.SettingPremiumActivity;
import com.security.videovault.activity.setting.SettingSecurityActivity;
import com.security.videovault.activity.setting.SettingStorageLocationActivity;
import com.security.videovault.activity.setting.SettingUserAgentActivity;
import com.security.videovault.activity.setting.SettingUserAgentEditActivity;
import com.security.videovault.activity.setting.SettingWebViewActivity;

import app.navigation.StackActivityGroup;

public class SettingNavActivity extends StackActivityGroup {

    /**
     * Public reference to this group, null until onCreate runs; the web-view branch reads
     * currentClassName through it.
     */
    public SettingNavActivity settingNavInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any navigation can arrive, since the type-1 web-view branch dereferences it.
        settingNavInstance = this;

        pushActivity("SettingActivity", new Intent(this, SettingActivity.class), false);
    }

    // Pushes the screen that belongs to the given navigation code
    @Override
    public void onNavigationChanged(int tabID, Intent data, boolean animated) {
        // Unlisted codes fall through the switch and push nothing.
        switch (tabID) {
            case 28737:
                // Most settings screens take no inputs and are pushed with a bare intent, ignoring
                // data.
                pushActivity("SettingInfoActivity", new Intent(this, SettingInfoActivity.class), animated);
                break;

            case 28738:
                pushActivity("SettingConcurrentDownloadActivity", new Intent(this, SettingConcurrentDownloadActivity.class), animated);
                break;

            case 28739:
            case 28740:
                // Both codes open the same screen; BetweenTimeType from data picks the variant and
                // defaults to 0 when data lacks it, while with no data the extra is not set at
                // all.
                Intent betweenTimeIntent = new Intent(this, SettingBetweenTimeActivity.class);
                if (data != null) {
                    betweenTimeIntent.putExtra("BetweenTimeType", data.getIntExtra("BetweenTimeType", 0));
                }
                pushActivity("SettingBetweenTimeActivity", betweenTimeIntent, animated);
                break;

            case 28741:
            case 28742:
            case 28744:
            case 28759:
                // Four codes share this branch; type, URL and title all come from data, and
                // WebViewType defaults to 0, which skips the pop.
                Intent webViewIntent = new Intent(this, SettingWebViewActivity.class);
                if (data != null) {
                    int webViewType = data.getIntExtra("WebViewType", 0);
                    String url = data.getStringExtra("WebViewURL");
                    String title = data.getStringExtra("WebViewTitle");
                    // A web view of type 1 replaces an open web view instead of stacking on it
                    if (webViewType == 1) {
                        // isEmpty guards a null or empty name before the substring test; only when
                        // the visible screen's name contains SettingWebViewActivity is it popped
                        // before the new one is pushed.
                        if (!TextUtils.isEmpty(settingNavInstance.currentClassName) && settingNavInstance.currentClassName.contains("SettingWebViewActivity"))
                            popActivity(null, false);
                    }
                    webViewIntent.putExtra("WebViewType", webViewType);
                    webViewIntent.putExtra("WebViewURL", url);
                    webViewIntent.putExtra("WebViewTitle", title);
                }
                // With null data no pop happens and the web view starts with none of the three
                // extras.
                pushActivity("SettingWebViewActivity", webViewIntent, animated);
                break;

            case 28745:
                pushActivity("SettingStorageLocationActivity", new Intent(this, SettingStorageLocationActivity.class), animated);
                break;

            case 28746:
                pushActivity("SettingUserAgentActivity", new Intent(this, SettingUserAgentActivity.class), animated);
                break;

            case 28747:
                pushActivity("SettingUserAgentEditActivity", new Intent(this, SettingUserAgentEditActivity.class), animated);
                break;

            case 28748:
                pushActivity("SettingPremiumActivity", new Intent(this, SettingPremiumActivity.class), animated);
                break;

            case 28750:
                pushActivity("SettingInvitationActivity", new Intent(this, SettingInvitationActivity.class), animated);
                break;

            case 28751:
                pushActivity("SettingExpirationExtendActivity", new Intent(this, SettingExpirationExtendActivity.class), animated);
                break;

            case 28752:
                pushActivity("SettingSecurityActivity", new Intent(this, SettingSecurityActivity.class), animated);
                break;

            case 28753:
                pushActivity("SettingDownloadActivity", new Intent(this, SettingDownloadActivity.class), animated);
                break;

            case 28754:
                pushActivity("SettingBrowserActivity", new Intent(this, SettingBrowserActivity.class), animated);
                break;

            case 28755:
                pushActivity("SettingPlayerActivity", new Intent(this, SettingPlayerActivity.class), animated);
                break;

            case 28756:
                pushActivity("SettingColorActivity", new Intent(this, SettingColorActivity.class), animated);
                break;

            case 28757:
                pushActivity("SettingGestureUpDownActivity", new Intent(this, SettingGestureUpDownActivity.class), animated);
                break;

            case 28758:
                pushActivity("SettingGestureLeftRightActivity", new Intent(this, SettingGestureLeftRightActivity.class), animated);
                break;

        }
    }

}

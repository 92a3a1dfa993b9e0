/*
 * Hosts the playlist tab as a stack of child screens rooted at PlaylistActivity, pushed without
 * animation on creation. onNavigationChanged maps an integer code to a screen and forwards at most
 * the extras that screen needs from the data intent; unknown codes push nothing.
 */
package com.security.videovault.activity.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.security.videovault.activity.content.ImageViewerActivity;
import com.security.videovault.activity.content.VaultInputActivity;
import com.security.videovault.activity.playlist.PlaylistActivity;
import com.security.videovault.activity.playlist.PlaylistAddActivity;
import com.security.videovault.activity.playlist.PlaylistAddContentActivity;
import com.security.videovault.activity.playlist.PlaylistDetailActivity;
import com.security.videovault.activity.setting.SettingWebViewActivity;

import model.Playlist;

import app.navigation.StackActivityGroup;

public class PlaylistNavActivity extends StackActivityGroup {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pushActivity("PlaylistActivity", new Intent(this, PlaylistActivity.class), false);
    }

    // Pushes the screen that belongs to the given navigation code
    @Override
    public void onNavigationChanged(int tabID, Intent data, boolean animated) {
        switch (tabID) {
            case 28721:
                pushActivity("PlaylistAddActivity", new Intent(this, PlaylistAddActivity.class), animated);
                break;

            case 28724:
                // Unlike the content tab's vault input, only the opening-origin string is
                // forwarded, with no selected contents.
                Intent vaultInputIntent = new Intent(this, VaultInputActivity.class);
                if (data != null)
                    vaultInputIntent.putExtra("VaultOpenFrom", data.getStringExtra("VaultOpenFrom"));
                pushActivity("VaultInputActivity", vaultInputIntent, animated);

                break;

            case 28708:
                // Only the start index is passed, defaulting to 0 when absent; no PlayData list is
                // attached here.
                Intent imageIntent = new Intent(this, ImageViewerActivity.class);
                if (data != null)
                    imageIntent.putExtra("PlayIdx", data.getIntExtra("PlayIdx", 0));

                // Registered under a stack name distinct from the content tab's viewer, although
                // both use ImageViewerActivity.
                pushActivity("PlaylistImageViewerActivity", imageIntent, animated);
                break;

            case 28722:
                // The detail and add-content screens both take the selected Playlist parcel under
                // the key PlaylistInfo; the cast fixes the generic getter's type.
                Intent detailIntent = new Intent(this, PlaylistDetailActivity.class);
                if (data != null) {
                    detailIntent.putExtra("PlaylistInfo"
                            , (Playlist) data.getParcelableExtra("PlaylistInfo"));
                }
                pushActivity("PlaylistDetailActivity", detailIntent, animated);
                break;

            case 28723:
                Intent addContentIntent = new Intent(this, PlaylistAddContentActivity.class);
                if (data != null) {
                    addContentIntent.putExtra("PlaylistInfo"
                            , (Playlist) data.getParcelableExtra("PlaylistInfo"));
                }
                pushActivity("PlaylistAddContentActivity", addContentIntent, animated);
                break;

            case 28714:
                Intent usageHelpVideoIntent = new Intent(this, SettingWebViewActivity.class);
                // Same help web view as the content tab: fixed type 2, with any data intent
                // ignored.
                usageHelpVideoIntent.putExtra("WebViewType", 2);
                pushActivity("SettingWebViewActivity", usageHelpVideoIntent, animated);
                break;

        }
    }

}

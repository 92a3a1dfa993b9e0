/*
 * Hosts the content tab as a stack of child screens, with ContentActivity pushed at the root
 * without animation on creation. Child screens request navigation through onNavigationChanged,
 * which maps an integer code to a screen, copies the extras that screen reads out of the optional
 * data intent, and pushes it with the caller's animation choice. Codes not listed in the switch
 * push nothing.
 */
package com.security.videovault.activity.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.security.videovault.activity.content.ContentActivity;
import com.security.videovault.activity.content.ContentToPlaylistActivity;
import com.security.videovault.activity.content.ImageViewerActivity;
import com.security.videovault.activity.content.SortActivity;
import com.security.videovault.activity.content.VaultAddContentActivity;
import com.security.videovault.activity.content.VaultContentActivity;
import com.security.videovault.activity.content.VaultInputActivity;
import com.security.videovault.activity.setting.SettingWebViewActivity;

import model.Vault;

import app.navigation.StackActivityGroup;

public class ContentNavActivity extends StackActivityGroup {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pushActivity("ContentActivity", new Intent(this, ContentActivity.class), false);
    }

    // Pushes the screen that belongs to the given navigation code
    @Override
    public void onNavigationChanged(int tabID, Intent data, boolean animated) {
        switch (tabID) {

            case 28705:
                pushActivity("SortActivity", new Intent(this, SortActivity.class), animated);
                break;

            // Forwards both the selected contents and the string naming where the vault screen was
            // opened from; a null data intent leaves the new screen without either.
            case 28711:
                Intent vaultInputIntent = new Intent(this, VaultInputActivity.class);
                if (data != null) {
                    vaultInputIntent.putParcelableArrayListExtra("SelectedContents"
                            , data.getParcelableArrayListExtra("SelectedContents"));
                    vaultInputIntent.putExtra("VaultOpenFrom", data.getStringExtra("VaultOpenFrom"));
                }
                pushActivity("VaultInputActivity", vaultInputIntent, animated);
                break;

            case 28712:
                Intent vaultContentIntent = new Intent(this, VaultContentActivity.class);

                if (data != null) {
                    // The cast fixes the generic getter's type so the Parcelable overload of
                    // putExtra is chosen; the vault and any selected contents travel on to the
                    // vault screen.
                    vaultContentIntent.putExtra("VaultInfo", (Vault) data.getParcelableExtra("VaultInfo"));
                    vaultContentIntent.putParcelableArrayListExtra("SelectedContents"
                            , data.getParcelableArrayListExtra("SelectedContents"));
                }

                pushActivity("VaultContentActivity", vaultContentIntent, animated);
                break;

            case 28713:
                Intent vaultAddContentIntent = new Intent(this, VaultAddContentActivity.class);
                if (data != null) {
                    vaultAddContentIntent.putExtra("VaultInfo", (Vault) data.getParcelableExtra("VaultInfo"));
                }
                pushActivity("VaultAddContentActivity", vaultAddContentIntent, animated);
                break;

            case 28707:
                Intent content2PlaylistIntent = new Intent(this, ContentToPlaylistActivity.class);
                // Only the selected contents are forwarded; a list absent from data is passed on
                // as null.
                if (data != null) {
                    content2PlaylistIntent.putParcelableArrayListExtra("SelectedContents"
                            , data.getParcelableArrayListExtra("SelectedContents"));
                }
                pushActivity("ContentToPlaylistActivity", content2PlaylistIntent, animated);
                break;

            case 28708:
                Intent imageViewerIntent = new Intent(this, ImageViewerActivity.class);
                // The viewer receives the list to show plus a start position, which defaults to 0,
                // the first item, when the caller set none.
                if (data != null) {
                    imageViewerIntent.putParcelableArrayListExtra("PlayData", data.getParcelableArrayListExtra("PlayData"));
                    imageViewerIntent.putExtra("PlayIdx", data.getIntExtra("PlayIdx", 0));
                }

                // The stack name differs from the class name and from the playlist tab's name for
                // the same viewer class.
                pushActivity("ContentImageViewerActivity", imageViewerIntent, animated);

                break;

            case 28714:
                Intent usageHelpVideoIntent = new Intent(this, SettingWebViewActivity.class);
                // The data intent is ignored here; the web view gets type 2 and no URL or title
                // extras.
                usageHelpVideoIntent.putExtra("WebViewType", 2);
                pushActivity("SettingWebViewActivity", usageHelpVideoIntent, animated);
                break;
        }

    }

}

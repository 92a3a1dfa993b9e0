/*
 * Hosts the network tab as a stack of child screens rooted at NetworkActivity, pushed without
 * animation on creation. onNavigationChanged turns an integer code into the matching screen,
 * copying download details from the data intent for the two save screens and pushing every other
 * screen with no extras. Each time the group resumes while its current screen name contains
 * "BrowserActivity", it broadcasts a background-colour change to receivers in the app's own
 * package.
 */
package com.security.videovault.activity.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.security.videovault.activity.network.BookmarkActivity;
import com.security.videovault.activity.network.BrowserActivity;
import com.security.videovault.activity.network.BrowserFileSaveActivity;
import com.security.videovault.activity.network.DownloadingActivity;
import com.security.videovault.activity.network.HistoryActivity;
import com.security.videovault.activity.network.NetworkActivity;
import com.security.videovault.activity.network.NetworkFileSaveActivity;
import com.security.videovault.activity.network.NetworkStreamUrlActivity;
import com.security.videovault.activity.network.NetworkViaUSBActivity;
import com.security.videovault.activity.network.NetworkViaUrlActivity;

import model.DownloadTask;

import app.navigation.StackActivityGroup;

public class NetworkNavActivity extends StackActivityGroup {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pushActivity("NetworkActivity", new Intent(this, NetworkActivity.class), false);
    }

    // Pushes the screen that belongs to the given navigation code
    @Override
    public void onNavigationChanged(int tabID, Intent data, boolean animated) {
        switch (tabID) {
            case 28673:
                // Screens with no inputs are pushed with a bare intent; data is ignored for them.
                pushActivity("BrowserActivity", new Intent(this, BrowserActivity.class), animated);
                break;

            case 28674:
                pushActivity("BookmarkActivity", new Intent(this, BookmarkActivity.class), animated);
                break;

            case 28675:
                pushActivity("HistoryActivity", new Intent(this, HistoryActivity.class), animated);
                break;

            case 28676:
                pushActivity("DownloadingActivity", new Intent(this, DownloadingActivity.class), animated);
                break;

            case 28680:
                // The four fields are copied one by one; a missing file_size becomes 0 and missing
                // strings become null.
                Intent newFileIntent = new Intent(this, NetworkFileSaveActivity.class);
                if (data != null) {
                    String url = data.getStringExtra("url");
                    String title = data.getStringExtra("title");
                    String type = data.getStringExtra("mime-type");
                    long size = data.getLongExtra("file_size", 0L);
                    newFileIntent.putExtra("url", url);
                    newFileIntent.putExtra("title", title);
                    newFileIntent.putExtra("mime-type", type);
                    newFileIntent.putExtra("file_size", size);
                }
                // Pushed even when data is null, in which case the save screen gets no url, title,
                // type or size.
                pushActivity("NetworkFileSaveActivity", newFileIntent, animated);
                break;

            case 28681:
                Intent browserFileDownIntent = new Intent(this, BrowserFileSaveActivity.class);
                if (data != null) {
                    // The whole DownloadTask travels as one parcel under the same key, so the save
                    // screen reads it back as download_info.
                    DownloadTask downloadInfo = data.getParcelableExtra("download_info");
                    browserFileDownIntent.putExtra("download_info", downloadInfo);
                }
                pushActivity("BrowserFileSaveActivity", browserFileDownIntent, animated);
                break;

            case 28677:
                pushActivity("NetworkViaUrlActivity", new Intent(this, NetworkViaUrlActivity.class), animated);
                break;

            case 28678:
                pushActivity("NetworkViaUSBActivity", new Intent(this, NetworkViaUSBActivity.class), animated);
                break;

            case 28679:
                pushActivity("NetworkStreamUrlActivity", new Intent(this, NetworkStreamUrlActivity.class), animated);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // currentClassName comes from the stack group; the check runs on every resume, so the
        // broadcast repeats each time the tab returns with the browser showing.
        if (currentClassName.contains("BrowserActivity")) {
            sendBroadcast(new Intent("com.security.videovault.activity.background.color.changed").setPackage("com.security.videovault"));
        }
    }

}

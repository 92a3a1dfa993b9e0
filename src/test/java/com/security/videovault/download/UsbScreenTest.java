/*
 * Opens navigation screen 28678 on the Network tab, then checks that it is NetworkViaUSBActivity
 * and that its view tree holds a text equal to the USB cable title string.
 */
package com.security.videovault.download;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.security.videovault.R;
import com.security.videovault.activity.navigation.NetworkNavActivity;
import com.security.videovault.activity.network.NetworkViaUSBActivity;

import org.junit.Test;

/** The USB screen (28678) opens with its page and title. */
public class UsbScreenTest extends DownloadTestCase {

    @Test
    public void usbScreenShowsItsPage() {
        NetworkNavActivity nav = openNetworkTab();

        nav.onNavigationChanged(28678, null, false);

        Activity usb = current(nav);
        assertTrue(usb instanceof NetworkViaUSBActivity);
        // findText walks the decor view depth-first for an exact text match.
        assertNotNull(findText(usb.getWindow().getDecorView(), usb.getString(R.string.title_network_usb_cable)));
    }
}

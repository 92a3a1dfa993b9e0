/*
 * Shows the USB-cable network screen: sets its layout and title and hides the navigation bar's
 * right button; it does nothing else.
 */
package com.security.videovault.activity.network;

import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;

import com.security.videovault.R;

public class NetworkViaUSBActivity extends BaseActivity {
    private void initUsbViews() {
        this.navBar.rightButton.setVisibility(View.GONE);
        this.navBar.rightButton.setVisibility(View.GONE);
        this.navBar.titleView.setText(getString(R.string.title_network_usb_cable));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_via_usb);

        initUsbViews();
    }
}

/*
 * On each connectivity change, sends a pause-all-downloads broadcast to this package when Wi-Fi is
 * down, mobile data is up, etherNetInfo is not connected, and the "3GDownload" value read through
 * PrefsHelper is false. Any exception raised during these checks is caught and printed, so
 * onReceive does not throw.
 */
package com.security.videovault.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.media2.PrefsHelper;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // This lookup may be null, so it is null-checked where it is used instead of in the
            // guard below.
            NetworkInfo etherNetInfo = cm.getNetworkInfo(9);

            // Without both Wi-Fi and mobile info the state cannot be judged, so nothing is sent.
            if (wifiInfo == null || mobileInfo == null)
                return;

            // Only mobile data is up: pause downloads unless downloading over mobile data is allowed
            if (!wifiInfo.isConnected()) {
                    if (mobileInfo.isConnected()) {
                        if (!(etherNetInfo != null && etherNetInfo.isConnected())) {
                            if (!PrefsHelper.getBoolean2(context, "MagicalGate", "3GDownload", true)) {
                                Intent intentToPause = new Intent("com.security.videovault.downloadtask.all.pause");
                                // setPackage limits delivery to receivers in that package.
                                intentToPause.setPackage("com.security.videovault");
                                context.sendBroadcast(intentToPause);
                            }
                            return;
                        }
                    }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}

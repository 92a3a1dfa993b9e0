/*
 * Turns telephony state broadcasts into app broadcasts sent through the application singleton:
 * ringing or off-hook sends "com.security.videovault.incoming.call", and idle sends
 * "com.security.videovault.call.ended".
 */
package com.security.videovault.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.security.videovault.application.VideoVaultApplication;

public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_STATE gives null and is dropped here, which also keeps the
        // equals calls below from throwing.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null)
            return;

        // Ringing and answering both send the same intent, so one call can produce it twice.
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            VideoVaultApplication.getInstance().sendBroadcast(new Intent("com.security.videovault.incoming.call"));

        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
            VideoVaultApplication.getInstance().sendBroadcast(new Intent("com.security.videovault.call.ended"));

    }
}

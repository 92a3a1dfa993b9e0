/*
 * Lock screen that must be passed before the app continues. A correct passcode resets the failure
 * count and lockout time, sets the player inactive and finishes with RESULT_OK. A wrong passcode
 * shakes the layout, shows a toast, clears the fields and records the failure through the base
 * class. Back opens the home screen and finishes this activity instead of returning to the
 * previous one.
 */
package com.security.videovault.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;

import app.lock.AppLockManager;

import app.media2.PrefsHelper;

public class PasscodeUnlockActivity extends PasscodeKeypadActivity {

    @Override
    protected void onPasscodeEntered() {
        final String passcode = firstPin.getText().toString()
                + secondPin.getText().toString()
                + thirdPin.getText().toString()
                + fourthPin.getText();

        if (AppLockManager.getInstance().getLockController().checkPassword(passcode)) {
            setResult(RESULT_OK);
            PrefsHelper.putInt(this, "MagicalGate", "passcode_wrong_count", 0);
            PrefsHelper.putInt(this, "MagicalGate", "passcode_retry_time", 0);
            VideoVaultApplication.getInstance().setPlayerActive(false);
            finish();
        } else {
            // runOnUiThread only calls run() on this Thread object as a Runnable; no new thread is
            // started, and the body runs on the UI thread.
            runOnUiThread(new Thread() {
                @Override
                public void run() {
                    //shakeアニメーションをロードして開始します。
                    Animation shake = AnimationUtils.loadAnimation(PasscodeUnlockActivity.this, R.anim.shake);
                    View AppUnlockLinearLayout1 = findViewById(R.id.AppUnlockLinearLayout1);
                    AppUnlockLinearLayout1.startAnimation(shake);
                    showWrongPasscodeToast();
                    firstPin.setText("");
                    secondPin.setText("");
                    thirdPin.setText("");
                    fourthPin.setText("");
                    firstPin.requestFocus();
                }
            });

            // Records the failure after the clear is requested; at the fifth failure this locks
            // the keypad.
            updateAttemptsMessage(true);
        }
    }

    @Override
    public void onBackPressed() {
        cancelCountdown();
        AppLockManager.getInstance().getLockController().resetTimer();
        // Opens the launcher's home screen, then finishes this activity rather than returning to
        // the previous one.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);

        VideoVaultApplication.getInstance().setPlayerActive(false);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resumes any stored lockout when the lock screen is created.
        updateAttemptsMessage(false);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
}

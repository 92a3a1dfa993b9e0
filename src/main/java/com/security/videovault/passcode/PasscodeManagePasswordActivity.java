/*
 * Passcode management screen whose flow is chosen by the integer "type" extra. Type 0 sets a new
 * passcode by asking for it twice. Type 1 checks the current passcode, then passes null to
 * setPassword. Type 2 checks the current passcode, then switches to the set-new flow. Every
 * completed entry is read and the fields are cleared before the step logic runs. Successful paths
 * reset the stored failure count and lockout time before finishing with RESULT_OK.
 */
package com.security.videovault.passcode;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.security.videovault.R;

import app.lock.AppLockManager;

import app.media2.PrefsHelper;

public class PasscodeManagePasswordActivity extends PasscodeKeypadActivity {

    /**
     * Stays -1 without a "type" extra; -1 matches no case, so each entry is just cleared.
     */
    private int step = -1;
    /**
     * Holds the first entry of a new passcode until it is confirmed; null means the next entry is
     * a first entry.
     */
    private String firstPasscode = null;

    @Override
    protected void onPasscodeEntered() {
        final String passcode = firstPin.getText().toString()
                + secondPin.getText().toString()
                + thirdPin.getText().toString()
                + fourthPin.getText();

        // Cleared before the switch, so every step starts with empty fields and focus on the first
        // one.
        firstPin.setText("");
        secondPin.setText("");
        thirdPin.setText("");
        fourthPin.setText("");
        firstPin.requestFocus();

        switch (step) {
            case 0:
                if (firstPasscode == null) {
                    //パスコード再入力
                    final TextView tv = (TextView) findViewById(R.id.top_message);
                    tv.setText(R.string.passcode_re_enter_passcode);
                    firstPasscode = passcode;
                } else if (passcode.equals(firstPasscode)) {
                    // ok        
                    setResult(RESULT_OK);
                    PrefsHelper.putInt(this, "MagicalGate", "passcode_wrong_count", 0);
                    PrefsHelper.putInt(this, "MagicalGate", "passcode_retry_time", 0);
                    AppLockManager.getInstance().getLockController().setPassword(passcode);
                    finish();
                } else {
                    // A mismatch starts over from the first entry; in this step it is not counted
                    // as a failed attempt.
                    firstPasscode = null;
                    topMessage.setText(R.string.passcode_enter_passcode);
                    showWrongPasscodeToast();
                }
                break;

            case 1:
                // パスワードチェック
                if (AppLockManager.getInstance().getLockController().checkPassword(passcode)) {
                    setResult(RESULT_OK);
                    // ok    
                    AppLockManager.getInstance().getLockController().setPassword(null);
                    PrefsHelper.putInt(this, "MagicalGate", "passcode_wrong_count", 0);
                    PrefsHelper.putInt(this, "MagicalGate", "passcode_retry_time", 0);
                    finish();
                } else {
                    showWrongPasscodeToast();
                    // Counts the failure and can lock the keypad at the fifth one.
                    updateAttemptsMessage(true);
                }
                break;
            case 2:
                // パスワードチェック
                if (AppLockManager.getInstance().getLockController().checkPassword(passcode)) {
                    topMessage.setText(R.string.passcode_enter_passcode);
                    bottomMessage.setVisibility(View.INVISIBLE);
                    bottomMessage.setText("");
                    // Moving to step 0 while firstPasscode is still null makes the next entry the
                    // first half of the new passcode.
                    step = 0;
                } else {
                    showWrongPasscodeToast();
                    updateAttemptsMessage(true);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Stops countdown ticks before the screen closes.
        cancelCountdown();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            step = extras.getInt("type", -1);
        }

        // Redraws the stored failure state, resuming the countdown if five or more failures are
        // recorded.
        updateAttemptsMessage(false);
    }

}

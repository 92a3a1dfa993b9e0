/*
 * Lets the user type a custom user-agent string, prefilled from the "MagicalGate" preference
 * "CustomUserAgent", and saves it. The nav bar's right button serves as Done and is shown only
 * while the field holds text. Done and the keyboard's submit actions both lead to saveUserAgent.
 * saveUserAgent writes the text with a mode value, broadcasts an action to receivers in the app's
 * own package, and closes the tab group. A delayed synthetic tap gives the field focus once the
 * screen is laid out.
 */
package com.security.videovault.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.security.videovault.R;

import app.base.BaseActivity;

import app.media2.PrefsHelper;

public class SettingUserAgentEditActivity extends BaseActivity {
    
	private EditText userAgentEditText = null;
	
	private void setupViews() {
		userAgentEditText = (EditText) findViewById(R.id.et_useragent);
		
		// Both onTextChanged and afterTextChanged tie Done to non-empty text, so clearing the
		// field hides the button again.
		userAgentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String content = s.toString();
				setDoneVisible(content.length() > 0);
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				setDoneVisible(s.toString().length() > 0);
			}
		});
		
		// The boolean from handleEditorAction is returned to the framework; true marks the action
		// as consumed.
		userAgentEditText.setOnEditorActionListener((v, actionId, event)-> {
			return handleEditorAction(v, actionId, event);
		});
		
		navBar.leftButton.setVisibility(View.INVISIBLE);
		navBar.rightButton.setVisibility(View.VISIBLE);
		navBar.titleView.setText(getString(R.string.label_setting_edit_user_agent));
		navBar.rightButton.setText(getString(R.string.label_done));
		navBar.rightButton.setOnClickListener((v)-> {
			onDoneClicked(v);
		});
		// Done starts hidden. The setText below runs after the watcher is attached, so a stored
		// non-empty value shows Done again right away.
		setDoneVisible(false);
		
		// The 200 ms delay is posted to the main looper, so the synthetic tap runs after onCreate
		// has returned and the field is laid out.
		new Handler().postDelayed(()-> {
			simulateTouch();
		}, 200);
		
		userAgentEditText.setText(PrefsHelper.getString2(context, "MagicalGate", "CustomUserAgent", ""));
	}

	private void saveUserAgent() {
		String content = userAgentEditText.getText().toString();
		// Empty text does nothing: no save, no broadcast, and the tab stays open. Done is hidden
		// in that state, but a keyboard action can still arrive here.
		if (!TextUtils.isEmpty(content)) {
			hideSoftKeyboard(userAgentEditText);
			// The mode value 4 and the custom text are written together, so the stored mode always
			// comes with the string it uses.
			PrefsHelper.putInt(context, "MagicalGate", "UserAgent", 4);
			PrefsHelper.putString(context, "MagicalGate", "CustomUserAgent", userAgentEditText.getText().toString());
			
			Intent intent = new Intent("com.security.videovault.setting.user.agent");
			// setPackage limits delivery of the broadcast to receivers inside this package.
			intent.setPackage("com.security.videovault");
			context.sendBroadcast(intent);
			
			tabGroup.close();
		}
	}
	
	/**
	 * Any of the five IME actions counts as submit, as does a hardware Enter key-down. For
	 * example, Enter key-up returns false, so one key press saves once. Soft-keyboard actions
	 * arrive with a null event, so the null check must come before getKeyCode.
	 */
	private boolean handleEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean isDone;
        if (actionId == EditorInfo.IME_ACTION_GO ||
        		actionId == EditorInfo.IME_ACTION_DONE || 
        		actionId == EditorInfo.IME_ACTION_NEXT ||
        		actionId == EditorInfo.IME_ACTION_SEND ||
        		actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
        	isDone = true;
        } else {
        	isDone = false;
        }
        
        if (isDone) {
			hideSoftKeyboard(view);
			saveUserAgent();
        }
        
        return isDone;
	}
	
	private void onDoneClicked(View v) {
		hideSoftKeyboard(userAgentEditText);
		saveUserAgent();
	}
	
    // Sends a fake tap to the field so it takes focus
    private void simulateTouch() {
        // Both events are sent at (0, 0) in the field's own coordinates. A down followed by an up
        // forms a tap, which focuses the field.
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        float x = 0.0f;
        float y = 0.0f;
        int metaState = 0;
        MotionEvent motionEvent = MotionEvent.obtain(
            downTime, 
            eventTime, 
            MotionEvent.ACTION_DOWN, 
            x, 
            y, 
            metaState
        );
        userAgentEditText.dispatchTouchEvent(motionEvent);

        downTime = SystemClock.uptimeMillis();
        eventTime = SystemClock.uptimeMillis();
        motionEvent = MotionEvent.obtain(
            downTime, 
            eventTime, 
            MotionEvent.ACTION_UP, 
            x, 
            y, 
            metaState
        );
        userAgentEditText.dispatchTouchEvent(motionEvent);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_edit_user_agent);
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * GONE also frees the button's layout space, while INVISIBLE, used for the left button, keeps
	 * it.
	 */
	private void setDoneVisible(boolean isVisible) {
		if (isVisible) {
			navBar.rightButton.setVisibility(View.VISIBLE);
		} else {
			navBar.rightButton.setVisibility(View.GONE);
		}
	}
}

/*
 * Abstract four-digit passcode screen driven by on-screen buttons instead of the soft keyboard.
 * Each digit button writes into whichever of four one-character fields has focus and moves focus
 * forward. Once all four hold a digit, the subclass's onPasscodeEntered decides what the code
 * means. Subclasses report wrong entries through updateAttemptsMessage, which counts failures in
 * the "MagicalGate" preferences; at five it disables the keypad and starts a once-a-second
 * countdown from a stored number of seconds. Because the count and the remaining time live in
 * preferences, a lockout carries on when the screen is recreated and the subclass calls
 * updateAttemptsMessage(false) in onCreate.
 */
package com.security.videovault.passcode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.security.videovault.R;

import app.media2.PrefsHelper;
import app.media2.TimeFormatter;

public abstract class PasscodeKeypadActivity extends Activity {

	/**
	 * The four fields are filled in order, and the focused field marks the next slot to fill.
	 */
	protected EditText firstPin = null;
	protected EditText secondPin = null;
	protected EditText thirdPin = null;
	protected EditText fourthPin = null;
	protected InputFilter[] digitFilters = null;
	protected TextView topMessage = null;
	protected TextView bottomMessage = null;
	/**
	 * The Handler is bound to the thread that builds the activity, so every countdown tick runs on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	private final View.OnClickListener keyClickListener = this::onDigitPressed;

	private void onDigitPressed(View view) {
		final int resId = view.getId();

		// Maps the clicked button id to its digit; any other id yields "-1", which the field's
		// input filters do not accept as a digit.
		final String digitStr = String.valueOf(
				resId == R.id.button0 ? 0 :
						resId == R.id.button1 ? 1 :
								resId == R.id.button2 ? 2 :
										resId == R.id.button3 ? 3 :
												resId == R.id.button4 ? 4 :
														resId == R.id.button5 ? 5 :
																resId == R.id.button6 ? 6 :
																		resId == R.id.button7 ? 7 :
																				resId == R.id.button8 ? 8 :
																						resId == R.id.button9 ? 9 : -1);

		// Only the focused field is written. The next field gets focus and is cleared, so a digit
		// left there from an earlier attempt is not reused. If no field has focus, as after the
		// keypad is locked, nothing is written.
		if (firstPin.isFocused()) {
			firstPin.setText(digitStr);
			secondPin.requestFocus();
			secondPin.setText("");
		} else if (secondPin.isFocused()) {
			secondPin.setText(digitStr);
			thirdPin.requestFocus();
			thirdPin.setText("");
		} else if (thirdPin.isFocused()) {
			thirdPin.setText(digitStr);
			fourthPin.requestFocus();
			fourthPin.setText("");
		} else if (fourthPin.isFocused()) {
			fourthPin.setText(digitStr);
		}

		// The completion check reads all four fields, so it fires when the fourth digit lands and
		// the first three are still filled.
		if (fourthPin.getText().toString().length() > 0
				&& thirdPin.getText().toString().length() > 0
				&& secondPin.getText().toString().length() > 0
				&& firstPin.getText().toString().length() > 0) {
			onPasscodeEntered();
		}
	}

	/**
	 * Installed second in digitFilters, so it runs after LengthFilter(1) has trimmed the input.
	 */
	private final InputFilter digitFilter =
			(PasscodeKeypadActivity::filterDigitInput);

	private static CharSequence filterDigitInput(
			CharSequence source,
			int start,
			int end,
			Spanned dest,
			int dstart,
			int dend) {
		// Returning "" rejects the change and null keeps the source as it is. Multi-character
		// input is discarded, deletions (empty source) pass, and a single character is kept only
		// if it parses to a value from 0 to 9.
		if (source.length() > 1) {
			return "";
		}
		if (source.length() == 0) {
			return null;
		}
		try {
			final int n = Integer.parseInt(source.toString());
			// A lone "+" or "-" makes parseInt throw, so only the digits 0 to 9 reach this check.
			if (n >= 0 && n <= 9) {
				return String.valueOf(n);
			}
		} catch (NumberFormatException ignored) {
		}
		return "";
	}

	private final View.OnTouchListener clearOnTouchListener =
			(PasscodeKeypadActivity::clearFieldOnTouch);

	/**
	 * Clears a field when it is touched. Returning false lets the EditText handle the touch as
	 * usual, so it still takes focus.
	 */
	private static boolean clearFieldOnTouch(View view, MotionEvent event) {
		if (view instanceof EditText) {
			((EditText) view).setText("");
		}
		return false;
	}

	/**
	 * Erase moves focus back one field and clears the field that receives focus, not the one that
	 * had it. From the first field it does nothing.
	 */
	private void onEraseClicked(View view) {
		if (firstPin.isFocused()) {
			// do nothing
		} else if (secondPin.isFocused()) {
			firstPin.requestFocus();
			firstPin.setText("");
		} else if (thirdPin.isFocused()) {
			secondPin.requestFocus();
			secondPin.setText("");
		} else if (fourthPin.isFocused()) {
			thirdPin.requestFocus();
			thirdPin.setText("");
		}
	}

	/**
	 * Each tick reads the remaining seconds, shows them, stores the value minus one and reposts
	 * itself after 1000 ms. For example, stored 300 shows 300 and stores 299. The tick that shows
	 * 0 stores -1, then clears both counters and re-enables the keypad, so the lockout spans 301
	 * ticks.
	 */
	private final Runnable countdownTask = new Runnable() {
		public void run() {


			int time = PrefsHelper.getInt2(
					getApplicationContext(),
					"MagicalGate",
					"passcode_retry_time",
					0);
			final String m = TimeFormatter.formatDuration(time);
			final String message = String.format(getString(R.string.message_unlock_remain_time), m);
			bottomMessage.setVisibility(View.VISIBLE);
			bottomMessage.setText(message);

			time--;
			PrefsHelper.putInt(
					getApplicationContext(),
					"MagicalGate",
					"passcode_retry_time",
					time);

			if (time < 0) {
				PasscodeKeypadActivity.this.handler.removeCallbacks(this);
				PrefsHelper.putInt(
						getApplicationContext(),
						"MagicalGate",
						"passcode_wrong_count",
						0);
				PrefsHelper.putInt(
						getApplicationContext(),
						"MagicalGate",
						"passcode_retry_time",
						0);
				setKeypadEnabled(true);
			} else {
				PasscodeKeypadActivity.this.handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Besides the buttons, this also hides the bottom message. When enabling, it moves focus to
	 * the first field so the next digit lands there.
	 */
	private void setKeypadEnabled(boolean enabled) {
		findViewById(R.id.button0).setEnabled(enabled);
		findViewById(R.id.button1).setEnabled(enabled);
		findViewById(R.id.button2).setEnabled(enabled);
		findViewById(R.id.button3).setEnabled(enabled);
		findViewById(R.id.button4).setEnabled(enabled);
		findViewById(R.id.button5).setEnabled(enabled);
		findViewById(R.id.button6).setEnabled(enabled);
		findViewById(R.id.button7).setEnabled(enabled);
		findViewById(R.id.button8).setEnabled(enabled);
		findViewById(R.id.button9).setEnabled(enabled);
		findViewById(R.id.button_erase).setEnabled(enabled);

		if (enabled) {
			firstPin.requestFocus();
		} else {
			firstPin.clearFocus();
		}

		bottomMessage.setVisibility(View.INVISIBLE);
		bottomMessage.setText("");
	}

	/**
	 * Stops further ticks. The remaining time stays in preferences, so the next
	 * updateAttemptsMessage(false) can resume from it.
	 */
	public void cancelCountdown() {
		handler.removeCallbacks(countdownTask);
	}

	/**
	 * Called with all four fields filled; the subclass reads the digits and decides what to do
	 * next.
	 */
	abstract protected void onPasscodeEntered();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_passcodekeyboard);
		topMessage = (TextView) findViewById(R.id.top_message);
		bottomMessage = (TextView) findViewById(R.id.bottom_message);

		// An optional "message" extra replaces the top text.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String message = extras.getString("message");
			if (message != null) {
				topMessage.setText(message);
			}
		}
		bottomMessage.setVisibility(View.INVISIBLE);

		// Built before the fields are set up, because setupPinField installs this array on each
		// field.
		digitFilters = new InputFilter[]{new InputFilter.LengthFilter(1), digitFilter};

		firstPin = (EditText) findViewById(R.id.pincode_1);
		setupPinField(firstPin);
		secondPin = (EditText) findViewById(R.id.pincode_2);
		setupPinField(secondPin);
		thirdPin = (EditText) findViewById(R.id.pincode_3);
		setupPinField(thirdPin);
		fourthPin = (EditText) findViewById(R.id.pincode_4);
		setupPinField(fourthPin);
		firstPin.requestFocus();

		findViewById(R.id.button0).setOnClickListener(keyClickListener);
		findViewById(R.id.button1).setOnClickListener(keyClickListener);
		findViewById(R.id.button2).setOnClickListener(keyClickListener);
		findViewById(R.id.button3).setOnClickListener(keyClickListener);
		findViewById(R.id.button4).setOnClickListener(keyClickListener);
		findViewById(R.id.button5).setOnClickListener(keyClickListener);
		findViewById(R.id.button6).setOnClickListener(keyClickListener);
		findViewById(R.id.button7).setOnClickListener(keyClickListener);
		findViewById(R.id.button8).setOnClickListener(keyClickListener);
		findViewById(R.id.button9).setOnClickListener(keyClickListener);
		findViewById(R.id.button_erase).setOnClickListener(view -> onEraseClicked(view));
	}

	protected void setupPinField(EditText pin) {
		// TYPE_NULL keeps the soft keyboard from opening, so digits come only from the buttons;
		// the password transformation masks each digit.
		pin.setInputType(InputType.TYPE_NULL);
		pin.setFilters(digitFilters);
		pin.setOnTouchListener(clearOnTouchListener);
		pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	/**
	 * With increment true, a failure is recorded first; with false, the screen is only redrawn
	 * from the stored state. For example, 4 stored failures plus one gives 5, stores 300 seconds
	 * and locks the keypad. With false and 5 or more already stored, the retry time is not reset,
	 * so the countdown resumes from the stored remainder. A count of 1 to 4 shows the count
	 * message.
	 */
	protected void updateAttemptsMessage(boolean increment) {
		int wrong = 0;
		wrong = PrefsHelper.getInt2(this, "MagicalGate", "passcode_wrong_count", wrong);
		if (increment) {
			PrefsHelper.putInt(this, "MagicalGate", "passcode_wrong_count", ++wrong);
		}
		if (wrong > 0) {
			if (wrong >= 5) {
				if (increment) {
					PrefsHelper.putInt(this, "MagicalGate", "passcode_retry_time", 300);
				}
				startCountdown();
				// setKeypadEnabled hides the bottom message, but the countdown was only posted, so
				// its first tick runs afterwards and shows the remaining time again.
				setKeypadEnabled(false);
			} else {
				bottomMessage.setVisibility(View.VISIBLE);
				String m = String.format(getString(R.string.passcode_wrong_count), wrong);
				bottomMessage.setText(m);
			}
		} else {
			bottomMessage.setVisibility(View.INVISIBLE);
			bottomMessage.setText("");
		}
	}

	protected void showWrongPasscodeToast() {
		Toast toast = Toast.makeText(this, getString(R.string.passcode_wrong_passcode), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
		toast.show();
	}

	protected void startCountdown() {
		handler.removeCallbacks(countdownTask);
		handler.post(countdownTask);
	}

}

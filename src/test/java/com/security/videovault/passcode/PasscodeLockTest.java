/*
 * Drives the passcode lock end to end through live screens, as a user would. Each test first calls
 * startMain, which sets the mainScreen and main fields that comeBack, leaveAndComeBack and
 * buyPremium rely on. The user's steps are flip, type, comeBack and leaveAndComeBack. The app's
 * answers are read from the started-activity queue through started, and from two preference files.
 * started consumes the queue as it searches, so an intent skipped by one check is gone for the
 * next.
 */
package com.security.videovault.passcode;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.idle;
import static com.security.videovault.RunningApp.later;
import static com.security.videovault.RunningApp.openSettingRow;
import static com.security.videovault.RunningApp.pressRow;
import static com.security.videovault.RunningApp.settle;
import static com.security.videovault.RunningApp.shownRow;
import static com.security.videovault.RunningApp.text;
import static com.security.videovault.RunningApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.extra.PurchaseActivity;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.navigation.SettingNavActivity;
import com.security.videovault.customize.IOSSwitchButton;

import java.time.Duration;

import app.dialog.PurchaseDialog;
import app.lock.AppLockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The passcode lock, through the running app: the main tab screen, Settings > Security
 * (row 6; its rows 2 switch and 3 change), the passcode screens and the purchase screen. A user is
 * premium only after buying on the purchase screen: the billing stand-in's test hook puts an owned
 * purchase in its store, and the app's purchase flow acknowledges and records it. The screens run as
 * on a phone: native graphics, in touch mode, where no view takes focus by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest extends RunningApp {

    /**
     * Indexed by digit value: type maps the character '7' to KEYS[7] through digit - '0', so a pin
     * must hold only the characters 0 to 9.
     */
    private static final int[] KEYS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
    /**
     * Key of the stored passcode in the default preferences; the tests check whether it is present
     * and that its value is 32 lowercase hex characters rather than the digits typed.
     */
    private static final String PASSCODE = "wp_app_lock_password_key";

    /**
     * Kept so the lifecycle helpers can pause, stop, restart and resume the main screen; null
     * until startMain runs.
     */
    private ActivityController<FrameTabActivity> mainScreen;
    private FrameTabActivity main;

    @Test
    public void freeUserIsSentToThePurchaseScreen() {
        startMain();
        Activity security = openSettingRow(main, 6);

        flip(passcodeSwitch(security));

        // The result request is taken from main's shadow, not from the settings screen; its
        // request code and the PurchaseType extra of 0 are checked as given.
        ShadowActivity.IntentForResult purchase = shadowOf((android.app.Activity) main).getNextStartedActivityForResult();
        assertEquals(28743, purchase.requestCode);
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals(0, purchase.intent.getIntExtra("PurchaseType", -1));
        // started drains whatever else was queued, so null means no set-passcode screen was
        // started at all.
        assertNull(started(PasscodeManagePasswordActivity.class));
        assertFalse(lockPrefs().contains(PASSCODE));
    }

    @Test
    public void premiumUserSetsAPasscodeEnteredTwiceAndAMismatchIsRefused() {
        startMain();
        Activity security = openSettingRow(main, 6);
        // buyPremium ends with the switch still off and no passcode screen queued, so the next
        // flip is the first one made as a premium user.
        buyPremium(security);

        flip(passcodeSwitch(security));
        Intent intent = started(PasscodeManagePasswordActivity.class);
        // Type 0 is the set-passcode mode, the same one setPasscode builds by hand.
        assertEquals(0, intent.getIntExtra("type", -1));
        Activity screen = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
        type(screen, "1234");
        assertEquals(app().getString(R.string.passcode_re_enter_passcode), text(screen, R.id.top_message));
        // A second entry that differs from the first raises a toast and returns to the first
        // prompt without finishing or storing anything.
        type(screen, "4321");
        assertEquals(app().getString(R.string.passcode_wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.passcode_enter_passcode), text(screen, R.id.top_message));
        assertFalse(screen.isFinishing());
        assertFalse(lockPrefs().contains(PASSCODE));

        type(screen, "1234");
        // After a mismatch the screen starts over, so the same passcode must be typed twice again.
        type(screen, "1234");

        assertTrue(screen.isFinishing());
        assertTrue(lockPrefs().getString(PASSCODE, "").matches("[0-9a-f]{32}"));
        // The switch is read only after the main screen has paused and resumed, as it does on
        // returning from the passcode screen.
        comeBack();
        assertTrue(passcodeSwitch(security).isChecked());
    }

    @Test
    public void comingBackAfterTwoSecondsAsksForThePasscodeAndTheRightOneUnlocks() throws Exception {
        startMain();
        setPasscode("2580");
        // A plain pause and resume right after setting the passcode must not start the unlock
        // screen; only the longer absence in leaveAndComeBack does.
        comeBack();
        assertNull(started(PasscodeUnlockActivity.class));

        Activity unlock = leaveAndComeBack();
        // A wrong entry leaves the unlock screen open; the right one finishes it.
        type(unlock, "1111");
        assertFalse(unlock.isFinishing());
        type(unlock, "2580");

        assertTrue(unlock.isFinishing());
        assertFalse(app().isPlayerActive());
    }

    @Test
    public void backAtTheUnlockScreenGoesToTheHomeScreen() throws Exception {
        startMain();
        setPasscode("2580");
        Activity unlock = leaveAndComeBack();

        // Back on the unlock screen does not reveal the app: it sends a home intent and finishes.
        unlock.onBackPressed();

        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void fiveWrongEntriesLockEntryFor300SecondsAndTheLockSurvivesARestart() {
        // Here the passcode is set before the main screen exists, so its very first start already
        // asks for it.
        setPasscode("2580");
        startMain();
        Activity unlock = unlockScreenAsked();
        // Four wrong entries leave the keypad usable; the fifth disables it and shows 05:00, which
        // is 300 seconds.
        for (int i = 0; i < 4; i++) {
            type(unlock, "0000");
        }
        assertTrue(unlock.findViewById(R.id.button0).isEnabled());
        type(unlock, "0000");
        assertFalse(unlock.findViewById(R.id.button0).isEnabled());
        assertEquals(remaining("05:00"), text(unlock, R.id.bottom_message));
        // The wrong-entry count lives in the MagicalGate file, not in the default preferences,
        // which is why it outlasts the first unlock screen.
        assertEquals(5, mg().getInt("passcode_wrong_count", 0));
        unlock.onBackPressed();

        // Started again, the app asks for the passcode and the lockout goes on from MagicalGate.
        startMain();
        Activity again = unlockScreenAsked();
        assertFalse(again.findViewById(R.id.button0).isEnabled());
        // 298 seconds later the keypad is still off; 2 more seconds, 300 in all, turn it on and
        // reset the count to 0.
        assertEquals(remaining("04:59"), text(again, R.id.bottom_message));
        later(Duration.ofSeconds(298));
        assertFalse(again.findViewById(R.id.button0).isEnabled());
        later(Duration.ofSeconds(2));
        assertTrue(again.findViewById(R.id.button0).isEnabled());
        assertEquals(0, mg().getInt("passcode_wrong_count", -1));

        type(again, "2580");
        assertTrue(again.isFinishing());
    }

    @Test
    public void changingThePasscodeAsksForTheOldOneFirst() {
        startMain();
        setPasscode("2580");
        Activity security = openSettingRow(main, 6);

        pressRow(security, 3);
        Intent intent = started(PasscodeManagePasswordActivity.class);
        assertEquals(2, intent.getIntExtra("type", -1));
        Activity screen = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
        assertEquals(app().getString(R.string.passcode_enter_old_passcode), text(screen, R.id.top_message));
        type(screen, "1111");
        assertEquals(app().getString(R.string.passcode_enter_old_passcode), text(screen, R.id.top_message));
        type(screen, "2580");
        assertEquals(app().getString(R.string.passcode_enter_passcode), text(screen, R.id.top_message));
        type(screen, "7410");
        type(screen, "7410");

        assertTrue(screen.isFinishing());
        // The lock controller must accept the new passcode and refuse the old one.
        assertTrue(AppLockManager.getInstance().getLockController().checkPassword("7410"));
        assertFalse(AppLockManager.getInstance().getLockController().checkPassword("2580"));
    }

    @Test
    public void removingThePasscodeAsksForItAndTurnsTheLockOff() {
        startMain();
        Activity security = openSettingRow(main, 6);
        buyPremium(security);
        flip(passcodeSwitch(security));
        // Built from the intent the switch started, so it opens in the mode the settings screen
        // chose.
        Activity set = Robolectric.buildActivity(PasscodeManagePasswordActivity.class,
                started(PasscodeManagePasswordActivity.class)).setup().get();
        type(set, "2580");
        type(set, "2580");
        comeBack();
        assertTrue(passcodeSwitch(security).isChecked());

        flip(passcodeSwitch(security));
        Intent intent = started(PasscodeManagePasswordActivity.class);
        assertEquals(1, intent.getIntExtra("type", -1));
        Activity screen = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
        type(screen, "2580");

        assertTrue(screen.isFinishing());
        assertFalse(lockPrefs().contains(PASSCODE));
        comeBack();
        assertFalse(passcodeSwitch(security).isChecked());
    }

    // ---- the user's steps ----

    /** The main screen, kept with its controller. */
    private void startMain() {
        mainScreen = RunningApp.startMainScreenController();
        main = mainScreen.get();
    }

    /** Back from a screen opened over the main screen: it pauses and resumes. */
    private void comeBack() {
        // Pause then resume, without a stop, stands for a short return that must not start the
        // unlock screen.
        mainScreen.pause().resume();
        settle();
    }

    /** The main screen goes to the background for over two seconds and comes back. */
    private Activity leaveAndComeBack() throws InterruptedException {
        mainScreen.pause().stop();
        // The gap is both a real 2.1 s sleep and later by 2.1 s, so it exceeds two seconds
        // whichever clock the lock reads.
        Thread.sleep(2100);
        later(Duration.ofMillis(2100));
        mainScreen.restart().resume();
        return unlockScreenAsked();
    }

    /** The unlock screen the lock started. */
    private Activity unlockScreenAsked() {
        // Posted work runs first so that the lock has queued its start of the unlock screen before
        // started searches for it.
        idle();
        Intent lock = started(PasscodeUnlockActivity.class);
        assertNotNull(lock);
        return Robolectric.buildActivity(PasscodeUnlockActivity.class, lock).setup().get();
    }

    private IOSSwitchButton passcodeSwitch(Activity security) {
        // The switch sits in row 2 of the shown security list.
        return shownRow(security, 2).findViewById(R.id.btn_switch_enable_disable);
    }

    /** A tap on the switch: it slides over and then reports the change. */
    private static void flip(IOSSwitchButton button) {
        button.performClick();
        // Checks that follow a flip depend on this second, which lets the slide finish and the
        // change reach the app.
        later(Duration.ofSeconds(1));
    }

    /** The set-passcode screen (type 0), as Settings > Security opens it: the passcode twice. */
    private void setPasscode(String pin) {
        // Opens the screen directly in type 0, with no settings screen in between, then takes it
        // through destroy once it finishes.
        ActivityController<PasscodeManagePasswordActivity> screen = Robolectric.buildActivity(PasscodeManagePasswordActivity.class,
                new Intent(app(), PasscodeManagePasswordActivity.class).putExtra("type", 0)).setup();
        type(screen.get(), pin);
        type(screen.get(), pin);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /**
     * A free user's switch opens the purchase screen. The premium purchase is owned in the billing
     * stand-in's store (its test hook, as if bought on another device); the user confirms, the flow
     * ends "already owned", the app acknowledges and records it, and the result goes back to the
     * settings tab, which registers it with the server.
     */
    private void buyPremium(Activity security) {
        flip(passcodeSwitch(security));
        ShadowActivity.IntentForResult started = shadowOf((android.app.Activity) main).getNextStartedActivityForResult();
        // Runs after the first flip, so the purchase screen that flip started will find the
        // product already owned.
        BillingClient.addPurchase(app(), "com.security.magicalgate.premium", "signature");
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, started.intent);
        // Main is set as the caller, as if main had started the purchase screen for a result.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(main, FrameTabActivity.class));
        PurchaseActivity purchase = controller.setup().get();
        idle();
        ((PurchaseDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_button1).performClick();
        waitUntil(purchase::isFinishing);
        SettingNavActivity settings = (SettingNavActivity) main.getLocalActivityManager().getActivity("SettingNavActivity");
        // The purchase screen's result is handed to the settings tab under the original request
        // code, as the framework would deliver it.
        settings.onActivityResult(started.requestCode, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        idle();
        assertTrue(app().isLicensePurchased());
        comeBack();
        // Buying must not also open the passcode screen; this also clears the queue for the next
        // flip.
        assertNull(started(PasscodeManagePasswordActivity.class));
    }

    /** Presses the keypad's digit buttons. */
    private static void type(Activity keypad, String pin) {
        for (char digit : pin.toCharArray()) {
            View key = keypad.findViewById(KEYS[digit - '0']);
            // Each key must be enabled, so typing during a lockout fails the test at once.
            assertTrue(key.isEnabled());
            key.performClick();
        }
        // Runs the screen's response to the complete entry only after all digits are in.
        idle();
    }

    // ---- reading the app ----

    private static String remaining(String time) {
        return String.format(app().getString(R.string.message_unlock_remain_time), time);
    }

    /** The next screen started for this class, or null. */
    private static Intent started(Class<? extends Activity> screen) {
        Intent intent;
        // Intents for other classes, and any without a component, are consumed and dropped while
        // searching.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static SharedPreferences lockPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static SharedPreferences mg() {
        return app().getSharedPreferences("MagicalGate", Context.MODE_PRIVATE);
    }
}

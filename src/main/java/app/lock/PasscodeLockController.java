/*
 * Passcode lock that stores a salted MD5 hash of the password in the default shared preferences.
 * While a password exists, it listens to every activity's lifecycle so it can show
 * PasscodeUnlockActivity. Pauses of ordinary activities record lastActiveTime, and resumes call
 * isTimedOut and post the unlock screen once the gap reaches timeoutSeconds. Creating
 * FrameTabActivity also posts the unlock screen. A correct checkPassword refreshes lastActiveTime.
 * The application's player-active flag is set before the unlock screen starts, and while it is set
 * no second unlock screen is started.
 */
package app.lock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.security.videovault.activity.extra.SplashActivity;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.passcode.PasscodeUnlockActivity;

import java.util.Date;

public class PasscodeLockController extends AppLockController {


    /**
     * This key is placed on both sides of the password before hashing, so the stored value is the
     * hash of key + password + key.
     */
    private final static String LOCK_KEY = "sadasauidhsuyeuihdahdiauhs";

    private final SharedPreferences prefs;
    private Application application;

    /**
     * Null means no recorded activity, which isTimedOut treats as timed out.
     */
    private Date lastActiveTime;

    public PasscodeLockController(Application application) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(application);
        this.application = application;
    }

    private static void lockOnCreate(final Activity activity) {
        // The flag is set before the unlock screen is started, so repeated posts made while it is
        // set start nothing.
        if (VideoVaultApplication.getInstance().isPlayerActive())
            return;
        VideoVaultApplication.getInstance().setPlayerActive(true);
        final Intent intent = new Intent(activity.getApplicationContext(), PasscodeUnlockActivity.class);
        // The screen is started from the Application context, outside any activity task, which
        // requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplication().startActivity(intent);
    }

    /**
     * Same effect as lockOnCreate, but called from the resume path.
     */
    private static void lockOnResume(final Activity activity) {
        if (VideoVaultApplication.getInstance().isPlayerActive())
            return;
        VideoVaultApplication.getInstance().setPlayerActive(true);
        final Intent intent = new Intent(activity.getApplicationContext(), PasscodeUnlockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplication().startActivity(intent);
    }

    private boolean isTimedOut() {
        if (!hasPassword())
            return false;
        if (lastActiveTime == null)
            return true;
        // The timeout is read once and then reset to 2, so a larger value applies to a single
        // check; for example, with 60 and a pause 10 s ago, 10 < 60 does not lock, and the next
        // check uses 2.
        int secs = timeoutSeconds;
        timeoutSeconds = 2;
        // Whole seconds since the last pause, truncated, so a gap of 2.9 s counts as 2 and already
        // locks at the default.
        long diff = (new Date().getTime() - lastActiveTime.getTime()) / 1000;
        if (((int) (diff) >= secs)) {
            // Cleared so that the gap is measured afresh from the next pause or successful
            // password check.
            lastActiveTime = null;
            return true;
        }
        return false;
    }

    @Override
    public void registerLock() {
        // Without a stored password, no lifecycle callbacks are registered.
        if (hasPassword()) {
            // Unregistering first stops repeated calls from adding this listener twice.
            application.unregisterActivityLifecycleCallbacks(this);
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void resetTimer() {
        lastActiveTime = null;
    }

    @Override
    public boolean hasPassword() {
        // An absent or empty stored hash counts as no password.
        return !prefs.getString("wp_app_lock_password_key", "").equals("");
    }

    @Override
    public boolean setPassword(final String newPassword) {
        final SharedPreferences.Editor editor = prefs.edit();
        // Null clears the password and stops the lifecycle listening; any other value, even an
        // empty one, is hashed and stored.
        if (newPassword == null) {
            editor.remove("wp_app_lock_password_key");
            editor.commit();
            unregister();
        } else {
            editor.putString("wp_app_lock_password_key", Md5Util.md5(LOCK_KEY + newPassword + LOCK_KEY));
            editor.commit();
            registerLock();
        }
        return true;
    }

    @Override
    public boolean checkPassword(String password) {

        final String savedHash = prefs.getString("wp_app_lock_password_key", "");
        final String passwordHash = Md5Util.md5(LOCK_KEY + password + LOCK_KEY);

        // The hex comparison ignores case, and a match records the current time, so a resume
        // within the timeout does not lock.
        if (passwordHash.equalsIgnoreCase(savedHash)) {
            lastActiveTime = new Date();
            return true;
        } else {
            return false;
        }
    }

    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The class must match exactly, so subclasses do not trigger this; posting defers the
        // unlock screen until the current creation callback has finished.
        if (activity.getClass() == FrameTabActivity.class) {
            new Handler().post(() -> lockOnCreate(activity));
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }


    @Override
    public void onActivityPaused(Activity activity) {
        // Pauses of the unlock screen itself are not counted as activity.
        if (activity.getClass() == PasscodeUnlockActivity.class)
            return;
        lastActiveTime = new Date();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The unlock and splash screens never trigger a lock, and because isTimedOut is checked
        // last, it does not run for them and timeoutSeconds keeps its value.
        if (activity.getClass() != PasscodeUnlockActivity.class &&  activity.getClass() != SplashActivity.class && isTimedOut()) {
            new Handler().post(() -> lockOnResume(activity));
        }
    }

}

/*
 * Base for app locks that receive every activity lifecycle event and manage a stored password,
 * with a timeout defaulting to two seconds.
 */
package app.lock;

import android.app.Application;

public abstract class AppLockController implements Application.ActivityLifecycleCallbacks {

    protected int timeoutSeconds = 2;

    public abstract void registerLock();

    public abstract void resetTimer();

    public abstract boolean hasPassword();

    public abstract boolean setPassword(String newPassword);

    public abstract boolean checkPassword(String password);

}

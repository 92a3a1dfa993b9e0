/*
 * Lazily created singleton that holds one lock controller. init builds a PasscodeLockController
 * and registers it, so getLockController returns null until init has run.
 */
package app.lock;

import android.app.Application;

public class AppLockManager {
    private static AppLockManager instance;
    
    private AppLockController lockController;

    public static AppLockManager getInstance(){
        if(null == instance){
            instance = new AppLockManager();
        }
        return instance;
    }

    public void init(Application application){
        lockController = new PasscodeLockController(application);
        lockController.registerLock();
    }

    public AppLockController getLockController() {
        return lockController;
    }
}

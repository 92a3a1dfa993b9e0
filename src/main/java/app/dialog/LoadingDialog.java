/*
 * Wraps a non-cancelable, untitled spinner dialog tied to an Activity. show is skipped while the
 * activity is finishing or the dialog is already up, and hide dismisses only a showing dialog.
 * Exceptions from show, hide and content inflation are printed rather than thrown, so callers can
 * call either method without guarding.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;

public class LoadingDialog {
    private Dialog dialog;
    private Activity activity;
    
    public LoadingDialog(Activity act) {
        activity = act;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Falls back to the application's inflater when the activity yields none.
        if (inflater == null) {
            inflater = LayoutInflater.from(VideoVaultApplication.getInstance());
        }
        
        // Attach the dialog to the parent activity when there is one.
        dialog = new Dialog(activity.getParent() == null ? activity : activity.getParent(), R.style.Theme_ProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        
        try {
            View view = inflater.inflate(R.layout.layout_spinner, null);
            dialog.setContentView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    public void hide() {
        try {
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void show() {
        // Refuses to show once the activity is finishing, since its window may already be going
        // away.
        if (null != activity && !activity.isFinishing()) {
            if (null != dialog && !dialog.isShowing()) {
                try {
                    dialog.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

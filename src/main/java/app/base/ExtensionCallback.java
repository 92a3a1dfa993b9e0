/*
 * Handles the server reply to the bonus-time request. On success it saves the reply's para4 as
 * validUseTime, sets the review flag, zeroes setting para13, broadcasts the term-extension status
 * within the app and shows a toast naming the duration from setting para14. Progress and failure
 * are ignored, and an unparsable reply ends without changes.
 */
package app.base;

import android.content.Intent;
import android.widget.Toast;

import com.security.videovault.R;

import app.callback.ProgressCallback;
import app.media2.AppUtils;
import app.media2.JsonHelper;
import app.media2.PrefsHelper;

import org.json.JSONObject;

class ExtensionCallback implements ProgressCallback {

    final BaseActivity activity;

    ExtensionCallback(BaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String api, String response)
    {
        JSONObject jObject;
        try {
            jObject = new JSONObject(response);
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }
        PrefsHelper.putInt(activity.context, "MagicalGate", "validUseTime", JsonHelper.getIntSafe(jObject, "para4"));
        PrefsHelper.putBoolean(activity.context, "MagicalGate",
                "review", true);
        activity.app.putIntSetting("para13", 0);
        // para14 falls back to 86400 when unset and is formatted by AppUtils.formatDuration.
        String news = String.format(activity.app.getString(R.string.message_extend_success),
                AppUtils.formatDuration(activity.app.getIntSetting("para14", 86400), false));
        activity.sendBroadcast(new Intent("com.security.videovault.extension.of.term.status")
                .setPackage("com.security.videovault"));
        AppUtils.showToastAtOffset(activity.app, news, Toast.LENGTH_SHORT);
    }

    @Override
    public void onProgress(String api, int num)
    {

    }

    @Override
    public void onFailure(String api)
    {

    }
}

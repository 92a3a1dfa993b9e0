package com.security.videovault.fcm;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.currentScreenOfTab;
import static com.security.videovault.RunningApp.lastBroadcast;
import static com.security.videovault.RunningApp.server;
import static com.security.videovault.RunningApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.setting.SettingWebViewActivity;
import com.security.videovault.advertisement.NotificationWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends RunningApp {

    /** The push host hands a data message with a notification to the app's messaging service. */
    private static void push(String type, String message, String url, String external) {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Notice");
        data.putString("gcm.n.body", message);
        data.putString("type", type);
        data.putString("url", url);
        data.putString("external", external);
        data.putString("purchase_flg", "0");
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        RunningApp.idle();
    }

    private static Dialog shownDialogWith(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        return dialog;
    }

    private static void pressMenuRow(Dialog dialog, int position) {
        ListView menu = dialog.findViewById(R.id.lv_menus);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        RunningApp.idle();
    }

    @Test
    public void questionAndAnswerMessageLeadsToTheSettingsPage() {
        FrameTabActivity main = RunningApp.startMainScreen();
        push("1", "Your question was answered", "", "0");

        pressMenuRow(shownDialogWith("Your question was answered"), 0);

        assertEquals(3, main.tabHost.getCurrentTab());
        assertNotNull(lastBroadcast("com.security.videovault.setting.show.qa.view"));
        waitUntil(() -> currentScreenOfTab(main, "SettingNavActivity") instanceof SettingWebViewActivity);
        assertEquals(1, currentScreenOfTab(main, "SettingNavActivity").getIntent().getIntExtra("WebViewType", 0));
    }

    @Test
    public void infoMessageIsShown() {
        RunningApp.startMainScreen();
        push("100", "Maintenance tonight", "", "0");

        shownDialogWith("Maintenance tonight");
        assertFalse(app().isLicensePurchased());
    }

    @Test
    public void premiumMessageFromTheTestGrantsPremium() {
        RunningApp.startMainScreen();
        push("200", "Premium granted", "", "0");

        shownDialogWith("Premium granted");
        assertTrue(app().isLicensePurchased());
    }

    @Test
    public void urlMessageOpensTheUrlInTheAppOrOutside() {
        FrameTabActivity main = RunningApp.startMainScreen();

        push("400", "", "http://127.0.0.1/notice?id=3", "0");
        Intent inside = shadowOf((android.app.Activity) main).getNextStartedActivity();
        assertEquals(NotificationWebviewActivity.class.getName(), inside.getComponent().getClassName());
        assertEquals("http://127.0.0.1/notice?id=3", inside.getStringExtra("WebViewUrl"));

        push("400", "", "http://127.0.0.1/notice?id=4", "1");
        Intent outside = shadowOf((android.app.Activity) main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://127.0.0.1/notice?id=4", outside.getDataString());
    }

    @Test
    public void pointMessagesOpenTheSettingsTab() {
        FrameTabActivity main = RunningApp.startMainScreen();

        push("500", "You got points", "", "0");
        pressMenuRow(shownDialogWith("You got points"), 0);
        assertEquals(3, main.tabHost.getCurrentTab());

        main.selectTab(0);
        push("600", "Points updated", "", "0");
        pressMenuRow(shownDialogWith("Points updated"), 0);
        assertEquals(3, main.tabHost.getCurrentTab());
    }

    @Test
    public void pushTokenIsRegisteredWithTheServer() {
        RunningApp.startMainScreen();
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();

        service.onNewToken("token-123");

        waitUntil(() -> "token-123".equals(server.pushTokenOf(app().getSessionId())));
    }
}

/*
 * Delivers push messages to FCMMessagingService as the system would and checks what each message
 * type does. The checks cover dialogs and their first menu row, tab switches, web pages opened
 * inside or outside the app, premium state, the notification shown while the app is in the
 * background, and token registration with the server.
 */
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

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.extra.SplashActivity;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.setting.SettingWebViewActivity;
import com.security.videovault.advertisement.NotificationWebviewActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends RunningApp {

    /**
     * Counts deliveries so each one gets its own google.message_id, since firebase-messaging skips
     * an id it has already handled.
     */
    private static int sent;

    /**
     * The push host delivers a message with a notification to the app's messaging service as the
     * system does: the service's intent, handled by firebase-messaging, which shows the notification
     * itself while the app is in the background and otherwise hands the message to the app.
     */
    private static void push(String type, String message, String url, String external) {
        Intent delivery = new Intent("com.google.android.c2dm.intent.RECEIVE");
        delivery.putExtra("google.message_id", "0:" + ++sent);
        // The gcm.n extras form the notification part, which firebase-messaging shows itself in
        // the background; the plain extras below are the data the app reads.
        delivery.putExtra("gcm.n.e", "1");
        delivery.putExtra("gcm.n.title", "Notice");
        delivery.putExtra("gcm.n.body", message);
        delivery.putExtra("gcm.n.click_action", "MG_OPEN_NOTIFICATION_INTENT");
        delivery.putExtra("type", type);
        delivery.putExtra("message", message);
        delivery.putExtra("url", url);
        delivery.putExtra("external", external);
        delivery.putExtra("purchase_flg", "0");
        // The service is built with the delivery and handleIntent is called on it directly;
        // RunningApp.idle follows, so the app's reaction is done before the caller checks.
        Robolectric.buildService(FCMMessagingService.class, delivery).create().get().handleIntent(delivery);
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
        // The row's view comes from the adapter for that position, and position doubles as the id,
        // so the list's click listener sees the row as a tap would give it.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        RunningApp.idle();
    }

    @Test
    public void questionAndAnswerMessageLeadsToTheSettingsPage() {
        FrameTabActivity main = RunningApp.startMainScreen();
        push("1", "Your question was answered", "", "0");

        pressMenuRow(shownDialogWith("Your question was answered"), 0);

        // Row 0 of the answer dialog switches to the fourth tab and broadcasts the Q&A action;
        // after a wait, the settings stack shows the web page with WebViewType 1.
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
        // Type 100 only shows its message, and premium stays off, unlike type 200 below.
        assertFalse(app().isLicensePurchased());
    }

    @Test
    public void messageTappedInTheNotificationBarWhileInTheBackgroundIsShown() throws Exception {
        ActivityController<FrameTabActivity> main = RunningApp.startMainScreenController();
        main.pause().stop();
        RunningAppProcessInfo process = new RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
        // A cached importance makes the process count as background, so firebase-messaging posts
        // the notification itself and no dialog may be showing yet.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        push("100", "Maintenance tonight", "", "0");
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Maintenance tonight", shadowOf(notification).getContentText());
        // Tapping the notification must start the click action, which resolves to SplashActivity;
        // running that screen with the tapped intent and bringing the main screen back then shows
        // the message after a second.
        notification.contentIntent.send();
        Intent tapped = shadowOf(app()).getNextStartedActivity();
        ResolveInfo handler = app().getPackageManager().resolveActivity(tapped, 0);
        assertEquals(SplashActivity.class.getName(), handler.activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, tapped).setup();
        main.restart().resume();
        RunningApp.later(Duration.ofSeconds(1));

        shownDialogWith("Maintenance tonight");
    }

    @Test
    public void messageWithAnEmptyExternalFieldIsShown() {
        RunningApp.startMainScreen();
        // An empty external field, rather than "0", still gives the dialog.
        push("100", "Maintenance tonight", "", "");

        shownDialogWith("Maintenance tonight");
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

        // Type 400 carries no message: external "0" opens the URL in NotificationWebviewActivity,
        // and "1" sends an ACTION_VIEW intent out of the app.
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

        // Going back to the first tab means the second message has to switch tabs itself.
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

        // The token reaches the server asynchronously and must be stored under the app's current
        // session id.
        waitUntil(() -> "token-123".equals(server.pushTokenOf(app().getSessionId())));
    }
}

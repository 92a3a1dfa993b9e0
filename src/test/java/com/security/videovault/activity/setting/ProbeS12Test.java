package com.security.videovault.activity.setting;

import static com.security.videovault.RunningApp.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.navigation.SettingNavActivity;

import java.time.Duration;
import model.SettingItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = host.SdCard.class)
public class ProbeS12Test {
    @BeforeClass public static void s() throws Exception { RunningApp.startServer(); }
    @AfterClass public static void t() { RunningApp.stopServer(); }

    static void draw(FrameTabActivity main) {
        for (int i = 0; i < 20; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View decor = main.getWindow().getDecorView();
            if (i == 0) System.out.println("DECOR " + decor.getWidth() + "x" + decor.getHeight());
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
        }
    }

    @Test public void probe() {
        java.io.File sd = ShadowEnvironment.addExternalDir("sdcard1");
        System.out.println("SD " + sd);
        FrameTabActivity main = RunningApp.startMainScreen();
        System.out.println("DIRS " + java.util.Arrays.toString(main.getExternalFilesDirs(null)));
        System.out.println("FIRST " + app().isFirstRun());
        app().onCreate();
        waitUntil(() -> true);
        System.out.println("FIRST " + app().isFirstRun());
        Activity d = openSettingRow(main, 7);
        pressRow(d, 26);
        Activity c = currentScreenOfTab(main, "SettingNavActivity");
        System.out.println("SCREEN " + c);
        ListView lc = c.findViewById(com.security.videovault.R.id.lv_storage_location);
        System.out.println("COUNT " + lc.getAdapter().getCount());
        lc.performItemClick(lc.getAdapter().getView(1, null, lc), 1, 1);
        idle();
        System.out.println("SCREEN before draw " + currentScreenOfTab(main, "SettingNavActivity") + " stack " + ((SettingNavActivity) main.getLocalActivityManager().getActivity("SettingNavActivity")).tabStack);
        draw(main);
        System.out.println("SCREEN after " + currentScreenOfTab(main, "SettingNavActivity") + " stack " + ((SettingNavActivity) main.getLocalActivityManager().getActivity("SettingNavActivity")).tabStack);
        System.out.println("DL " + app.media2.FileStorage.getInstance(app()).getDownloadDir());
        ListView l = d.findViewById(com.security.videovault.R.id.lv_setting);
        for (int i = 0; i < l.getAdapter().getCount(); i++) { SettingItem it = (SettingItem) l.getAdapter().getItem(i); System.out.println("ROW " + it.getId() + " " + it.getTitle() + " | " + it.getContent()+" sw"+it.getSwitchState()); }
    }
}

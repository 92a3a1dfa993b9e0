/*
 * Runs the app as a standalone program rather than a test suite. It starts the local servers and
 * registers the site server's URL patterns with RunningApp.server. It then runs MainScreen through
 * JUnitCore, so the Robolectric runner hosts the screens, and prints any failure traces. Finally
 * it stops both servers and exits with 0 on success or 1 otherwise.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.extra.SplashActivity;
import com.security.videovault.activity.navigation.FrameTabActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sites.SiteServer;

/**
 * Starts the app as a person would meet it, not a test: the stand-in servers on this machine,
 * then SplashActivity under Robolectric (the host here), followed to FrameTabActivity. Prints the
 * tab labels and the visible texts of the current tab. Run with the README's start command.
 */
public class Launch {

    public static void main(String[] args) throws Exception {
        RunningApp.startServer();
        // Port 0 lets the system choose a free port, and getBaseUrl then supplies the actual
        // address to the patterns.
        SiteServer sites = SiteServer.start(0);
        // Each pattern from the site server is added to RunningApp.server so the app's requests
        // resolve on this machine.
        SiteServer.patterns(sites.getBaseUrl()).forEach(RunningApp.server::putPattern);
        // JUnitCore is used so that RobolectricTestRunner prepares the sandbox the screens need.
        Result result = new JUnitCore().run(MainScreen.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        RunningApp.stopServer();
        sites.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class MainScreen {
        @Test
        public void show() throws Exception {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The splash screen's next intent is only reported; the main screen is started
            // separately through RunningApp.
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("SplashActivity started " + next.getComponent().getShortClassName());
            FrameTabActivity main = RunningApp.startMainScreen();
            TabWidget tabs = main.getTabHost().getTabWidget();
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++)
                labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText().toString());
            System.out.println("Tabs: " + labels + ", current: " + labels.get(main.getTabHost().getCurrentTab()));
            List<String> texts = new ArrayList<>();
            collectTexts(main.getTabHost().getCurrentView(), texts);
            System.out.println("Current tab shows: " + texts);
        }

        private static void collectTexts(View view, List<String> texts) {
            // An invisible or gone view is skipped along with all its children, and empty texts
            // are not collected.
            if (view == null || view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                texts.add(((TextView) view).getText().toString());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}

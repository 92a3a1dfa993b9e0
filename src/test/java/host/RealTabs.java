package host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own TabHost, TabSpec, TabActivity and ActivityGroup shadows fake the tabs and start
 * no child screens, its ViewAnimator shadow switches children without their slide animations, and its Activity shadow hides the parent that an ActivityGroup gives its
 * children; these shadows let the real framework code run. LocalActivityManager launches children
 * through ActivityThread, whose SDK-sandbox check needs a system context that Robolectric lacks:
 * that check is switched off.
 */
public class RealTabs {
    static void realLaunch() {
        com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl();
        flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
    }

    @Implements(Activity.class)
    public static class Child extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(real, "mParent");
        }
    }

    @Implements(android.widget.TabHost.class) public static class Host extends ShadowViewGroup {}
    @Implements(android.widget.ViewAnimator.class) public static class Animator extends ShadowViewGroup {}
    @Implements(android.widget.TabHost.TabSpec.class) public static class Spec {}
    @Implements(android.app.TabActivity.class) public static class Tab extends Child { { realLaunch(); } }
    @Implements(android.app.ActivityGroup.class) public static class Group extends Child { { realLaunch(); } }
}

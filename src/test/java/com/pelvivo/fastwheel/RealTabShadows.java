package com.pelvivo.fastwheel;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ShadowTabHost / ShadowTabActivity are fakes: getTabHost() returns a new,
 * detached TabHost, addTab() only records the spec and Intent tab content is never started.
 * Registering these empty shadows instead (via @Config(shadows = ...)) lets the real framework
 * code run (TabHost -> LocalActivityManager -> ActivityThread.startActivityNow).
 */
@SuppressWarnings("deprecation")
public final class RealTabShadows {
  private RealTabShadows() {}

  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {}

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {}

  /**
   * Extending ShadowActivity keeps Robolectric's activity shadow for these subclasses.
   */
  @Implements(TabActivity.class)
  public static class RealTabActivity extends ShadowActivity {}

  @Implements(ActivityGroup.class)
  public static class RealActivityGroup extends ShadowActivity {}

  /**
   * ActivityThread.performLaunchActivity (SDK 34+) asks whether the intent targets an SDK sandbox
   * activity, which under Robolectric fails (null system context, then
   * IPackageManager.getSdkSandboxPackageName unsupported). Answer "no".
   */
  @Implements(
      className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
      isInAndroidSdk = false,
      minSdk = 34)
  public static class NoSdkSandboxActivities {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
      // Every intent counts as an ordinary activity, so the launch goes on normally.
      return false;
    }
  }
}

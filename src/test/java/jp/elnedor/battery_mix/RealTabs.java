package jp.elnedor.battery_mix;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric fakes the tab framework: ShadowTabActivity.getTabHost() returns a new, detached
 * TabHost, and ShadowTabHost / ShadowTabSpec only record the tabs (the TabWidget in the layout
 * stays empty and every tab's content stays visible). These shadows take their place (listed
 * under "shadows=" in robolectric.properties) so that the real framework code runs.
 * Shadows.shadowOf(tabActivity) still works; shadowOf(TabHost) does not (use the real API).
 */
public final class RealTabs {
  private RealTabs() {}

  @Implements(TabActivity.class)
  public static class Activity extends ShadowTabActivity {
    @RealObject private TabActivity real;

    @Implementation
    @Override
    protected TabHost getTabHost() {
      return reflector(TabActivityReflector.class, real).getTabHost();
    }
  }

  @Implements(TabHost.class)
  public static class Host extends ShadowViewGroup {}

  @Implements(TabHost.TabSpec.class)
  public static class Spec {}

  @ForType(TabActivity.class)
  interface TabActivityReflector {
    @Direct
    TabHost getTabHost();
  }
}

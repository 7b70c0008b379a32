/*
 * Checks SkyPaiActivity's start screen, its supported-apps tab and the About page reached from the
 * side menu. setUp prepares the host before each launch and tearDown finishes it; one test
 * finishes and prepares again mid-test to relaunch the app and see a choice that lasts across
 * launches. Started activities are read back from the application's shadow instead of being run,
 * except About, which is built directly from the captured intent.
 */
package com.obbetia.skypai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obbetia.host.AppHost;
import com.obbetia.host.Tv;
import com.obbetia.icast.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPaiActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppHost.prepare(null);
	}

	@After
	public void tearDown() {
		AppHost.finish();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The body hosts each tab page as an embedded activity; this returns the one that the local
	 * activity manager has current.
	 */
	private static Activity tab(Activity a) {
		return ((SkyPaiActivity) a).getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void startShowsTitleTabsSupportedAppsAndGuideOnce() throws Exception {
		Activity a = AppHost.launch().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.head_slidememu).getVisibility());
		assertEquals(app.getString(R.string.home_main), text(a, R.id.home_tab_homepage));
		assertEquals(View.VISIBLE, a.findViewById(R.id.home_tabs).getVisibility());
		// The first tab's page is embedded in the body, and no supported app is installed.
		Activity tab = tab(a);
		assertTrue(tab instanceof GetSupportApp);
		assertTrue(tab.getWindow().getDecorView().isShown());
		// With no supported package installed, the tab shows its empty-list message.
		assertEquals("当前没有可用应用！", text(tab, R.id.no_device));
		assertEquals(View.VISIBLE, a.findViewById(R.id.guide_page).getVisibility());

		// Opening the device list hides the guide page for good.
		a.findViewById(R.id.home_tab_device_list).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.guide_page).getVisibility());
		// A full finish and prepare before relaunching shows that the hidden guide persists beyond
		// the activity instance.
		AppHost.finish();
		AppHost.prepare(null);
		Activity again = AppHost.launch().get();
		assertEquals(View.GONE, again.findViewById(R.id.guide_page).getVisibility());
	}

	@Test
	public void aSupportedUserAppIsListedAndLaunched() throws Exception {
		// Installs a package under a name the supported-apps tab is expected to match, with the
		// label it must show on the tile.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.youku.phone";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Youku";
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
		// A MAIN/LAUNCHER filter on this component lets the app resolve a launch intent for the
		// package.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

		Activity tab = tab(AppHost.launch().get());
		GridView grid = (GridView) tab.findViewById(R.id.app_gv);
		// Exactly one tile appears, since this is the only supported package installed.
		assertEquals(1, grid.getAdapter().getCount());
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals("Youku", Tv.text(tile, R.id.app_gv_item_text));
		assertEquals(View.GONE, tab.findViewById(R.id.no_device).getVisibility());

		// Clicking the tile starts the package's launcher component, which the application shadow
		// records instead of running.
		grid.performItemClick(tile, 0, 0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(main, started.getComponent());
	}

	@Test
	public void aboutFromTheSideMenuShowsTheManifestVersion() throws Exception {
		Activity a = AppHost.launch().get();
		a.findViewById(R.id.head_slidememu).performClick();
		a.findViewById(R.id.TextView_about).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

		Activity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
		// The version text must be the version string resource followed by "1.0", the versionName
		// reported for this build.
		assertTrue(text(about, R.id.TextView_V).equals(app.getString(R.string.version) + "1.0"));
		about.findViewById(R.id.about_head_return).performClick();
		assertTrue(about.isFinishing());
	}
}

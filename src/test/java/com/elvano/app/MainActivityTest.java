/*
 * Checks MainActivity's two store links, its grid's column count and adapter lifecycle, the
 * checkbox preference's title and Glide's decode format under Robolectric. Most tests open the
 * activity lazily through links(). It starts the activity from the package's launch intent and
 * lets the main looper lay out the grid. A test then taps a child and reads the activity intent
 * that the tap started. Store availability and the device manufacturer are set through
 * Robolectric's shadows before the first tap.
 */
package com.elvano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	/**
	 * The activity is built once per test and reused by every later tap.
	 */
	private RecyclerView links() {
		if (activity == null) {
			// Started as Android starts the app: the manifest's launcher activity.
			final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.elvano.app");
			// setup() runs create, start, postCreate, resume and visible. Idling the main looper
			// afterwards lets the RecyclerView lay out its children, so getChildAt finds them.
			activity = (MainActivity) Robolectric.buildActivity(activityOf(launch), launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (RecyclerView) activity.findViewById(R.id.links);
	}

	/**
	 * Maps the manifest's component name to its class; a name with no class fails the test with
	 * AssertionError.
	 */
	private static Class<? extends Activity> activityOf(final Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (final ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private Intent tap(final int position) {
		links().getChildAt(position).performClick();
		// This is null when the click started no activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theLauncherShowsBothLinksAndATapOpensTheStore() {
		// There are exactly two children: the app page at position 0 and the developer page at 1.
		assertEquals(2, links().getChildCount());
		assertEquals(activity.getString(R.string.app_page), ((TextView) links().getChildAt(0)).getText().toString());
		assertEquals(activity.getString(R.string.developer_page), ((TextView) links().getChildAt(1)).getText().toString());

		assertEquals("market://details?id=com.elvano.app", tap(0).getDataString());
		assertEquals("market://developer?id=Elvano", tap(1).getDataString());
	}

	@Test
	public void withoutAStoreAppTheWebLinkOpensAndWithoutEitherAToastSaysSo() {
		// From here on, starting an activity that nothing resolves throws
		// ActivityNotFoundException as on a device, so no store app is present. The developer link
		// then starts nothing, and a toast is expected.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(tap(1));
		assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		final ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.View");
		final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers an activity that resolves http VIEW intents, so a web link now has a taker.
		packages.addActivityIfNotPresent(browser);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		packages.addIntentFilterForActivity(browser, filter);
		// Once a browser exists, the app page falls back to the http store link.
		assertEquals("http://play.google.com/store/apps/details?id=com.elvano.app", tap(0).getDataString());
	}

	@Test
	public void onAnAmazonDeviceTheAppPageOpensInAmazonsStore() {
		// Only the manufacturer changes here; activity checking stays off, so the results below
		// come from the manufacturer alone.
		ShadowBuild.setManufacturer("Amazon");

		assertEquals("amzn://apps/android?p=com.elvano.app", tap(0).getDataString());
		// Under this manufacturer the developer link starts nothing, and the same toast as for a
		// missing store is shown.
		assertNull(tap(1));
		assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onAGalaxyDeviceTheAppPageOpensInTheGalaxyStore() {
		ShadowBuild.setManufacturer("samsung");

		assertEquals("https://galaxystore.samsung.com/detail/com.elvano.app", tap(0).getDataString());
		assertNull(tap(1));
	}

	/**
	 * Builds MainActivity directly and widens the grid to twice the screen width before the
	 * activity starts, so the first layout uses that width.
	 */
	private int spanCountOfAGridTwiceTheScreensWidth() {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		final RecyclerView links = (RecyclerView) controller.get().findViewById(R.id.links);
		links.getLayoutParams().width = 2 * DisplayUtils.getScreenWidth(controller.get());
		controller.start().resume().visible();
		// Runs the layout pass that sets the span count.
		shadowOf(Looper.getMainLooper()).idle();
		return ((GridLayoutManager) links.getLayoutManager()).getSpanCount();
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenAWideGridGetsMoreColumns() {
		assertEquals(4, spanCountOfAGridTwiceTheScreensWidth());
	}

	@Test
	public void onANormalScreenTheColumnCountStays() {
		assertEquals(2, spanCountOfAGridTwiceTheScreensWidth());
	}

	@Test
	public void theAdapterIsDroppedWhenTheGridLeavesTheWindow() {
		final RecyclerView links = links();
		assertNotNull(links.getAdapter());

		((ViewGroup) links.getParent()).removeView(links);

		// Removing the grid from its parent detaches it from the window, and that must clear its
		// adapter.
		assertNull(links.getAdapter());
	}

	@Test
	public void aCheckboxPreferenceTitleWraps() {
		final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The view is inflated against a parent but not attached, so its layout params come from
		// the FrameLayout while the view stays free.
		final View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(android.support.v7.preference.R.layout.preference, parent, false);
		final CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
		preference.setTitle("A title long enough to need a second line on a narrow screen");

		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

		final TextView title = (TextView) view.findViewById(android.R.id.title);
		// A limit of Integer.MAX_VALUE lines means the title is not limited and can wrap.
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() {
		final Glide glide = Glide.get(RuntimeEnvironment.getApplication());

		// Glide.get builds the Glide singleton on its first call; the decode format it ends up
		// with is read by reflection.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
	}
}

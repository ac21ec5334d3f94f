package com.dortarex.mixin.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stub.backend.StubHosts;
import stub.backend.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does: Robolectric creates AppContext from the manifest, the
 * backend stand-in runs on loopback and the app is pointed at it through its own settings, then
 * the launcher activity AppStart_ runs its splash, and the screen it reaches is printed (the
 * activity and its visible texts). On the guide, the user pages to its end and taps start, and
 * the app is started a second time, as a user would relaunch it. Not a test: it asserts nothing.
 * Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StubServer server = new StubServer().start();
		try {
			StubHosts.point(RuntimeEnvironment.getApplication(), server);
			AppTestBase.installHomeScreen();
			System.out.println("== start 1, backend " + server.baseUrl());
			Activity screen = startApp();
			print(screen);
			ViewPager guide = (ViewPager) screen.findViewById(R.id.viewpager);
			if (guide != null) {
				System.out.println("== the user pages to the guide's end and taps its start button");
				guide.setCurrentItem(guide.getAdapter().getCount() - 1);
				shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				guide.findViewById(R.id.bt_start_mixin).performClick();
				print(follow(screen));
			}
			System.out.println("== start 2");
			print(startApp());
		} finally {
			server.stop();
		}
	}

	/** Launches AppStart_ and follows the screens it starts until one stays open. */
	private static Activity startApp() {
		ActivityController<AppStart_> splash = Robolectric.buildActivity(AppStart_.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		return follow(splash.get());
	}

	/** Opens the screens that an activity started, one after another, until one starts none. */
	private static Activity follow(Activity current) {
		Intent next;
		while ((next = shadowOf(current).getNextStartedActivity()) != null) {
			current = Robolectric.buildActivity(activityClass(next), next).setup().get();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(Activity activity) {
		System.out.println("screen: " + activity.getClass().getName());
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}

package com.dortarex.mixin.app;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.dortarex.mixin.app.ui.Guide_;
import com.dortarex.mixin.app.ui.user.GuideLogin_;
import com.dortarex.mixin.app.ui.user.Login_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the app starts; the guide opens on a first start, the login screen on a later one. */
public class AppStartTest extends AppTestBase {

	@Test
	public void firstStartShowsTheGuideThenLaterStartsTheLogin() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
		AppStart_ splash = Robolectric.buildActivity(AppStart_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle(3500);
		Guide_ guide = next(splash, Guide_.class);
		assertTrue(splash.isFinishing());

		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		idle(500);
		pager.findViewById(R.id.bt_start_mixin).performClick();
		next(guide, GuideLogin_.class);
		assertEquals(currentVersion(), ac.getSharedPreferences("first_pref", 0).getInt("version", 0));

		AppStart_ again = Robolectric.buildActivity(AppStart_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle(3500);
		next(again, Login_.class);
	}

	private int currentVersion() {
		return com.dortarex.mixin.app.config.UIHelper.getCurrentVersion(ac);
	}
}

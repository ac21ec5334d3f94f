/*
 * Shows four intro pages in a ViewPager, with a row of dots below that follows the selected page
 * and a start button on the last page. initView inflates each page and adds its dot in the same
 * loop, so page i and dot i always match. The page listener calls showDot, and start reads the
 * type extra to decide where the app goes next. The adapter hands the ViewPager the same views
 * that initView inflated.
 */
package com.dortarex.mixin.app.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.function.lockscreen.LockPatter_unlock_activity;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.user.GuideLogin;
import com.dortarex.mixin.app.util.AnnotationUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 引导页：四页介绍，末页开始按钮。
 * For GuideType.APP_FIRST (from AppStart) the start button stores the installed version code as
 * "version" in first_pref, so AppStart skips the guide until the next upgrade, and then goes on
 * as AppStart.goHome does (GuideLogin when nobody is logged in). Other types just close.
 */
@EActivity(R.layout.guide)
public class Guide extends BaseActivity {

	@ViewById(R.id.viewpager)
	ViewPager viewPager;
	@ViewById(R.id.indicator)
	LinearLayout indicator;

	private List<View> pages = new ArrayList<View>();
	/**
	 * The GuideType value from the Intent; only APP_FIRST runs the full path in start.
	 */
	private int type;

	@AfterViews
	void initView() {
		// With no extra, the screen acts as the first-launch guide.
		type = getIntent().getIntExtra("type", EnumType.GuideType.APP_FIRST.value);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Page order. The last layout must hold bt_start_mixin, because the button is looked up
		// only on the last page.
		int[] layouts = { R.layout.guide_new_first, R.layout.guide_new_second,
				R.layout.guide_new_third, R.layout.guide_new_fourth };
		for (int layout : layouts) {
			// Inflated without a parent; the ViewPager attaches each view in instantiateItem.
			pages.add(inflater.inflate(layout, null));
			// 每页一个圆点
			ImageView dot = new ImageView(this);
			// The padding is in raw pixels.
			dot.setPadding(6, 0, 6, 0);
			indicator.addView(dot);
		}
		pages.get(pages.size() - 1).findViewById(R.id.bt_start_mixin)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						start();
					}
				});
		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		// ViewPager does not call onPageSelected for the first page it shows, so the first dot is
		// set here.
		showDot(0);
		AppManager.getAppManager().addActivity(this);
	}

	private void showDot(int position) {
		// Every dot is reset on each call, so only the dot at position is dark.
		for (int i = 0; i < indicator.getChildCount(); i++) {
			((ImageView) indicator.getChildAt(i)).setImageResource(
					i == position ? R.drawable.guide_dark_dot : R.drawable.guide_dot);
		}
	}

	private void start() {
		// Any other type closes here and leaves the stored version alone.
		if (type != EnumType.GuideType.APP_FIRST.value) {
			finish();
			return;
		}
		// commit writes synchronously, so the version is stored before the next screen starts.
		getSharedPreferences(AppConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putInt("version", UIHelper.getCurrentVersion(this)).commit();
		if (ac.isLogin()) {
			// 与AppStart.goHome相同：主页面之上叠加锁屏(设置过访客模式时为手势解锁)
			ac.setForeGround(false);
			ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
			long userId = ac.getLoginUserId();
			GuestDb guestDb = new GuestDb(this);
			Intent intent = new Intent();
			// The main screen starts first and the lock screen after it, so the lock screen sits
			// on top.
			startActivity(MainFragment_.class);
			// Pattern unlock is used only when guest mode is on for this user and at least one of
			// the two guest passwords is set; otherwise the plain LockScreen opens.
			if (guestDb.getGuestOpenFlag(userId)
					&& (!TextUtils.isEmpty(guestDb.getGuestSuperPWd(userId))
					|| !TextUtils.isEmpty(guestDb.getGuestVisitPWd(userId)))) {
				intent.putExtra("loginFlag", "login");
				intent.setClass(this, LockPatter_unlock_activity.class);
			} else {
				intent.setClass(this, AnnotationUtil.get(LockScreen.class));
			}
			intent.putExtra("entryType", EnumType.EntryLockScreenType.DEFAULT.value);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// When nobody is logged in, the login guide opens instead.
			startActivity(AnnotationUtil.get(GuideLogin.class));
		}
		finish();
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same view object is added and returned, so isViewFromObject can compare by
			// identity.
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached; it stays in pages and is added again when the user swipes
			// back.
			container.removeView((View) object);
		}
	}
}

/*
 * Drives guest mode end to end through the app's own screens, on top of AppTestBase. Each test
 * signs up a fresh account, sets gesture patterns on LockPatter_setting_activity pads, then starts
 * the app through the splash and draws on the pattern unlock or verification screens. A pattern is
 * a string of cell digits, which draw turns into touch events on the pad view. setPatterns and
 * setPattern open the pads directly by intent with a guest_type extra, so most tests skip walking
 * the settings. Results are checked through GuestDb for the logged-in user, and through prompts,
 * toasts, finishing screens and the next started intent.
 */
package com.dortarex.mixin.app.function.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortarex.mixin.app.AppStart_;
import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.ui.LockScreen_;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.setting.GuestLockScreen_;
import com.dortarex.mixin.app.ui.setting.Setting;
import com.dortarex.mixin.app.ui.user.Register_;
import com.dortarex.mixin.app.ui.user.UpdatePassword_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Guest mode: gesture patterns set in the settings (a super pattern for the owner, a visit
 * pattern that opens the disguised app), verified, changed, used to unlock, switched off.
 */
public class GuestPatternTest extends AppTestBase {

	@Test
	public void setTheGuestPatternsAndUnlockWithThem() throws Exception {
		// signUp leaves the new account logged in, which getLoginUserId and the GuestDb checks
		// below depend on.
		MainFragment_ main = signUp("guestj7set", "secret123");
		long me = ac.getLoginUserId();
		tap(main, R.id.iv_setting);
		Setting setting = next(main, Setting.class);
		tap(setting, R.id.fl_setting_guest_password);
		GuestLockScreen_ guest = next(setting, GuestLockScreen_.class);
		// Before guest mode is on, the visit-pattern entry is hidden; tapping the toggle finishes
		// this screen and starts the pad for the super pattern.
		assertEquals(View.GONE, guest.findViewById(R.id.guset_passwd_visit).getVisibility());
		tap(guest, R.id.fl_setting_lock_screen_btn);
		assertTrue(guest.isFinishing());
		LockPatter_setting_activity pad = next(guest, LockPatter_setting_activity.class);
		// Three cells are refused with the point-limit prompt, while four are accepted and asked
		// for again. A different second drawing is refused, yet drawing 0124 once more confirms
		// it, so the first drawing is kept across a mismatch.
		draw(pad, "012");
		assertEquals(ac.getString(R.string.point_limit), prompt(pad));
		draw(pad, "0124");
		assertEquals(ac.getString(R.string.please_drawa_again), prompt(pad));
		draw(pad, "0125");
		assertEquals(ac.getString(R.string.passwd_different), prompt(pad));
		draw(pad, "0124");
		assertTrue(pad.isFinishing());
		GuestDb guests = new GuestDb(ac);
		assertTrue(guests.getGuestOpenFlag(me));
		// The stored super pattern is not the plain cell string the user drew.
		assertNotEquals("0124", guests.getGuestSuperPWd(me));

		// When the pad finishes, it starts a new guest screen, this time with the toggle checked.
		guest = next(pad, GuestLockScreen_.class);
		assertTrue(((ToggleButton) guest.findViewById(R.id.fl_setting_lock_screen_btn)).isChecked());
		tap(guest, R.id.guset_passwd_visit);
		pad = next(guest, LockPatter_setting_activity.class);
		draw(pad, "0124");
		// A visit pattern equal to the super pattern is refused at the first drawing, before any
		// confirmation.
		assertEquals(ac.getString(R.string.passwd_visitorsuper_same), prompt(pad));
		draw(pad, "3678");
		draw(pad, "3678");
		assertTrue(pad.isFinishing());
		String visit = guests.getGuestVisitPWd(me);
		assertFalse(visit.isEmpty());
		assertNotEquals(guests.getGuestSuperPWd(me), visit);

		// From a cold start, a wrong pattern only toasts the login error, and the super pattern
		// unlocks with the base password type.
		LockPatter_unlock_activity unlock = startLocked();
		draw(unlock, "8765");
		assertEquals(ac.getString(R.string.passwd_error_login), ShadowToast.getTextOfLatestToast());
		draw(unlock, "0124");
		assertTrue(unlock.isFinishing());
		assertEquals(EnumType.PasswordType.BASE_PASSWORD.value, ac.getLoginPasswordType());
	}

	/** The visit pattern opens the app as the disguise password does: no File tab. */
	@Test
	public void theVisitPatternOpensTheDisguisedApp() throws Exception {
		signUp("guestj7visit", "secret123");
		setPatterns("0124", "3678");
		LockPatter_unlock_activity unlock = startLocked();
		draw(unlock, "3678");
		MainFragment_ disguised = next(unlock, MainFragment_.class);
		assertTrue(unlock.isFinishing());
		// The login password type records which pattern unlocked; the disguise type goes with the
		// hidden File tab.
		assertEquals(EnumType.PasswordType.DISGUISE_PASSWORD.value, ac.getLoginPasswordType());
		assertEquals(View.GONE, disguised.findViewById(R.id.ll_tab_file).getVisibility());
	}

	@Test
	public void threeWrongPatternsAskForThePassword() throws Exception {
		signUp("guestj7wrong", "secret123");
		// An empty visit pattern makes setPatterns set only the super pattern.
		setPatterns("0124", "");
		LockPatter_unlock_activity unlock = startLocked();
		// Two wrong drawings leave the unlock open; the third finishes it and hands over to the
		// password lock screen.
		draw(unlock, "8765");
		draw(unlock, "8745");
		assertFalse(unlock.isFinishing());
		draw(unlock, "6543");
		assertTrue(unlock.isFinishing());
		next(unlock, LockScreen_.class);
	}

	/** Changing a pattern first asks for the old one. */
	@Test
	public void changeAPatternAfterDrawingTheOldOne() throws Exception {
		signUp("guestj7change", "secret123");
		long me = ac.getLoginUserId();
		GuestDb guests = new GuestDb(ac);
		GuestLockScreen_ guest = setPatterns("0124", "3678");
		String before = guests.getGuestSuperPWd(me);
		String visit = guests.getGuestVisitPWd(me);
		tap(guest, R.id.guset_passwd_modify);
		// The verification screen accepts only the super pattern; the visit pattern gets the
		// input-error prompt.
		LockPatter_verification_activity check = next(guest, LockPatter_verification_activity.class);
		draw(check, "3678");
		assertEquals(ac.getString(R.string.passwd_input_error), prompt(check));
		draw(check, "0124");
		assertEquals(ac.getString(R.string.passwd_setting_identity), ShadowToast.getTextOfLatestToast());
		LockPatter_setting_activity pad = next(check, LockPatter_setting_activity.class);
		draw(pad, "2458");
		draw(pad, "2458");
		assertTrue(pad.isFinishing());
		// Only the super pattern changes, and the stored visit pattern keeps its value.
		assertNotEquals(before, guests.getGuestSuperPWd(me));
		assertEquals(visit, guests.getGuestVisitPWd(me));

		LockPatter_unlock_activity unlock = startLocked();
		draw(unlock, "2458");
		assertTrue(unlock.isFinishing());
	}

	/** Switching guest mode off asks for the super pattern and deletes the patterns. */
	@Test
	public void switchGuestModeOff() throws Exception {
		signUp("guestj7off", "secret123");
		long me = ac.getLoginUserId();
		GuestLockScreen_ guest = setPatterns("0124", "3678");
		// Tapping the already checked toggle switches guest mode off, but only after the super
		// pattern passes verification.
		tap(guest, R.id.fl_setting_lock_screen_btn);
		LockPatter_verification_activity check = next(guest, LockPatter_verification_activity.class);
		draw(check, "3678");
		assertEquals(ac.getString(R.string.passwd_input_error), prompt(check));
		draw(check, "0124");
		assertTrue(check.isFinishing());
		// With the guest record gone, a new start falls back to the password lock screen.
		assertFalse(new GuestDb(ac).getGuestExist(me));

		AppStart_ splash = startApp();
		Intent lock = shadowOf(splash).getNextStartedActivity();
		assertEquals(LockScreen_.class.getName(), lock.getComponent().getClassName());
	}

	/** With guest mode on, the auto-lock asks for a pattern, not the password. */
	@Test
	public void autoLockAsksForThePattern() throws Exception {
		// Signs up by hand rather than through signUp, so the main screen is built with its
		// controller, whose pause, stop, restart and resume drive the return below.
		final Register_ register = open(Register_.class);
		type(register, R.id.et_register_account, "guestj7auto");
		type(register, R.id.et_register_password, "secret123");
		type(register, R.id.et_register_password_again, "secret123");
		tap(register, R.id.bt_register_confirm);
		waitFor("the main screen", () -> shadowOf(register).peekNextStartedActivity() != null);
		ActivityController<MainFragment_> main = Robolectric
				.buildActivity(MainFragment_.class, shadowOf(register).getNextStartedActivity()).setup();
		setPatterns("0124", "");
		// NOW locks on any return, so no time has to pass between leaving and coming back.
		ac.setLockType(EnumType.LockType.NOW.value);

		// Stopped first, then the screen-off and screen-on broadcasts reach the app, and only then
		// is the screen brought back.
		main.pause().stop();
		ac.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ac.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(100);
		main.restart().resume();
		idle(100);
		Intent lock = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(LockPatter_unlock_activity.class.getName(), lock.getComponent().getClassName());
		// The pattern unlock is started with loginFlag set to "login".
		assertEquals("login", lock.getStringExtra("loginFlag"));
	}

	/** The password change rests on it: the patterns' key is wrapped in the login password and follows its change. */
	@Test
	public void thePatternsOutliveAPasswordChange() throws Exception {
		MainFragment_ main = signUp("guestj7pwd", "secret123");
		setPatterns("0124", "");
		tap(main, R.id.iv_setting);
		Setting setting = next(main, Setting.class);
		tap(setting, R.id.fl_setting_update_password);
		final UpdatePassword_ update = next(setting, UpdatePassword_.class);
		type(update, R.id.et_reset_password_old, "secret123");
		type(update, R.id.et_reset_password, "newpass456");
		type(update, R.id.et_reset_password_again, "newpass456");
		tap(update, R.id.bt_reset_pwd_confim);
		// The change is polled for because it completes asynchronously; the unlock afterwards
		// shows the super pattern still matches under the new login password.
		waitFor("the password to change", () -> update.isFinishing());

		LockPatter_unlock_activity unlock = startLocked();
		draw(unlock, "0124");
		assertTrue(unlock.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	private AppStart_ startApp() {
		// Stores the running app's version in first_pref before the splash starts, so the splash
		// finds a stored version equal to the current one.
		ac.getSharedPreferences("first_pref", 0).edit().putInt("version", UIHelper.getCurrentVersion(ac)).commit();
		AppStart_ splash = Robolectric.buildActivity(AppStart_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Runs 3.5 s of the main looper's clock, so steps the splash posts with delays up to that
		// long have run before its started intents are read.
		idle(3500);
		return splash;
	}

	/** Starts the app: the main screen under the pattern lock. */
	private LockPatter_unlock_activity startLocked() throws Exception {
		AppStart_ splash = startApp();
		// The splash starts two screens, the pattern unlock first and then the screen under it.
		// The second is opened before the first, so the unlock is the last one opened and lies on
		// top.
		Intent unlock = shadowOf(splash).getNextStartedActivity();
		assertEquals(LockPatter_unlock_activity.class.getName(), unlock.getComponent().getClassName());
		open(shadowOf(splash).getNextStartedActivity());
		return open(unlock);
	}

	/** Draws the patterns on the setting screens, as the guest screen starts them; returns that screen. */
	private GuestLockScreen_ setPatterns(String superPattern, String visitPattern) throws Exception {
		// The super pattern is always set; the visit pattern is set only when non-empty. Either
		// way, the guest screen is taken from the last pad drawn on.
		Activity from = setPattern(superPattern, EnumType.GuestType.GUEST_SUPER.value);
		if (!visitPattern.isEmpty()) {
			from = setPattern(visitPattern, EnumType.GuestType.GUEST_VISIT.value);
		}
		return next(from, GuestLockScreen_.class);
	}

	private Activity setPattern(String pattern, int type) throws Exception {
		Intent intent = new Intent(ac, LockPatter_setting_activity.class);
		// guest_type chooses which pattern the pad sets, GUEST_SUPER or GUEST_VISIT.
		intent.putExtra("guest_type", type);
		LockPatter_setting_activity pad = open(intent);
		// Drawn twice, once to set and once to confirm; the pad finishes only when the two match,
		// which the assert checks.
		draw(pad, pattern);
		draw(pad, pattern);
		assertTrue(pad.isFinishing());
		return pad;
	}

	/**
	 * Draws a pattern through the cells (digits 0..8, row by row) with one finger, at the cell
	 * centres the pad's class comment gives.
	 */
	private static void draw(Activity screen, String cells) {
		// The pad must already be laid out, since the cell centres come from its size.
		View pad = screen.findViewById(R.id.lock);
		assertTrue(pad.getWidth() > 0 && pad.getHeight() > 0);
		float side = Math.min(pad.getWidth(), pad.getHeight());
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length(); i++) {
			int cell = cells.charAt(i) - '0';
			// The cells sit in a centred square of the shorter side. Example: a 300x400 pad gives
			// side 300 and cell 4 (row 1, column 1) at x = 0 + 1.5*100 = 150 and y = 50 + 1.5*100
			// = 200.
			float x = (pad.getWidth() - side) / 2 + (cell % 3 + 0.5f) * side / 3;
			float y = (pad.getHeight() - side) / 2 + (cell / 3 + 0.5f) * side / 3;
			// The first cell is a DOWN and later cells are MOVEs, all sharing the down time and
			// spaced 10 ms apart; "0124" gives events at 0, 10, 20 and 30 ms.
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i,
					i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == cells.length() - 1) {
				// The finger lifts on the last cell 5 ms after its MOVE, which ends the drawing.
				pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i + 5, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Gives the pad's handling of the drawing, such as prompts, saving and starting the next
		// screen, time on the main looper before the test checks it.
		idle(100);
	}

	/**
	 * The pad and verification screens both show their prompt in text1.
	 */
	private static String prompt(Activity screen) {
		return ((TextView) screen.findViewById(R.id.text1)).getText().toString();
	}
}

/*
 * Robolectric tests of the account screens, starting from the splash screen or a screen opened
 * directly: register, log in, reset a password and switch accounts. Each test checks the local
 * user record from PersonalService against the server's JSON state for the same account. Peer
 * makes accounts through the server API, not the app, to set up cases such as an account
 * registered elsewhere or a bound e-mail address. The helpers at the end wait for screens, toasts
 * and the new-key dialog, because the app's network work ends after the tap returns.
 */
package com.dortarex.mixin.app.ui.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dortarex.mixin.app.AppStart_;
import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.LockScreen_;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.setting.Setting;
import com.dortarex.mixin.app.util.Md5Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Register, log in (and the new key pair when the server knows another), reset a
 * forgotten password, log out and switch account: from the app's start, against the stand-in.
 */
public class AccountTest extends AppTestBase {

	@Test
	public void registerSavesTheUserAndOpensTheMainScreen() throws Exception {
		// The splash moves on to the login screen, since no one is logged in yet.
		Login_ login = next(startApp(), Login_.class);
		tap(login, R.id.bt_user_login_register);
		final Register_ register = next(login, Register_.class);
		type(register, R.id.et_register_account, "acctj2reg");
		type(register, R.id.et_register_password, "secret123");
		type(register, R.id.et_register_password_again, "secret124");
		tap(register, R.id.bt_register_confirm);
		// The mismatched second password is refused with a toast and no screen opens.
		waitForToast(ac.getString(R.string.register_password_not_match));

		type(register, R.id.et_register_password_again, "secret123");
		tap(register, R.id.bt_register_confirm);
		// Registration finishes in the background, so the wait is for the next screen to start.
		MainFragment_ main = nextAfterWork(register, MainFragment_.class);

		UserBean me = PersonalService.getPersonalService(ac).getLoginUserInfo(ac.getLoginUserId());
		JSONObject state = new JSONObject(server.userState("acctj2reg"));
		// The local record holds the server's user id and public key, and the password as its MD5
		// digest.
		assertEquals(state.getLong("userID"), me.getUserId());
		assertEquals("acctj2reg", me.getNickName());
		assertEquals(Md5Util.MD5("secret123"), me.getBasePassword());
		assertEquals(state.getString("pubkey"), me.getPublicKey());
		assertTrue(ac.isLogin());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tab_file).getVisibility());
	}

	/** In China the phone number is checked by a code the server texts to it. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void registerInChinaNeedsTheCodeSentToThePhone() throws Exception {
		Register_ register = open(Register_.class);
		// With the zh-rCN qualifier the register screen shows the code field.
		assertEquals(View.VISIBLE, register.findViewById(R.id.layout_captcha).getVisibility());
		type(register, R.id.et_register_account, "acctj2phone");
		type(register, R.id.et_register_password, "secret123");
		type(register, R.id.et_register_password_again, "secret123");
		type(register, R.id.et_register_tel, "13800138002");
		tap(register, R.id.btn_captcha);
		waitFor("the code texted", () -> server.captcha("13800138002") != null);
		tap(register, R.id.bt_register_confirm);
		// Confirming with the code texted but not entered is refused.
		waitForToast(ac.getString(R.string.register_captcha_is_required));

		type(register, R.id.et_register_captcha, server.captcha("13800138002"));
		tap(register, R.id.bt_register_confirm);
		nextAfterWork(register, MainFragment_.class);
		assertEquals("13800138002", new JSONObject(server.userState("acctj2phone")).getString("mobile"));
	}

	/** The account was made on another phone, so the server holds another public key. */
	@Test
	public void logInOnAnotherPhoneMakesANewKeyPair() throws Exception {
		// Registers the account through the API first, so the server holds this Peer's public key.
		Peer other = new Peer(server.baseUrl(), "acctj3key", "secret123");
		final Login_ login = next(startApp(), Login_.class);
		type(login, R.id.et_login_account, "acctj3key");
		type(login, R.id.et_login_password, "secret124");
		tap(login, R.id.bt_user_login_confim);
		// A wrong password is refused before any key question arises.
		waitForToast("Wrong account or password");

		type(login, R.id.et_login_password, "secret123");
		tap(login, R.id.bt_user_login_confim);
		// The server's key differs from this phone's, so the app asks before making a new pair.
		confirmDialog();
		MainFragment_ main = nextAfterWork(login, MainFragment_.class);

		for (int tab : new int[] { R.id.ll_tab_message, R.id.ll_tab_contact, R.id.ll_tab_safe, R.id.ll_tab_file }) {
			assertEquals(View.VISIBLE, main.findViewById(tab).getVisibility());
		}
		UserBean me = PersonalService.getPersonalService(ac).getLoginUserInfo(ac.getLoginUserId());
		JSONObject state = new JSONObject(server.userState("acctj3key"));
		assertEquals(other.id, me.getUserId());
		assertEquals(Md5Util.MD5("secret123"), me.getBasePassword());
		// The app's new public key is not the Peer's, and it is the one the server now stores.
		assertNotEquals(other.publicKey, me.getPublicKey());
		assertEquals(state.getString("pubkey"), me.getPublicKey());
		assertTrue(state.getBoolean("loggedIn"));
	}

	/** The code goes to the e-mail address bound to the account. */
	@Test
	public void resetAForgottenPasswordByEmail() throws Exception {
		Peer peer = new Peer(server.baseUrl(), "acctj4mail", "secret123");
		// Binding the address takes two calls: one with the address, then one with the code the
		// server made for it.
		peer.ok("user/bindEmail", "email", "j4@mail.example");
		peer.ok("user/bindEmail", "code", server.captcha("j4@mail.example"));
		Login_ login = next(startApp(), Login_.class);
		tap(login, R.id.bt_login_forget_password);
		final ForgetPassword_ forget = next(login, ForgetPassword_.class);
		type(forget, R.id.et_bound_address, "j4@mail.example");
		type(forget, R.id.et_account, "acctj4mail");
		tap(forget, R.id.bt_next_page);
		waitFor("the second page", () -> forget.findViewById(R.id.layout_second_page).getVisibility() == View.VISIBLE);
		String code = server.captcha("j4@mail.example");
		type(forget, R.id.et_captcha, code);
		tap(forget, R.id.bt_confirm);
		// With the new password fields still empty, the app asks for a password before checking
		// the code.
		assertEquals(ac.getString(R.string.register_password_is_required), ShadowToast.getTextOfLatestToast());
		// A code sure to be wrong: "000000", or "111111" if the real code happens to be "000000".
		type(forget, R.id.et_captcha, "000000".equals(code) ? "111111" : "000000");
		type(forget, R.id.et_new_password, "newpass456");
		type(forget, R.id.et_confirm_password, "newpass456");
		tap(forget, R.id.bt_confirm);
		waitForToast("Wrong verification code");

		type(forget, R.id.et_captcha, code);
		tap(forget, R.id.bt_confirm);
		waitFor("the screen to close", () -> forget.isFinishing());
		assertEquals(ac.getString(R.string.forget_password_success_toast), ShadowToast.getTextOfLatestToast());
		// errCode "0" from checkLogin with the new password's MD5 shows the server took the new
		// password.
		assertEquals("0", peer.call("checkLogin", "userID", "acctj4mail", "pwd", Md5Util.MD5("newpass456"),
				"pubkey", peer.publicKey).get("errCode"));
	}

	/** From the lock screen: the code goes to a phone; the app then logs out. */
	@Test
	public void resetFromTheLockScreenLogsOut() throws Exception {
		signUp("acctj4lock", "secret123");
		LockScreen_ lock = open(LockScreen_.class);
		tap(lock, R.id.bt_lock_screen_forget_pwd);
		final ForgetPassword_ forget = next(lock, ForgetPassword_.class);
		// Opened from the lock screen, the form is already filled with the logged-in account.
		assertEquals("acctj4lock", text(forget, R.id.et_account));
		// "1390000" is too short for a phone number, so the next tap gives the format error.
		type(forget, R.id.et_bound_address, "1390000");
		tap(forget, R.id.bt_next_page);
		assertEquals(ac.getString(R.string.forget_password_format_error), ShadowToast.getTextOfLatestToast());

		type(forget, R.id.et_bound_address, "13900000004");
		tap(forget, R.id.bt_next_page);
		waitFor("the code texted", () -> server.captcha("13900000004") != null);
		type(forget, R.id.et_captcha, server.captcha("13900000004"));
		type(forget, R.id.et_new_password, "newpass456");
		type(forget, R.id.et_confirm_password, "newpass456");
		tap(forget, R.id.bt_confirm);
		waitFor("the screen to close", () -> forget.isFinishing());
		// After the reset, the app is logged out and starts MsgPromptDialog, whose OK button leads
		// to the login screen.
		assertFalse(ac.isLogin());
		Intent prompt = shadowOf(ac).getNextStartedActivity();
		assertEquals(MsgPromptDialog.class.getName(), prompt.getComponent().getClassName());
		MsgPromptDialog dialog = open(prompt);
		tap(dialog, R.id.btn_msg_prompt_ok);
		next(dialog, Login_.class);
	}

	/** Log out in the settings, log back in, then switch account on the lock screen. */
	@Test
	public void logOutAndSwitchAccount() throws Exception {
		MainFragment_ main = signUp("acctj38a", "secret123");
		long first = ac.getLoginUserId();
		tap(main, R.id.iv_setting);
		Setting setting = next(main, Setting.class);
		tap(setting, R.id.fl_setting_login_out);
		final Login_ login = next(setting, Login_.class);
		assertFalse(ac.isLogin());
		// The logout reaches the server in the background, so its state is polled.
		waitFor("the server to end the session",
				() -> !new JSONObject(server.userState("acctj38a")).getBoolean("loggedIn"));

		tap(login, R.id.bt_user_login_register);
		Register_ register = next(login, Register_.class);
		type(register, R.id.et_register_account, "acctj38b");
		type(register, R.id.et_register_password, "secret456");
		type(register, R.id.et_register_password_again, "secret456");
		tap(register, R.id.bt_register_confirm);
		// The new account's id replaces the first one once registration finishes.
		waitFor("the new account logged in", () -> ac.getLoginUserId() != first);
		nextAfterWork(register, MainFragment_.class);

		LockScreen_ lock = open(LockScreen_.class);
		tap(lock, R.id.bt_lock_screen_switch_account);
		final Login_ again = next(lock, Login_.class);
		// Switching account from the lock screen logs out before the login screen shows.
		assertFalse(ac.isLogin());
		type(again, R.id.et_login_account, "acctj38a");
		type(again, R.id.et_login_password, "secret123");
		tap(again, R.id.bt_user_login_confim);
		nextAfterWork(again, MainFragment_.class);
		// Logging back in restores the first account's id.
		assertEquals(first, ac.getLoginUserId());
		assertTrue(new JSONObject(server.userState("acctj38a")).getBoolean("loggedIn"));
	}

	private AppStart_ startApp() {
		// The current version is stored under "version" in first_pref before the splash starts, so
		// AppStart_ finds it already set.
		ac.getSharedPreferences("first_pref", 0).edit().putInt("version", UIHelper.getCurrentVersion(ac)).commit();
		AppStart_ splash = Robolectric.buildActivity(AppStart_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// 3500 ms of looper time lets the splash's delayed work start the next screen.
		idle(3500);
		return splash;
	}

	/**
	 * Waits until from has started any activity, then next() checks that it is the expected class.
	 */
	private static <T extends Activity> T nextAfterWork(final Activity from, Class<T> expected) throws Exception {
		waitFor("the next screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return next(from, expected);
	}

	/**
	 * Only the latest toast counts; an earlier toast with this text does not satisfy the wait.
	 */
	private static void waitForToast(final String text) throws Exception {
		waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Confirms the dialog that asks before a new key pair is made. */
	private static void confirmDialog() throws Exception {
		waitFor("the new-key dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.btn_confirm) != null;
			}
		});
		// The 100 ms idle lets the confirm click's posted work run.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		idle(100);
	}

	private static String text(Activity activity, int id) {
		// Text currently in the view with this id, such as a prefilled field.
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}

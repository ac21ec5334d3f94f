package com.dortarex.mixin.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppStart_;
import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.LockScreenTimeDb;
import com.dortarex.mixin.app.db.MessageDb;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.message.MessageDetails_;
import com.dortarex.mixin.app.ui.setting.LockScreenSetting_;
import com.dortarex.mixin.app.ui.setting.Setting;
import com.dortarex.mixin.app.ui.user.Login_;
import com.dortarex.mixin.app.ui.user.Register_;
import com.dortarex.mixin.app.ui.user.SetDisguisePassword_;
import com.dortarex.mixin.app.ui.user.UpdatePassword_;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of a logged-in user, unlock with the password, the auto-lock time and the
 * lock on return, change the password and set the disguise password.
 */
public class LockTest extends AppTestBase {

	/** A logged-in user gets the main screen with the lock screen over it. */
	@Test
	public void startWhileLoggedInPutsTheLockOverTheMainScreen() throws Exception {
		signUp("lockj1start", "secret123");
		// For a logged-in user the splash starts the lock screen first and the main screen second,
		// then finishes itself.
		AppStart_ splash = startApp();
		Intent lock = shadowOf(splash).getNextStartedActivity();
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(LockScreen_.class.getName(), lock.getComponent().getClassName());
		// -1 is a default that no entry type uses, so a missing extra fails the assert.
		assertEquals(EnumType.EntryLockScreenType.DEFAULT.value, lock.getIntExtra("entryType", -1));
		assertEquals(MainFragment_.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	/** A wrong password is refused by the server; the disguise hides the File tab, the base shows it. */
	@Test
	public void unlockWithTheBaseOrTheDisguisePassword() throws Exception {
		signUp("lockj5unlock", "secret123");
		// The disguise password is stored directly as its MD5, skipping its setting screen.
		PersonalService.getPersonalService(ac).setLoginDisguisePassword(ac.getLoginUserId(), Md5Util.MD5("hidden456"));
		LockScreen_ lock = startLocked();
		unlockWith(lock, "wrongpw789");
		// The refusal comes back from the server asynchronously, so the toast is polled for rather
		// than read at once.
		waitForToast("Wrong account or password");
		assertFalse(lock.isFinishing());

		unlockWith(lock, "hidden456");
		MainFragment_ disguised = next(lock, MainFragment_.class);
		assertEquals(EnumType.PasswordType.DISGUISE_PASSWORD.value, ac.getLoginPasswordType());
		assertEquals(View.GONE, disguised.findViewById(R.id.ll_tab_file).getVisibility());
		assertEquals(View.VISIBLE, disguised.findViewById(R.id.ll_tab_safe).getVisibility());

		// A second lock screen is opened directly, since the disguised main screen is already
		// logged in.
		final LockScreen_ again = open(LockScreen_.class);
		unlockWith(again, "secret123");
		MainFragment_ main = next(again, MainFragment_.class);
		assertEquals(EnumType.PasswordType.BASE_PASSWORD.value, ac.getLoginPasswordType());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tab_file).getVisibility());
		// Closing waits on the background login with the base password, so it is polled for.
		waitFor("the lock screen to log in and close", () -> again.isFinishing());
	}

	/** Under the disguise password only the friends shown to it are listed. */
	@Test
	public void theDisguiseListsOnlyTheFriendsShownToIt() throws Exception {
		// The peers register on the server with keys of their own, and befriend them there; this
		// phone first meets the account at login.
		Peer me = new Peer(server.baseUrl(), "lockj5hide", "secret123");
		befriend(me, new Peer(server.baseUrl(), "lockj5hidden", "secret123"), "1");
		befriend(me, new Peer(server.baseUrl(), "lockj5shown", "secret123"), "2");
		final Login_ login = open(Login_.class);
		type(login, R.id.et_login_account, "lockj5hide");
		type(login, R.id.et_login_password, "secret123");
		tap(login, R.id.bt_user_login_confim);
		// Login shows a dialog before the main screen; the test waits until the latest dialog is
		// showing with its confirm button, then presses it.
		waitFor("the new-key dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		MainFragment_ main = next(login, MainFragment_.class);
		assertTrue(friendsListed(main).containsAll(Arrays.asList("lockj5hidden", "lockj5shown")));

		// Only after the first listing shows both friends is the disguise set and the lock opened,
		// so the second listing differs only by the password used.
		PersonalService.getPersonalService(ac).setLoginDisguisePassword(ac.getLoginUserId(), Md5Util.MD5("hidden456"));
		LockScreen_ lock = open(LockScreen_.class);
		unlockWith(lock, "hidden456");
		List<String> shown = friendsListed(next(lock, MainFragment_.class));
		assertTrue(shown.contains("lockj5shown"));
		assertFalse(shown.contains("lockj5hidden"));
	}

	/** A password reset elsewhere is unknown here: the server's login accepts it and it is stored. */
	@Test
	public void unlockWithAPasswordChangedElsewhereAsksTheServer() throws Exception {
		signUp("lockj5elsewhere", "secret123");
		Peer phone = new Peer(server.baseUrl(), "lockj5helper", "secret123");
		// A second account asks for a captcha and resets the first account's password with it, so
		// this phone still holds the old password.
		phone.ok("user/sendCaptcha", "mobile", "13900000005", "email", "", "nickname", "lockj5elsewhere");
		phone.ok("forgetPwd", "mobile", "13900000005", "email", "", "captcha", server.captcha("13900000005"),
				"pwd", Md5Util.MD5("newpass456"));

		final LockScreen_ lock = startLocked();
		unlockWith(lock, "newpass456");
		// Unlocking with the new password needs a server round trip, so closing is polled for;
		// afterwards the new MD5 replaces the stored base password.
		waitFor("the lock screen to close", () -> lock.isFinishing());
		next(lock, MainFragment_.class);
		assertEquals(Md5Util.MD5("newpass456"),
				PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId()));
	}

	/** Opened from a chat notification, the lock leads to that chat. */
	@Test
	public void unlockFromANotificationOpensTheChat() throws Exception {
		signUp("lockj5notify", "secret123");
		Intent intent = new Intent(ac, LockScreen_.class);
		intent.putExtra("entryType", EnumType.EntryLockScreenType.FROM_NOTIFICATION.value);
		intent.putExtra("chatType", EnumType.CHATTYPE.PERSON.value);
		intent.putExtra("markName", "Ann");
		intent.putExtra("friendId", 4242L);
		LockScreen_ lock = open(intent);
		// An empty password is refused locally with the required-password toast.
		type(lock, R.id.et_lock_screen_password, "");
		tap(lock, R.id.bt_lock_screen_unlock_bt);
		assertEquals(ac.getString(R.string.register_password_is_required), ShadowToast.getTextOfLatestToast());

		unlockWith(lock, "secret123");
		// The chat's friend id and mark name are passed on from the notification extras.
		Intent chat = shadowOf(lock).getNextStartedActivity();
		assertEquals(MessageDetails_.class.getName(), chat.getComponent().getClassName());
		assertEquals(4242L, chat.getLongExtra("friendId", 0));
		assertEquals("Ann", chat.getStringExtra("markName"));
		assertTrue(lock.isFinishing());
	}

	/** After the chosen time away, returning to the app shows the lock screen. */
	@Test
	public void autoLockTimeLocksOnReturn() throws Exception {
		ActivityController<MainFragment_> main = signUpKeepingMain("lockj6time", "secret123");
		tap(main.get(), R.id.iv_setting);
		Setting setting = next(main.get(), Setting.class);
		tap(setting, R.id.fl_setting_lock_screen);
		// The picker's intent is kept because Robolectric does not deliver results on its own;
		// receiveResult below hands the picker's result to the settings screen.
		Intent pick = shadowOf(setting).getNextStartedActivity();
		LockScreenSetting_ picker = open(pick);
		tap(picker, R.id.fl_lock_screen_one_minute);
		assertTrue(picker.isFinishing());
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(ac.getString(R.string.lock_screen_one_minute),
				((TextView) setting.findViewById(R.id.tv_setting_lock_value)).getText().toString());
		assertEquals(EnumType.LockType.ONE_MINUTE.value, new LockScreenTimeDb(ac).getLockTime(ac.getLoginUserId()));
		setting.finish();

		// No time away means no lock; 61 s is just past the one minute chosen.
		leaveAndReturn(main, 0);
		assertNull(shadowOf(main.get()).peekNextStartedActivity());
		leaveAndReturn(main, 61 * 1000);
		LockScreen_ lock = next(main.get(), LockScreen_.class);
		unlockWith(lock, "secret123");
		assertTrue(lock.isFinishing());
	}

	/** "Immediately" locks on any return, "never" on none. */
	@Test
	public void immediatelyLocksAtOnceAndNeverDoesNot() throws Exception {
		ActivityController<MainFragment_> main = signUpKeepingMain("lockj6now", "secret123");
		// NOW locks even with no time away.
		ac.setLockType(EnumType.LockType.NOW.value);
		leaveAndReturn(main, 0);
		next(main.get(), LockScreen_.class);

		ac.setLockType(EnumType.LockType.NEVER.value);
		// NEVER does not lock even after a day away, that is 86,400,000 ms.
		leaveAndReturn(main, 24 * 60 * 60 * 1000L);
		assertNull(shadowOf(main.get()).peekNextStartedActivity());
	}

	/** The new password is the server's and the next unlock's; the disguise is stored. */
	@Test
	public void changeThePasswordAndSetTheDisguise() throws Exception {
		ActivityController<MainFragment_> main = signUpKeepingMain("lockj8change", "secret123");
		tap(main.get(), R.id.iv_setting);
		Setting setting = next(main.get(), Setting.class);
		tap(setting, R.id.fl_setting_update_password);
		final UpdatePassword_ update = next(setting, UpdatePassword_.class);
		// A wrong old password is refused with a toast, before anything reaches the server.
		type(update, R.id.et_reset_password_old, "secret124");
		type(update, R.id.et_reset_password, "newpass456");
		type(update, R.id.et_reset_password_again, "newpass456");
		tap(update, R.id.bt_reset_pwd_confim);
		assertEquals(ac.getString(R.string.user_update_password_old_pwd_error), ShadowToast.getTextOfLatestToast());
		type(update, R.id.et_reset_password_old, "secret123");
		tap(update, R.id.bt_reset_pwd_confim);
		waitFor("the password to change", () -> update.isFinishing());
		assertEquals(ac.getString(R.string.user_update_password_success), ShadowToast.getTextOfLatestToast());
		long me = ac.getLoginUserId();
		assertEquals(Md5Util.MD5("newpass456"), PersonalService.getPersonalService(ac).getLoginBasePassword(me));
		Peer phone = new Peer(server.baseUrl(), "lockj8helper", "secret123");
		// A second account's checkLogin with the new password's MD5 and this phone's public key
		// returns errCode "0", so the server has the change too.
		assertEquals("0", phone.call("checkLogin", "userID", "lockj8change", "pwd", Md5Util.MD5("newpass456"),
				"pubkey", PersonalService.getPersonalService(ac).getPublicKey(me)).get("errCode"));

		tap(setting, R.id.fl_setting_add_disguise_password);
		final SetDisguisePassword_ disguise = next(setting, SetDisguisePassword_.class);
		type(disguise, R.id.et_disguise_password, "newpass456");
		type(disguise, R.id.et_disguise_password_again, "newpass456");
		tap(disguise, R.id.bt_disguise_password_bt);
		// A disguise equal to the current base password is refused.
		assertEquals(ac.getString(R.string.passwd_visitorsuper_same), ShadowToast.getTextOfLatestToast());
		type(disguise, R.id.et_disguise_password, "hidden789");
		type(disguise, R.id.et_disguise_password_again, "hidden789");
		tap(disguise, R.id.bt_disguise_password_bt);
		waitFor("the disguise to be set", () -> disguise.isFinishing());
		assertEquals(Md5Util.MD5("hidden789"), PersonalService.getPersonalService(ac).getLoginDisguisePassword(me));

		LockScreen_ lock = open(LockScreen_.class);
		unlockWith(lock, "newpass456");
		assertTrue(lock.isFinishing());
	}

	/** A message stored without a readable key does not leave the others under the old password. */
	@Test
	public void changingThePasswordRekeysTheMessagesAfterAnUnreadableOne() throws Exception {
		signUp("lockj8keys", "secret123");
		long me = ac.getLoginUserId();
		MessageDb messages = new MessageDb(ac);
		String old = PersonalService.getPersonalService(ac).getLoginBasePassword(me);
		// "m1" comes first in the key map; a received message that failed to decrypt has no key
		messages.saveMessage(message("m1", me, null), EnumType.SaveType.RECEIVE_MESSAGE.value);
		messages.saveMessage(message("m2", me, AESFileUtils.encryptText("key2key2key2key2", old)),
				EnumType.SaveType.RECEIVE_MESSAGE.value);
		// Rekeys all messages to the new password's MD5; m2 must decrypt under it even though m1,
		// read first, has no key.
		MessageService.getMessageService(ac).updateMessageRandomKey(me, Md5Util.MD5("newpass456"));
		assertEquals("key2key2key2key2", AESFileUtils.decryptText(messages.getAllMessageRandKey(me).get("m2"),
				Md5Util.MD5("newpass456")));
	}

	/**
	 * Builds a received text message from the next user id, for example me 7 gives friend 8 and
	 * chat id "7_8".
	 */
	private static MessageBean message(String id, long me, String key) {
		MessageBean bean = new MessageBean();
		bean.setClientMsgId(id);
		bean.setUserId(me);
		bean.setFriendId(me + 1);
		bean.setFromId(me + 1);
		bean.setChatId(me + "_" + (me + 1));
		bean.setMessageType(EnumType.MessageType.TEXT.value);
		bean.setContent("hello");
		bean.setRandomKey(key);
		return bean;
	}

	// ------------------------------------------------------------------ helpers

	private AppStart_ startApp() {
		// Same as in the guest tests: stores the current version in first_pref, then runs the
		// splash for 3.5 s of the looper's clock.
		ac.getSharedPreferences("first_pref", 0).edit().putInt("version", UIHelper.getCurrentVersion(ac)).commit();
		AppStart_ splash = Robolectric.buildActivity(AppStart_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle(3500);
		return splash;
	}

	/** Starts the app of the logged-in user: the main screen under the lock screen. */
	private LockScreen_ startLocked() throws Exception {
		AppStart_ splash = startApp();
		// The lock intent comes first and the main one second; the main screen is opened first so
		// the lock is opened last, on top.
		Intent lock = shadowOf(splash).getNextStartedActivity();
		open(shadowOf(splash).getNextStartedActivity());
		return open(lock);
	}

	/** Signs up through the Register screen, keeping the main screen's lifecycle at hand. */
	private ActivityController<MainFragment_> signUpKeepingMain(String account, String password) throws Exception {
		// The same steps as signUp, but the main screen's ActivityController is returned so tests
		// can pause, stop, restart and resume it.
		final Register_ register = open(Register_.class);
		type(register, R.id.et_register_account, account);
		type(register, R.id.et_register_password, password);
		type(register, R.id.et_register_password_again, password);
		tap(register, R.id.bt_register_confirm);
		waitFor("the main screen", () -> shadowOf(register).peekNextStartedActivity() != null);
		ActivityController<MainFragment_> main = Robolectric
				.buildActivity(MainFragment_.class, shadowOf(register).getNextStartedActivity()).setup();
		idle(100);
		return main;
	}

	/**
	 * tap also idles the looper for 100 ms, so local checks such as toasts are done when this
	 * returns.
	 */
	private static void unlockWith(LockScreen_ lock, String password) {
		type(lock, R.id.et_lock_screen_password, password);
		tap(lock, R.id.bt_lock_screen_unlock_bt);
	}

	/** The user leaves the app (the screen goes off) and comes back after the given time. */
	private void leaveAndReturn(ActivityController<MainFragment_> main, long away) {
		main.pause().stop();
		ac.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(100);
		// Moves the stored lock time back by the time away, after screen-off has been handled, so
		// on return that much time seems to have passed. Example: away 61000 sets the lock time 61
		// s earlier.
		ac.setLockTime(ac.getLockTime() - away);
		ac.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(100);
		main.restart().resume();
		idle(100);
	}

	/** Makes two peers friends; identity "1" hides the friend under the disguise, "2" shows it. */
	private static void befriend(Peer me, Peer friend, String identity) throws Exception {
		// Each side applies to the other; only me's identity varies, and the friend always applies
		// with "2".
		me.ok("applyFriend", "friendID", friend.account, "identity", identity, "attach", "");
		friend.ok("applyFriend", "friendID", me.account, "identity", "2", "attach", "");
	}

	/** The friends' account names in the contact tab's list. */
	private static List<String> friendsListed(MainFragment_ main) throws Exception {
		tap(main, R.id.ll_tab_contact);
		final ListView list = (ListView) main.findViewById(R.id.lv_contact);
		final List<String> names = new ArrayList<String>();
		waitFor("the contact list", () -> {
			names.clear();
			// Skips header and footer rows, and reads nothing while the list has no adapter.
			for (int i = list.getHeaderViewsCount(); list.getAdapter() != null
					&& i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
				names.add(((Contact) list.getAdapter().getItem(i)).getFriendNickName());
			}
			// Names are rebuilt on each poll until lockj5shown appears, so this helper suits only
			// the test that creates that friend.
			return names.contains("lockj5shown");
		});
		return names;
	}

	private static void waitForToast(final String text) throws Exception {
		// The latest toast is compared on each poll until it matches the text or the wait times
		// out.
		waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}

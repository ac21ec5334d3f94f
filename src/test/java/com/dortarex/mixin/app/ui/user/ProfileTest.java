/*
 * Drives the profile screen through its UI against the test server, then checks three places: the
 * server's record of the account (state), the locally stored login user (me) and the UserDataDB
 * invite info. Most tests start from openMyInfo, which signs up a fresh account and goes Setting
 * -> MyInfo. Every test uses its own account name, so no two tests share server state. The e-mail
 * tests go through openBind and bindEmail, which pass BindEmailActivity's result back to MyInfo by
 * hand before taking the VerifyEmailActivity it starts. The avatar tests use pickAndCrop, which
 * plays the album and the crop screen by writing PNG files where MyInfo's intents point.
 */
package com.dortarex.mixin.app.ui.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.contact.ContactDetails_;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.ui.setting.BindEmailActivity;
import com.dortarex.mixin.app.ui.setting.Setting;
import com.dortarex.mixin.app.ui.setting.VerifyEmailActivity;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.integral.db.UserDataDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile, Setting -> MyInfo: nickname and phone number, avatar, QR code; binding,
 * verifying and unbinding an e-mail address (BindEmailActivity, VerifyEmailActivity).
 */
public class ProfileTest extends AppTestBase {

	/**
	 * Every sign-up and peer in this class uses this password.
	 */
	private static final String PASSWORD = "secret1";

	@Test
	public void nicknameAndPhoneAreSavedOnTheServerAndShownAgain() throws Exception {
		final MyInfo info = openMyInfo("profa1");
		type(info, R.id.et_user_info_ni_cheng, "Alice Liddell");
		type(info, R.id.et_user_info_mobile_no, "13800138000");
		tap(info, R.id.bt_user_info_confirm);
		// The screen finishing marks the end of the save round trip, so the toast and the server
		// state are read only after it.
		waitFor("the profile to be saved", () -> info.isFinishing());

		assertEquals(info.getString(R.string.user_info_update_success_toast), ShadowToast.getTextOfLatestToast());
		Map<String, Object> state = state("profa1");
		assertEquals("Alice Liddell", state.get("nicheng"));
		// The server holds a value different from the typed digits, because MyInfo sends the
		// number encrypted.
		assertNotEquals("the number travels encrypted", "13800138000", state.get("mobile"));
		assertEquals("Alice Liddell", me().getNiCheng());

		// A new MyInfo instance has to load and decrypt the number itself, and the field may fill
		// later, so the test waits for it.
		final MyInfo again = open(MyInfo.class);
		waitFor("the number shown again", () -> "13800138000".equals(text(again, R.id.et_user_info_mobile_no)));
	}

	@Test
	public void anEmptyNicknameIsRefused() throws Exception {
		MyInfo info = openMyInfo("profb1");
		type(info, R.id.et_user_info_ni_cheng, "");
		type(info, R.id.et_user_info_mobile_no, "13800138000");
		tap(info, R.id.bt_user_info_confirm);

		assertEquals(info.getString(R.string.user_info_nicheng_not_null), ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
		// The refusal comes before any request, so the server's mobile field stays empty.
		assertEquals("", state("profb1").get("mobile"));
	}

	/** The number one phone's MyInfo encrypts is read in clear on a friend's contact card. */
	@Test
	public void aFriendsCardShowsTheNumberTheirProfileSaved() throws Exception {
		signUp("profc1", PASSWORD);
		Peer friend = new Peer(server.baseUrl(), "profc2", PASSWORD);
		// The peer encrypts with MyInfo.encryptText and the app key, as the profile screen would,
		// so the card must decrypt it to show the clear digits.
		friend.ok("editInfo", "mobile", MyInfo.encryptText("13912345678", AppConfig.APP_ENCRYPTO_KEY),
				"countryCode", "86", "email", "", "nicheng", "Carol");
		// The friendship and the contact sync must be done before the card opens, or the card has
		// no contact to read the number from.
		befriend(friend, "profc1");

		final ContactDetails_ card = open(new Intent(ac, ContactDetails_.class).putExtra("userId", friend.id));
		waitFor("the friend's number", () -> text(card, R.id.tv_contact_details_mobile).contains("13912345678"));
	}

	@Test
	public void hidingTheNumberTellsTheServer() throws Exception {
		MyInfo info = openMyInfo("profd1");
		((ToggleButton) info.findViewById(R.id.bt_hide_tel)).performClick();
		// The value is cast to Number so that an integer or a floating-point JSON number both
		// compare as 1.
		waitFor("hideMobile on the server", () -> ((Number) state("profd1").get("hideMobile")).intValue() == 1);
		waitFor("hideMobile stored", () -> me().getIsHideTel() == 1);
	}

	@Test
	public void aPickedAndCroppedPictureBecomesTheAvatar() throws Exception {
		MyInfo info = openMyInfo("profe1");
		// A 64 x 64 picture is a crop the app accepts.
		pickAndCrop(info, 64);
		waitFor("the avatar on the server", () -> !"".equals(state("profe1").get("avatar")));
		final String url = (String) state("profe1").get("avatar");
		waitFor("the avatar stored", () -> url.equals(me().getAvatar()));
	}

	@Test
	public void aFailedCropUploadsNothing() throws Exception {
		MyInfo info = openMyInfo("proff1");
		// A 4 x 4 picture is treated as a failed crop: the failure toast appears and the server
		// avatar stays empty.
		pickAndCrop(info, 4);
		assertEquals(info.getString(R.string.image_capture_failure), ShadowToast.getTextOfLatestToast());
		assertEquals("", state("proff1").get("avatar"));
	}

	@Test
	public void theScanButtonShowsTheAccountsQrCode() throws Exception {
		MyInfo info = openMyInfo("profg1");
		// On MyInfo this title button opens the account's QR code dialog.
		tap(info, R.id.btn_right_bt);
		waitFor("the QR code dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The latest dialog may be another one or not yet showing, so the wait needs a showing
			// dialog that holds iv_scanner.
			return d != null && d.isShowing() && d.findViewById(R.id.iv_scanner) != null;
		});
		ImageView code = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_scanner);
		assertNotNull(code.getDrawable());
	}

	@Test
	public void anEmailIsBoundOnceItsCodeIsVerified() throws Exception {
		MyInfo info = openMyInfo("profh1");
		bindEmail(info, "profh1", "alice.h@mail.example");

		assertEquals("alice.h@mail.example", state("profh1").get("email"));
		// Binding is also recorded locally, in the invite info for the logged-in user.
		assertEquals(EnumType.EMAILBINDRSTATUS.BIND.value,
				new UserDataDB(ac).getInviteInfo(ac.getLoginUserId()).getEmailBindStatus());
		MyInfo back = open(MyInfo.class);
		assertEquals("alice.h@mail.example", text(back, R.id.et_user_info_email));
	}

	@Test
	public void aBadAddressIsRefusedBeforeAnyCodeIsSent() throws Exception {
		MyInfo info = openMyInfo("profi1");
		BindEmailActivity bind = openBind(info);
		type(bind, R.id.setting_email_bind_email_et, "alice.at.mail");
		tap(bind, R.id.setting_email_bind_btn);

		assertEquals(bind.getString(R.string.setting_email_format_error), ShadowToast.getTextOfLatestToast());
		// A null captcha means the server never issued a code for this address.
		assertNull(server.captcha("alice.at.mail"));
	}

	@Test
	public void aWrongCodeLeavesTheEmailUnbound() throws Exception {
		MyInfo info = openMyInfo("profj1");
		BindEmailActivity bind = openBind(info);
		type(bind, R.id.setting_email_bind_email_et, "alice.j@mail.example");
		tap(bind, R.id.setting_email_bind_btn);
		waitFor("the code sent", () -> server.captcha("alice.j@mail.example") != null && dialogText() != null);
		confirmDialog();
		// Robolectric does not hand one activity's result to another, so BindEmailActivity's code
		// and intent are passed to MyInfo by hand, which then starts VerifyEmailActivity.
		shadowOf(info).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		VerifyEmailActivity verify = next(info, VerifyEmailActivity.class);
		onTop(verify.getClass());
		// The code chosen always differs from the one the server sent: "111111" if the real one is
		// "000000", otherwise "000000".
		String wrong = server.captcha("alice.j@mail.example").equals("000000") ? "111111" : "000000";
		type(verify, R.id.setting_email_verify_code_tv, wrong);
		tap(verify, R.id.setting_email_bind_btn);

		// The server's own refusal text is shown in the app's prompt dialog.
		waitFor("the server's refusal shown", () -> "Wrong verification code".equals(dialogText()));
		assertEquals("", state("profj1").get("email"));
		assertEquals(EnumType.EMAILBINDRSTATUS.UNBIND.value,
				new UserDataDB(ac).getInviteInfo(ac.getLoginUserId()).getEmailBindStatus());
	}

	@Test
	public void aBoundEmailIsUnbound() throws Exception {
		bindEmail(openMyInfo("profk1"), "profk1", "alice.k@mail.example");

		final BindEmailActivity bind = openBind(open(MyInfo.class));
		// While an address is bound the field is disabled, and the same button unbinds.
		assertFalse(bind.findViewById(R.id.setting_email_bind_email_et).isEnabled());
		tap(bind, R.id.setting_email_bind_btn);
		waitFor("the address dropped on the server", () -> "".equals(state("profk1").get("email")));
		// Once the address is dropped the field is enabled again for a new one.
		waitFor("the field open for a new address", () -> bind.findViewById(R.id.setting_email_bind_email_et).isEnabled());
		assertEquals(EnumType.EMAILBINDRSTATUS.UNBIND.value,
				new UserDataDB(ac).getInviteInfo(ac.getLoginUserId()).getEmailBindStatus());
	}

	// ------------------------------------------------------------ helpers

	/** Signs up, then goes Setting -> my info, and waits for the form to be filled. */
	private MyInfo openMyInfo(String account) throws Exception {
		MainFragment_ main = signUp(account, PASSWORD);
		tap(main, R.id.iv_setting);
		Setting setting = next(main, Setting.class);
		tap(setting, R.id.ll_setting_my_info);
		final MyInfo info = next(setting, MyInfo.class);
		// The nickname label shows the account name once the form has loaded the profile.
		waitFor("the profile shown", () -> account.equals(text(info, R.id.tv_user_info_nick_name)));
		return info;
	}

	/** Taps the e-mail row; MyInfo starts the bind screen for a result. */
	private BindEmailActivity openBind(MyInfo info) throws Exception {
		info.findViewById(R.id.my_info_email_bind).performClick();
		// getNextStartedActivityForResult removes the request from the queue, so this must be the
		// next one MyInfo started.
		IntentForResult started = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(BindEmailActivity.class.getName(), started.intent.getComponent().getClassName());
		BindEmailActivity bind = open(started.intent);
		onTop(bind.getClass());
		return bind;
	}

	/** Types the address, confirms the sent-code prompt, types the code the server sent. */
	private void bindEmail(MyInfo info, final String account, final String address) throws Exception {
		BindEmailActivity bind = openBind(info);
		type(bind, R.id.setting_email_bind_email_et, address);
		tap(bind, R.id.setting_email_bind_btn);
		// Both conditions are needed: the server has issued a code, and the prompt telling the
		// user is on screen.
		waitFor("the code sent", () -> server.captcha(address) != null && dialogText() != null);
		confirmDialog();
		// Confirming the prompt should have set RESULT_OK before the result is forwarded.
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		shadowOf(info).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());

		final VerifyEmailActivity verify = next(info, VerifyEmailActivity.class);
		onTop(verify.getClass());
		// The code is typed exactly as the server recorded it for this address.
		type(verify, R.id.setting_email_verify_code_tv, server.captcha(address));
		tap(verify, R.id.setting_email_bind_btn);
		// The wait covers both the server's copy of the address and the success prompt; confirming
		// that prompt should finish the verify screen.
		waitFor("the address verified", () -> address.equals(state(account).get("email")) && dialogText() != null);
		confirmDialog();
		assertTrue(verify.isFinishing());
	}

	/**
	 * Avatar -> "from the album" -> the album returns a picture -> the crop screen writes its
	 * output (a picture of size x size) where MyInfo asked.
	 */
	private void pickAndCrop(MyInfo info, int size) throws Exception {
		tap(info, R.id.iv_my_info_avatar);
		// The picture-source dialog's buttons are found by their label, searching its decor view.
		clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				info.getString(R.string.select_picture_dialog_by_local));
		IntentForResult album = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(PhotoAlbum.class.getName(), album.intent.getComponent().getClassName());
		File picked = new File(ac.getCacheDir(), "picked.png");
		writePicture(picked, size);
		// The album's result carries the picked files as a String ArrayList under "path".
		Intent paths = new Intent().putStringArrayListExtra("path",
				new ArrayList<String>(Collections.singletonList(picked.getPath())));
		shadowOf(info).receiveResult(album.intent, Activity.RESULT_OK, paths);

		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// No crop app runs, so the file named by EXTRA_OUTPUT, which MyInfo reads afterwards, is
		// written here.
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(out.getPath()), size);
		// The crop result carries an empty intent: the output comes from the file written above.
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
	}

	private static void writePicture(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// Seeding with size gives the same pixels for the same size; for example, 64 always yields
		// the same 4096 random colours.
		Random random = new Random(size);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			ImageIO.write(image, "png", out);
		}
	}

	/**
	 * Depth-first search that clicks the first Button whose text equals label, idles, and returns
	 * true so the outer loops stop.
	 */
	private static boolean clickButton(View view, String label) {
		if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
			view.performClick();
			idle(100);
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickButton(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The text of the app's prompt dialog on screen, or null. */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Yields null when there is no dialog, it is not showing, or it lacks the prompt's text
		// view.
		TextView text = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.setting_account_bind_text);
		return text == null ? null : text.getText().toString();
	}

	private static void confirmDialog() {
		// Presses the confirm button of the latest dialog, whichever dialog that is.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		idle(100);
	}


	/** The peer asks, the app's client agrees, and the contacts are synced. */
	private void befriend(Peer peer, String me) throws Exception {
		// The peer applies with identity "2", then the app's client makes the matching applyFriend
		// call with the peer's account, and the contact sync stores the friend locally.
		peer.ok("applyFriend", "friendID", me, "identity", "2", "attach", "");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("friendID", peer.account);
		params.put("identity", 2);
		params.put("attach", "");
		BusinessClient.getBusinessClient().applyFriend(ac, params);
		BusinessService.getBusinessService(ac).syncGetContactsList(ac.getLoginUserId());
	}

	private UserBean me() {
		// The logged-in user as held in the local personal store.
		return PersonalService.getPersonalService(ac).getLoginUserInfo(ac.getLoginUserId());
	}

	private static Map<String, Object> state(String account) {
		// Parses the server's JSON anew on each call, so it can be polled inside waitFor.
		return JsonUtil.json2Map(server.userState(account));
	}

	private static String text(Activity activity, int id) {
		// Assumes the view with this id is a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

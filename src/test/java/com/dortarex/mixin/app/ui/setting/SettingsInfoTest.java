/*
 * Robolectric tests of the Setting screen's info entries: feedback, about, help and more apps, and
 * the update check, plus the forced update started from MsgPromptDialog. Each test signs up a new
 * account and opens Setting through openSetting(), then checks the app's screens against the
 * server's recorded state. The update tests publish a newer version on the server and restore the
 * installed one in a finally block, so later tests see the app as up to date. shown() finds the
 * app's prompts by their message text among all shown dialogs.
 */
package com.dortarex.mixin.app.ui.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.ShowWebView_;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From Setting, feedback (AdviseFeedBack), about (AboutUs_), help and more apps
 * (ShowWebView_), and the check for an update (UpdateManager).
 */
public class SettingsInfoTest extends AppTestBase {

	/**
	 * Password shared by every account these tests sign up.
	 */
	private static final String PASSWORD = "secret1";

	@Test
	public void feedbackReachesTheServer() throws Exception {
		Setting setting = openSetting("infoa1");
		tap(setting, R.id.fl_setting_admin_submit);
		final AdviseFeedBack feedback = next(setting, AdviseFeedBack.class);
		type(feedback, R.id.setting_advise_input_ev, "Two wishes:\n1. a dark theme\n2. bigger stickers");
		tap(feedback, R.id.setting_advise_submit_btn);
		final String thanks = feedback.getString(R.string.setting_advision_feedback_succ);
		// The thanks prompt is found by its text through shown(), since other prompts can be open
		// too.
		waitFor("the thanks", () -> shown(thanks) != null);

		// The server keeps the text in JSON, where each newline appears as the two characters \n,
		// hence "\\n" in the literal.
		assertTrue(server.userState("infoa1").contains("Two wishes:\\n1. a dark theme\\n2. bigger stickers"));
		// Confirming the thanks closes the feedback screen, which is then finishing.
		shown(thanks).findViewById(R.id.btn_confirm).performClick();
		idle(100);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void emptyFeedbackIsNotSent() throws Exception {
		Setting setting = openSetting("infob1");
		tap(setting, R.id.fl_setting_admin_submit);
		AdviseFeedBack feedback = next(setting, AdviseFeedBack.class);
		// Spaces only count as empty: the screen shows the no-input toast and the server's
		// feedback list stays [].
		type(feedback, R.id.setting_advise_input_ev, "   ");
		tap(feedback, R.id.setting_advise_submit_btn);
		idle(500);

		assertEquals(feedback.getString(R.string.setting_advision_has_noe), ShadowToast.getTextOfLatestToast());
		assertTrue(server.userState("infob1").contains("\"feedback\":[]"));
	}

	@Test
	public void aboutHelpAndMoreAppsShowTheirPages() throws Exception {
		Setting setting = openSetting("infoc1");
		tap(setting, R.id.fl_setting_about_us);
		AboutUs_ about = next(setting, AboutUs_.class);
		// The about screen shows the versionName from the package info.
		assertEquals(ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0).versionName,
				((TextView) about.findViewById(R.id.tv_about_us_version)).getText().toString());

		tap(setting, R.id.fl_help);
		ShowWebView_ help = next(setting, ShowWebView_.class);
		// Help loads the server's base URL plus "helper/index".
		assertEquals(server.baseUrl() + "helper/index", loadedUrl(help));

		tap(setting, R.id.fl_setting_more_app);
		ShowWebView_ more = next(setting, ShowWebView_.class);
		assertEquals(setting.getString(R.string.menu_more_app),
				((TextView) more.findViewById(R.id.tv_title_prompt)).getText().toString());
		assertTrue(loadedUrl(more).startsWith("http://"));
	}

	@Test
	public void theCheckSaysLatestOrDownloadsTheNewerVersion() throws Exception {
		// On mobile data the app asks before it downloads.
		UIConfig.b3GFlag_NO = false;
		// The installed version code; a published code one higher counts as newer.
		int installed = UIHelper.getCurrentVersion(ac);
		Setting setting = openSetting("infod1");
		try {
			tap(setting, R.id.fl_setting_check_update);
			// At this point the server still publishes the installed version, so the answer is the
			// "latest version" alert.
			waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(setting.getString(R.string.app_is_latest_version), shadowOf(latest).getMessage().toString());
			latest.dismiss();

			// Any apk left from an earlier run is removed so the length check covers this
			// download.
			File apk = new File(AppConfig.DOWNLOAD_APK_SAVEPATH + "dortarex_mixin_9.9.9.apk");
			apk.delete();
			// The new version carries 5000 bytes as its apk body and "Faster sync" as its notes.
			server.publishVersion(installed + 1, "9.9.9", "Faster sync", new byte[5000]);
			tap(setting, R.id.fl_setting_check_update);
			final String ask = setting.getString(R.string.app_upgrade_3g_network_wran);
			waitFor("the mobile data prompt", () -> shown(ask) != null);
			// Agreeing to use mobile data starts the download.
			shown(ask).findViewById(R.id.btn_confirm).performClick();
			// The install prompt is recognised by the release notes text.
			waitFor("the install prompt", () -> shown("Faster sync") != null);
			assertEquals(5000, apk.length());
			// No ".tmp" file of the same base name remains after the download.
			assertFalse(new File(AppConfig.DOWNLOAD_APK_SAVEPATH + "dortarex_mixin_9.9.9.tmp").exists());
		} finally {
			// Runs even if an assertion fails, so the server goes back to the installed version
			// for other tests.
			server.publishVersion(installed, "5.6.0", "", new byte[0]);
		}
	}

	/** The forced update that a server reply calls for downloads the newer version when the user agrees. */
	@Test
	public void aForcedUpdateDownloadsTheNewerVersion() throws Exception {
		int installed = UIHelper.getCurrentVersion(ac);
		signUp("infoe1", PASSWORD);
		settle();
		File apk = new File(AppConfig.DOWNLOAD_APK_SAVEPATH + "dortarex_mixin_9.9.8.apk");
		apk.delete();
		server.publishVersion(installed + 1, "9.9.8", "Safer sync", new byte[4000]);
		try {
			// Opens the prompt directly with the forced-update type rather than waiting for a
			// server reply.
			MsgPromptDialog prompt = open(new Intent(ac, MsgPromptDialog.class).putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE));
			tap(prompt, R.id.bt_dialog_ok);
			final String ask = prompt.getString(R.string.app_upgrade_3g_network_wran);
			waitFor("the mobile data prompt", () -> shown(ask) != null);
			shown(ask).findViewById(R.id.btn_confirm).performClick();
			// apk::exists serves as the Callable<Boolean> that waitFor polls.
			waitFor("the new version downloaded", apk::exists);
			assertEquals(4000, apk.length());
		} finally {
			server.publishVersion(installed, "5.6.0", "", new byte[0]);
		}
	}

	// ------------------------------------------------------------ helpers

	private Setting openSetting(String account) throws Exception {
		// Each call signs up a new account, so tests do not share server state.
		MainFragment_ main = signUp(account, PASSWORD);
		tap(main, R.id.iv_setting);
		return next(main, Setting.class);
	}

	private static String loadedUrl(ShowWebView_ page) {
		// The URL last passed to the page's WebView, as the shadow recorded it.
		return shadowOf((WebView) page.findViewById(R.id.wv_show_web_view)).getLastLoadedUrl();
	}

	/**
	 * The app's prompt on screen that says text, or null. The main screen's own check at start
	 * may prompt too, so the prompts are searched rather than the latest taken.
	 */
	private static Dialog shown(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The message view is looked up by id; dialogs without it return null and are skipped.
			TextView t = (TextView) d.findViewById(R.id.setting_account_bind_text);
			// Dismissed dialogs stay in the shown list, so isShowing() filters them out.
			if (d.isShowing() && t != null && text.equals(t.getText().toString())) {
				return d;
			}
		}
		return null;
	}
}

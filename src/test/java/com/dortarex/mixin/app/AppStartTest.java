/*
 * Runs the launcher activity and the certificate check under Robolectric and checks what they
 * leave behind. The first test drives splash, guide and a second start in one method, because the
 * second start's outcome depends on the version the guide wrote to first_pref. The second test
 * empties the Cert directory, runs UpdateCheck, and compares the downloaded files and recorded
 * sums with the server's version/cacert answer.
 */
package com.dortarex.mixin.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

import com.dortarex.mixin.app.ui.Guide_;
import com.dortarex.mixin.app.ui.user.GuideLogin_;
import com.dortarex.mixin.app.ui.user.Login_;
import com.dortarex.mixin.clound.Util.FileDigest;
import com.dortarex.mixin.clound.Util.UpdateCheck;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts; the guide opens on a first start, the login screen on a later one. */
public class AppStartTest extends AppTestBase {

	@Test
	public void firstStartShowsTheGuideThenLaterStartsTheLogin() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
		// AppStart_ is built directly, so no launcher category is needed.
		AppStart_ splash = Robolectric.buildActivity(AppStart_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle(3500);
		Guide_ guide = next(splash, Guide_.class);
		// The splash finishes itself once it starts the guide.
		assertTrue(splash.isFinishing());

		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The start button is on the last guide page, so the pager moves there first.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		idle(500);
		pager.findViewById(R.id.bt_start_mixin).performClick();
		next(guide, GuideLogin_.class);
		// Tapping start stores the current version, which makes the next start skip the guide.
		assertEquals(currentVersion(), ac.getSharedPreferences("first_pref", 0).getInt("version", 0));

		AppStart_ again = Robolectric.buildActivity(AppStart_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle(3500);
		next(again, Login_.class);
	}

	/** The certificate check AppContext runs at start, against the server's certificate files. */
	@Test
	public void theStartCheckDownloadsTheCertificatesOnlyWhenTheyDiffer() throws Exception {
		settle();
		File dir = ac.getDir("Cert", Context.MODE_PRIVATE);
		// With the directory empty, the check has to download both files.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		new UpdateCheck(ac).checkAndUpdate_Record();
		settle();
		JSONObject answer = new JSONObject(new String(new URL(server.baseUrl() + "version/cacert").openStream()
				.readAllBytes(), StandardCharsets.UTF_8));
		File pem = new File(dir, "cacert.pem");
		File p12 = new File(dir, "tpnclient.p12");
		// Each file's MD5 must equal the sum the server lists for it.
		assertEquals(answer.getString("cacert_md5"), FileDigest.getFileMD5(pem));
		assertEquals(answer.getString("tpnclient_md5"), FileDigest.getFileMD5(p12));
		SharedPreferences recorded = ac.getSharedPreferences("file_md5_info", 0);
		assertEquals(answer.getString("cacert_md5"), recorded.getString("pem_md5_info", null));
		assertEquals(answer.getString("tpnclient_md5"), recorded.getString("p12_md5_info", null));

		// the copies match the server's: a second check downloads nothing
		pem.setLastModified(1000000000000L);
		p12.setLastModified(1000000000000L);
		new UpdateCheck(ac).checkAndUpdate_Record();
		settle();
		// An unchanged time stamp shows the file was not rewritten.
		assertEquals(1000000000000L, pem.lastModified());
		assertEquals(1000000000000L, p12.lastModified());
	}

	private int currentVersion() {
		return com.dortarex.mixin.app.config.UIHelper.getCurrentVersion(ac);
	}
}

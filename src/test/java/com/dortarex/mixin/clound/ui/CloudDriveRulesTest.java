/*
 * Drives the cloud drive's screens under Robolectric against the test's server and checks the
 * rules its jobs rest on: folder names, the upload size limit, transfers that fail and resume from
 * their lists, downloads of files that are gone or partly fetched, opening a file offline,
 * clashing renames and moves, and going back up through folders. Each test signs up a fresh
 * account with openDrive and acts through the CloudDriveTestBase helpers (mkdir, upload, act,
 * confirm, rename). It then checks the screens, the local Safe database and the server's record of
 * the account, read through cloudOf and item. Tests that stop the server start it again in a
 * finally block, so a failed wait cannot leave it down for the next test.
 */
package com.dortarex.mixin.clound.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.ui.setting.Setting;
import com.dortarex.mixin.app.ui.user.Login_;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.Widge.CustomListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the cloud drive's jobs rest on. */
public class CloudDriveRulesTest extends CloudDriveTestBase {

	/** A folder left unnamed gets the default name; a name over 28 characters is refused. */
	@Test
	public void folderNames() throws Exception {
		openDrive("cloudname1", "secret12");
		// A name of spaces only counts as no name: the server must then hold a folder under the
		// app's default folder name, not report an error.
		mkdir(main, R.id.iv_setting, "  ");
		assertNotNull(item("cloudname1", ac.getString(R.string.folder_create)));

		// The create screen is opened by hand here rather than through mkdir, because mkdir waits
		// for the screen to finish and a refused name keeps it open.
		tap(main, R.id.iv_setting);
		popup().getContentView().findViewById(R.id.clound_mkdir_popupwindow).performClick();
		idle(100);
		CloudCreateNewFolder_ folder = next(main, CloudCreateNewFolder_.class);
		// The name is 26 letters plus 3 digits, 29 characters in all, one over the 28 that the
		// warning names.
		type(folder, R.id.folder_name_clound, "abcdefghijklmnopqrstuvwxyz123");
		tap(folder, R.id.btn_right_bt);
		assertEquals(ac.getString(R.string.cloud_rename_name_length_warn, 28), ShadowToast.getTextOfLatestToast());
		// The refusal leaves the screen open and sends nothing, so the server still holds only the
		// folder from the first step.
		assertFalse(folder.isFinishing());
		assertEquals(1, cloudOf("cloudname1").size());
	}

	/** A file whose encrypted copy reaches 5 MB is not sent for an ordinary member. */
	@Test
	public void uploadOverTheSizeLimitIsRefused() throws Exception {
		openDrive("cloudbig1", "secret12");
		// The file is 5 × 1024 × 1024 = 5,242,880 bytes, the 5 MB mark the test's comment names.
		// The refusal toast must appear and the server must stay empty.
		upload(file("movie.jpg", new byte[5 * 1024 * 1024]));
		waitFor("the refusal", () -> ac.getString(R.string.upload_file_too_much).equals(toast()));
		assertTrue(cloudOf("cloudbig1").isEmpty());
	}

	/**
	 * Transfers that failed while the server was out of reach stay in their lists; after the app
	 * restarts, "start all" in each list sends and fetches them.
	 */
	@Test
	public void failedTransfersResumeFromTheirLists() throws Exception {
		openDrive("cloudresume1", "secret12");
		// This first upload succeeds while the server is up, so that lake.jpg exists on the server
		// for the download that fails below.
		upload(file("lake.jpg", "lake".getBytes()));
		waitForRow("lake.jpg");
		server.stop();
		try {
			// With the server down, both uploads stay in the manager's upload map with getStatus
			// false, meaning none of them is still running.
			upload(file("beach.jpg", "beach-bytes-1234567890".getBytes()), file("hills.jpg", "hills-bytes".getBytes()));
			waitFor("both uploads failed", () -> UpDownloadManager.getUploadList().size() == 2
					&& UpDownloadManager.getUploadList().values().stream().noneMatch(u -> u.getStatus()));
			// The download of lake.jpg is started while the server is down, so it can only end in
			// the network-error toast.
			act("lake.jpg", R.id.item_download_owncloud);
			confirm();
			waitFor("the download failed", () -> ac.getString(R.string.download_network_error).equals(toast()));
			// The app restarts: transfers in progress are kept in memory only.
			UpDownloadManager.getUploadList().clear();
			// Only the in-memory maps are emptied here, so the counts and rows checked below
			// cannot come from these maps.
			UpDownloadManager.getDownloadList().clear();
		} finally {
			server.start();
		}
		// The badges on the drive screen still count 2 waiting uploads and 1 waiting download
		// after the maps were cleared.
		assertEquals("2", drive.tv_cloud_upload_showtext.getText().toString());
		assertEquals("1", drive.tv_cloud_download_showtext.getText().toString());

		tap(main, R.id.cloud_upload_ll);
		CloudUpLoadListActivity uploads = next(main, CloudUpLoadListActivity.class);
		ListView up = (ListView) uploads.findViewById(R.id.clound_chart_upload_listview);
		assertEquals(2, up.getAdapter().getCount());
		// Opening the upload list puts both transfers back into the manager's map before start all
		// is tapped.
		waitFor("the uploads set up again", () -> UpDownloadManager.getUploadList().size() == 2);
		tap(uploads, R.id.btn_start_all);
		confirm();
		// Start all, once confirmed, sends both files: the list empties and the server then holds
		// beach.jpg and hills.jpg.
		waitFor("the upload list emptied", () -> up.getAdapter().getCount() == 0);
		assertNotNull(item("cloudresume1", "beach.jpg"));
		assertNotNull(item("cloudresume1", "hills.jpg"));

		tap(main, R.id.cloud_download_ll);
		CloudDownloadListActivity downloads = next(main, CloudDownloadListActivity.class);
		ListView down = (ListView) downloads.findViewById(R.id.clound_chart_download_listview);
		assertEquals(1, down.getAdapter().getCount());
		tap(downloads, R.id.btn_start_all);
		confirm();
		final SafeDb safe = new SafeDb(ac);
		// The download ends as a copy in the Safe of the signed-in user, so the wait counts that
		// user's Safe files.
		waitFor("the Safe copy", () -> safe.getSafeFiles(ac.getLoginUserId()).size() == 1);
		assertEquals("lake.jpg", safe.getSafeFiles(ac.getLoginUserId()).get(0).getName());
		tap(downloads, R.id.btn_back_btn);
		// The download list is reopened from the title menu, a second way in, to check that the
		// finished download is gone from what the list loads and not only from the first screen.
		tap(main, R.id.iv_setting);
		popup().getContentView().findViewById(R.id.clound_downloadlist_popupwindow).performClick();
		idle(100);
		CloudDownloadListActivity again = next(main, CloudDownloadListActivity.class);
		assertEquals(0, ((ListView) again.findViewById(R.id.clound_chart_download_listview)).getAdapter().getCount());
	}

	/** A file deleted from another phone is reported gone when downloaded, and leaves the list. */
	@Test
	public void downloadOfAFileDeletedElsewhere() throws Exception {
		openDrive("cloudgone1", "secret12");
		upload(file("beach.jpg", "beach-bytes-1234567890".getBytes()));
		waitForRow("beach.jpg");
		// The item is destroyed on the server by its fileID from a separate session, while the
		// app's list still shows its row.
		deleteOnAnotherPhone("cloudgone1", "secret12", id(item("cloudgone1", "beach.jpg")));

		act("beach.jpg", R.id.item_download_owncloud);
		confirm();
		waitFor("the file reported gone", () -> ac.getString(R.string.cloud_file_not_exists_warn).equals(toast()));
		waitFor("the row dropped", () -> row(drive.mListView, "beach.jpg") == null);
		// A file reported gone must leave no copy in the Safe.
		assertTrue(new SafeDb(ac).getSafeFiles(ac.getLoginUserId()).isEmpty());
	}

	/** On a phone with no mobile network and Wi-Fi off, a file still opens on its own screen. */
	@Test
	public void aFileOpensWithNoMobileNetworkAndWifiOff() throws Exception {
		openDrive("cloudnonet1", "secret12");
		upload(file("notes.txt", "hello notes".getBytes()));
		waitForRow("notes.txt");
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) ac.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With the mobile entry removed and Wi-Fi reported as DISCONNECTED, the connectivity
		// checks see no network at all.
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		tapRow(drive.mListView, "notes.txt");
		CloudOpenFileActivity open = next(main, CloudOpenFileActivity.class);
		// The hint must read exactly a comma followed by the prompt to tap the icon and download.
		assertEquals("," + open.getString(R.string.cloud_file_open_click_icon_download),
				((TextView) open.findViewById(R.id.tv_hint_wran)).getText().toString());
	}

	/** A download cut off early leaves a short temporary file; the next download resumes from it. */
	@Test
	public void downloadResumesFromAShortPartialFile() throws Exception {
		openDrive("cloudpart1", "secret12");
		upload(file("lake.jpg", "lake-bytes-1234567890".getBytes()));
		waitForRow("lake.jpg");
		File dir = new File(AppConfig.HOST + ac.getEchoAccountNo() + "/Cloud/CloudFile/");
		dir.mkdirs();
		// A 4-byte lake.jpg.tmp is left in the account's CloudFile folder, shorter than the
		// 21-byte content uploaded above, as if an earlier download had stopped early.
		Files.write(new File(dir, "lake.jpg.tmp").toPath(), "lake".getBytes());

		act("lake.jpg", R.id.item_download_owncloud);
		confirm();
		final SafeDb safe = new SafeDb(ac);
		// The wait ends on success or on the network-error toast, so a failed download shows up as
		// a failed assertion instead of a timeout.
		waitFor("the download to end", () -> safe.getSafeFiles(ac.getLoginUserId()).size() == 1
				|| ac.getString(R.string.download_network_error).equals(toast()));
		assertEquals(1, safe.getSafeFiles(ac.getLoginUserId()).size());
		// The Safe copy must be longer than the 21 plain bytes, so the short temporary file did
		// not end up as the whole result.
		assertTrue(new File(safe.getSafeFiles(ac.getLoginUserId()).get(0).getLargePath()).length() > "lake-bytes-1234567890".length());
	}

	/** After a switch of account, the Safe copy of a picture gets its thumbnail in the new user's folder. */
	@Test
	public void safeCopyAfterSwitchingAccount() throws Exception {
		openDrive("cloudswitch1", "secret12");
		upload(picture("beach.jpg"));
		waitForRow("beach.jpg");
		act("beach.jpg", R.id.item_download_owncloud);
		confirm();
		final SafeDb safe = new SafeDb(ac);
		waitFor("the first Safe copy", () -> safe.getSafeFiles(ac.getLoginUserId()).size() == 1);
		settle();
		Setting setting = open(Setting.class);
		tap(setting, R.id.fl_setting_login_out);
		// Signing out from the settings screen leads to the login screen before the second account
		// signs up.
		next(setting, Login_.class);

		openDrive("cloudswitch2", "secret34");
		upload(picture("hills.jpg"));
		waitForRow("hills.jpg");
		act("hills.jpg", R.id.item_download_owncloud);
		confirm();
		// A count of 1 for the new user, after the first user's copy, shows that the Safe lists
		// are kept per user id.
		waitFor("the second Safe copy", () -> safe.getSafeFiles(ac.getLoginUserId()).size() == 1);
		settle();
		String thumb = safe.getSafeFiles(ac.getLoginUserId()).get(0).getThumbPath();
		assertNotNull(thumb);
		// The thumbnail must lie under the second account's own Decrypt folder and must exist on
		// disk.
		assertTrue(thumb, thumb.startsWith(AppConfig.HOST + ac.getEchoAccountNo() + "/Cloud/Decrypt/"));
		assertTrue(new File(thumb).exists());
	}

	private File picture(String name) throws Exception {
		// A real 320 by 240 picture, filled blue and saved as JPEG at quality 90, so the app can
		// decode it and make a thumbnail.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return file(name, out.toByteArray());
	}

	/**
	 * Renaming to a name the folder already has asks again, an empty name is refused, and moving a
	 * file into the folder it is in is refused; the server is left as it was.
	 */
	@Test
	public void renameToATakenNameAndMoveIntoItsOwnFolder() throws Exception {
		openDrive("cloudclash1", "secret12");
		upload(file("beach.jpg", "beach-bytes-1234567890".getBytes()), file("hills.jpg", "hills-bytes".getBytes()));
		waitForRow("beach.jpg");
		waitForRow("hills.jpg");

		act("hills.jpg", R.id.item_rename_owncloud);
		// hills.jpg is renamed to a name that clashes with beach.jpg, which must raise the
		// name-taken question instead of renaming.
		rename("beach");
		waitFor("the name-taken question", () -> showing(R.id.text_content_content) != null);
		assertEquals(ac.getString(R.string.rename_repeat),
				((TextView) showing(R.id.text_content_content).findViewById(R.id.text_content_content)).getText().toString());
		confirm();
		// After the question is confirmed, a single space is tried next and refused with a toast.
		// The server still holds hills.jpg under its old name.
		rename(" ");
		assertEquals(ac.getString(R.string.cloud_rename_name_not_null), ShadowToast.getTextOfLatestToast());
		assertNotNull(item("cloudclash1", "hills.jpg"));

		act("beach.jpg", R.id.item_remove_owncloud);
		// The intent is read before next() takes the folder screen, because receiveResult needs
		// the intent that asked for the result. Robolectric does not pass results back between
		// activities on its own.
		Intent asked = shadowOf(main).peekNextStartedActivity();
		CloudFolderListActivity folders = next(main, CloudFolderListActivity.class);
		tap(folders, R.id.tv_right_btn);
		shadowOf(main).receiveResult(asked, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
		idle(100);
		assertEquals(ac.getString(R.string.cloud_remove_file_choose_self_parent_folder), ShadowToast.getTextOfLatestToast());
		// The move is refused and beach.jpg keeps parent id 0, as before the move.
		assertEquals(0.0, ((Number) item("cloudclash1", "beach.jpg").get("pid")).doubleValue(), 0);
	}

	/** A folder's reload that fails while the server is out of reach says so and can be pulled again. */
	@Test
	public void failedFolderReloadCanBePulledAgain() throws Exception {
		openDrive("cloudpull1", "secret12");
		mkdir(main, R.id.iv_setting, "Trips");
		waitForRow("Trips");
		tapRow(drive.mListView, "Trips");
		CloudListActivity trips = next(main, CloudListActivity.class);
		CustomListView list = (CustomListView) trips.findViewById(R.id.list);
		settle();
		server.stop();
		try {
			// The reload with the server stopped must end in the network-error toast.
			pullToRefresh(list);
			waitFor("the failure told", () -> ac.getString(R.string.download_network_error).equals(toast()));
		} finally {
			server.start();
		}
		// pullToRefresh first waits for isCanRefresh, so this second pull passes only if the
		// failed reload left the list ready for another pull.
		pullToRefresh(list);
	}

	/**
	 * Going back up from a folder two levels down names the folder above, in the folder's screen
	 * and in the screen that picks where a file moves to.
	 */
	@Test
	public void backUpALevelNamesTheFolderAbove() throws Exception {
		openDrive("cloudback1", "secret12");
		mkdir(main, R.id.iv_setting, "Trips");
		upload(file("beach.jpg", "beach-bytes-1234567890".getBytes()));
		waitForRow("Trips");
		waitForRow("beach.jpg");
		tapRow(drive.mListView, "Trips");
		CloudListActivity trips = next(main, CloudListActivity.class);
		// Inside a folder, the title menu sits on btn_right_image, not on the drive's iv_setting.
		mkdir(trips, R.id.btn_right_image, "Day1");
		final ListView inside = (ListView) trips.findViewById(R.id.list);
		waitFor("Day1 inside Trips", () -> row(inside, "Day1") != null);
		tapRow(inside, "Day1");
		settle();
		// Going back from Day1 must name Trips, the folder above, and not the top level.
		tap(trips, R.id.btn_back_btn);
		assertEquals("Trips", ((TextView) trips.findViewById(R.id.tv_title_prompt)).getText().toString());

		act("beach.jpg", R.id.item_remove_owncloud);
		CloudFolderListActivity folders = next(main, CloudFolderListActivity.class);
		final ListView list = (ListView) folders.findViewById(R.id.lv_clound_list);
		final TextView title = (TextView) folders.findViewById(R.id.tv_title_prompt);
		// Position 1 is tapped on each level of the move screen; the wait checks that the title
		// turned to Trips and that more than one row is shown before the next tap.
		list.performItemClick(list.getChildAt(1), 1, 0);
		waitFor("Trips opened", () -> "Trips".equals(title.getText().toString()) && list.getChildCount() > 1);
		list.performItemClick(list.getChildAt(1), 1, 0);
		settle();
		assertEquals("Day1", title.getText().toString());
		tap(folders, R.id.btn_back_btn);
		assertEquals("Trips", title.getText().toString());
	}

	/** The same account, signed in on another phone, deletes an item of its drive. */
	private static void deleteOnAnotherPhone(String account, String password, long fileID) throws IOException {
		final List<Cookie> jar = new ArrayList<Cookie>();
		// The jar keeps every cookie it is given and returns them all for any URL, so the login's
		// session cookie is sent with the delete.
		OkHttpClient phone = new OkHttpClient.Builder().cookieJar(new CookieJar() {
			public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
				jar.addAll(cookies);
			}

			public List<Cookie> loadForRequest(HttpUrl url) {
				return jar;
			}
		}).build();
		// The password is sent as its MD5 hash, as the login form here expects.
		post(phone, "login", "userID", account, "pwd", Md5Util.MD5(password));
		post(phone, "cloud/destory", "id", String.valueOf(fileID));
	}

	private static void post(OkHttpClient http, String path, String... keysAndValues) throws IOException {
		FormBody.Builder form = new FormBody.Builder();
		// The arguments come in pairs, a key at each even index and its value at the next index,
		// so a call must pass an even count.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		Request request = new Request.Builder().url(server.baseUrl() + "1.9/" + path).post(form.build()).build();
		try (Response response = http.newCall(request).execute()) {
			Map<String, Object> reply = JsonUtil.json2Map(response.body().string());
			// The server's reply must carry errCode "0"; the message holds the path and the whole
			// reply, so a failure shows what the server answered.
			assertEquals(path + ": " + reply, "0", reply.get("errCode"));
		}
	}
}

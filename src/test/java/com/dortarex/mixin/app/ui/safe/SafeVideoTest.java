/*
 * Robolectric tests that drive the Safe's video folder through its screens: they open the Safe tab
 * for a new account, pick the third folder, then record, import from the gallery, play and delete.
 * Results from the recorder and the album are passed back to the list by hand with receiveResult,
 * using the intent the list started. The list field holds the open VideoListActivity_, and grid(),
 * shown() and positionOf() read its views, so each test sets it first. videos() and byName() read
 * the saved rows from SafeDb, and video() writes a file and registers the metadata that the list
 * reads from it.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.GridView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.message.MessageRecorderVideo;
import com.dortarex.mixin.app.ui.message.VideoAlbum;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Videos in the Safe: recorded with the camera, imported from the gallery, played. */
public class SafeVideoTest extends SafeTestBase {

	/**
	 * The open video list; grid() looks its views up here, so each test assigns it before any
	 * helper runs.
	 */
	private VideoListActivity_ list;

	@Test
	public void recordImportAndPlay() throws Exception {
		MainFragment_ main = safeTab("safevid1");
		// Position 2 of the Safe's folder list opens the video list, as the next() check on the
		// following line confirms.
		click(folderList(main), 2);
		list = next(main, VideoListActivity_.class);

		// record: the recorder returns the file it wrote and the time it ran
		tap(list, R.id.iv_safe_video_icon);
		// The returned intent is kept so that receiveResult below can answer this same request.
		ShadowActivity.IntentForResult started = startedForResult(list, MessageRecorderVideo.class.getName());
		MessageRecorderVideo recorder = open(started.intent);
		// First tap starts recording, 3000 ms of looper time pass, and the second tap stops it,
		// which is why the stored length must be at least 3000.
		tap(recorder, R.id.bt_recorder_video);
		idle(3000);
		tap(recorder, R.id.bt_recorder_video);
		assertTrue(recorder.isFinishing());
		Intent recorded = shadowOf(recorder).getResultIntent();
		// The file at the path the recorder reported gets bytes and metadata before the list sees
		// the result, so the list has a length and a frame to read.
		video(new File(recorded.getStringExtra("videoUrl")), "recorded");
		shadowOf(list).receiveResult(started.intent, shadowOf(recorder).getResultCode(), recorded);
		// The save does not finish within the receiveResult call, so the database is polled rather
		// than read once.
		waitFor("the recording saved", () -> videos().size() == 1);
		SafeFile recording = videos().get(0);
		// A recording is stored under the default-name string plus ".mp4", not under the
		// recorder's file name.
		assertEquals(ac.getString(R.string.safe_file_default_name) + ".mp4", recording.getName());
		assertTrue(recording.getTimeLength() >= 3000);
		assertEquals(EnumType.SafeFromWhere.SafeBox.value, recording.getFromName());

		// import two videos from the gallery
		File walk = video(new File(Environment.getExternalStorageDirectory(), "DCIM/walk.mp4"), "walk");
		File run = video(new File(Environment.getExternalStorageDirectory(), "DCIM/run.mp4"), "run");
		tap(list, R.id.iv_import_safe_video_icon);
		started = startedForResult(list, VideoAlbum.class.getName());
		// The album returns its picks as a string list under "path"; both files arrive in one
		// result, so the count rises from 1 to 3.
		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("path",
				new ArrayList<String>(Arrays.asList(walk.getPath(), run.getPath()))));
		waitFor("the imports saved", () -> videos().size() == 3);
		waitFor("the saved toast", () -> ac.getString(R.string.message_long_more_save_safe_success).equals(ShadowToast.getTextOfLatestToast()));

		// play: the cell shows once its thumbnail is decrypted; the player gets the plain video
		waitFor("the videos listed", () -> grid().getAdapter().getCount() == 3 && shown("walk.mp4"));
		row(grid(), positionOf("walk.mp4")).findViewById(R.id.iv_safe_video_item_picture).performClick();
		ShowVideoSafeFile_ player = next(list, ShowVideoSafeFile_.class);
		tap(player, R.id.fl_safe_video_play);
		SafeFile stored = byName("walk.mp4");
		// The decrypted copy goes under the account's Safe/Temp/Large folder with the stored
		// file's name; a stored ".../abc.mp4" gives ".../Safe/Temp/Large/abc.mp4".
		String plain = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/Large/" + new File(stored.getLargePath()).getName();
		waitFor("the video decrypted", () -> new File(plain).exists());
		// The player's copy matches the gallery file byte for byte, while the stored file differs
		// from it.
		assertArrayEquals(Files.readAllBytes(walk.toPath()), Files.readAllBytes(new File(plain).toPath()));
		assertTrue(!Arrays.equals(Files.readAllBytes(walk.toPath()), Files.readAllBytes(new File(stored.getLargePath()).toPath())));
	}

	@Test
	public void leavingTheRecorderSavesNothing() throws Exception {
		MainFragment_ main = safeTab("safevid2");
		click(folderList(main), 2);
		list = next(main, VideoListActivity_.class);
		tap(list, R.id.iv_safe_video_icon);
		ShadowActivity.IntentForResult started = startedForResult(list, MessageRecorderVideo.class.getName());
		MessageRecorderVideo recorder = open(started.intent);
		// Leaving through the back button still hands the list whatever result code and intent the
		// recorder set.
		tap(recorder, R.id.btn_back_btn);
		shadowOf(list).receiveResult(started.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		// Gives any save that might start 1500 ms to run before the database is checked for no
		// rows.
		idle(1500);
		assertEquals(0, videos().size());
		// the record button works again
		tap(list, R.id.iv_safe_video_icon);
		// The assertion inside startedForResult fails unless the list launches the recorder a
		// second time.
		startedForResult(list, MessageRecorderVideo.class.getName());
	}

	@Test
	public void anImportLeavesNoPlainThumbnailAndADeleteNoThumbnail() throws Exception {
		MainFragment_ main = safeTab("safevid3");
		click(folderList(main), 2);
		list = next(main, VideoListActivity_.class);
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		File walk = video(new File(dcim, "walk.mp4"), "walk");
		tap(list, R.id.iv_import_safe_video_icon);
		ShadowActivity.IntentForResult started = startedForResult(list, VideoAlbum.class.getName());
		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("path",
				new ArrayList<String>(Arrays.asList(walk.getPath()))));
		waitFor("the import saved", () -> videos().size() == 1);
		// The source folder still holds only walk.mp4, so the import wrote no other file, such as
		// a thumbnail, next to it.
		assertEquals(Arrays.asList("walk.mp4"), Arrays.asList(dcim.list()));

		SafeFile stored = byName("walk.mp4");
		assertTrue(new File(stored.getThumbPath()).exists());
		waitFor("the video listed", () -> grid().getAdapter().getCount() == 1 && shown("walk.mp4"));
		// With the right title button tapped first, the cell click is followed by the delete
		// button instead of the player opening.
		tap(list, R.id.btn_right_bt);
		row(grid(), 0).findViewById(R.id.iv_safe_video_item_picture).performClick();
		list.findViewById(R.id.rl_safe_video_list_delete).performClick();
		confirmDialog();
		assertEquals(0, videos().size());
		// Deleting removes both the stored video and its thumbnail from disk, not only the
		// database row.
		assertFalse(new File(stored.getLargePath()).exists());
		assertFalse(new File(stored.getThumbPath()).exists());
	}

	/**
	 * An mp4 as the camera leaves it: its bytes, and what the phone's media framework reads from
	 * it (size, length, a frame in the middle).
	 */
	private static File video(File file, String content) throws Exception {
		// Creates the folder, such as DCIM, which may not exist yet in the test's external
		// storage.
		file.getParentFile().mkdirs();
		// The word is repeated 200 times so each file has distinct bytes: "walk" gives 200 copies
		// of "mp4 walk ", 1800 bytes.
		Files.write(file.toPath(), ("mp4 " + content + " ").repeat(200).getBytes("UTF-8"));
		String path = file.getAbsolutePath();
		// The shadow keys metadata by absolute path, so only reads of exactly this path get these
		// values.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.CYAN);
		// Frame times are in microseconds: 1500000 is 1.5 s, the middle of the 3000 ms duration.
		ShadowMediaMetadataRetriever.addFrame(path, 1500000L, frame);
		return file;
	}

	private GridView grid() {
		// Looked up on each call from the current list field.
		return (GridView) list.findViewById(R.id.gv_safe_video_list);
	}

	/**
	 * True only if some row has this name and isShowData set; false if the name is absent.
	 */
	private boolean shown(String name) {
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			SafeFile f = (SafeFile) grid().getAdapter().getItem(i);
			if (name.equals(f.getName()) && f.isShowData()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Index of the first row with this name; a missing name throws so the test fails with that
	 * name in its message.
	 */
	private int positionOf(String name) {
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			if (name.equals(((SafeFile) grid().getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		throw new AssertionError("not listed: " + name);
	}

	private List<SafeFile> videos() {
		// A new SafeDb query on every call, so waitFor polls see rows saved since the previous
		// call.
		return new SafeDb(ac).getSafeFiles(ac.getLoginUserId(), 3, EnumType.SafeFileType.VIDEO.value, "Video Files");
	}

	/**
	 * First stored video with this name, or an AssertionError naming the video.
	 */
	private SafeFile byName(String name) {
		for (SafeFile f : videos()) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		throw new AssertionError("no video " + name);
	}
}

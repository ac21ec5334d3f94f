/*
 * Drives the Safe's picture folder through its screens, from the gallery and camera imports to the
 * viewer, rename, delete and move. Each test first calls pictureFolder, which opens picture-folder
 * row 0 and stores the list screen in the shared field that every helper reads. Imports are faked
 * by handing the list a result for the screen it started: an Intent carrying gallery paths, or a
 * camera output file written beforehand. Checks read the SafeFile rows straight from SafeDb and
 * compare the files on disk, so the on-screen state and the stored state are tested together.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures in the Safe: import, camera, view, rename, delete, move. */
public class SafePictureTest extends SafeTestBase {

	/**
	 * Set by pictureFolder. grid, positionOf and the taps all read it, so a test must call
	 * pictureFolder before any of them.
	 */
	private PictureListActivity_ list;

	@Test
	public void importedPicturesAreStoredEncryptedAndShown() throws Exception {
		pictureFolder("safepic1");
		// The sizes are chosen to show scaling. A 1200x900 picture is expected back as 667x500,
		// the same 4:3 shape at a smaller size.
		File beach = picture("beach.jpg", 1200, 900, Color.BLUE);
		File hill = picture("hill.png", 300, 200, Color.GREEN);

		tap(list, R.id.iv_safe_picture_list_imagefile_icon);
		ShadowActivity.IntentForResult album = startedForResult(list, PhotoAlbum.class.getName());
		// Mimics the album's result: a string list under "path". receiveResult delivers it to the
		// list as if the album had closed with RESULT_OK.
		Intent picked = new Intent().putStringArrayListExtra("path",
				new ArrayList<String>(Arrays.asList(beach.getPath(), hill.getPath())));
		shadowOf(list).receiveResult(album.intent, Activity.RESULT_OK, picked);
		waitFor("two pictures saved", () -> pictures().size() == 2);
		waitFor("the saved toast", () -> ac.getString(R.string.message_long_more_save_safe_success).equals(ShadowToast.getTextOfLatestToast()));

		// byName throws an AssertionError if no row has that exact name, so this also checks that
		// the original file name was kept.
		SafeFile first = byName("beach.jpg");
		assertEquals(667, first.getFileWidth());
		assertEquals(500, first.getFileHeight());
		// Gallery imports are tagged SafeGallery. Camera photos get SafeBox instead, as checked in
		// aPhotoFromTheCameraIsSaved.
		assertEquals(EnumType.SafeFromWhere.SafeGallery.value, first.getFromName());
		byte[] stored = Files.readAllBytes(new File(first.getLargePath()).toPath());
		assertTrue(stored.length > 0);
		assertTrue(new File(byName("hill.png").getThumbPath()).exists());

		// the grid shows both once their thumbnails are decrypted; a tap opens the viewer
		waitFor("thumbnails shown", () -> grid().getAdapter().getCount() == 2
				&& ((SafeFile) grid().getAdapter().getItem(0)).isShowData()
				&& ((SafeFile) grid().getAdapter().getItem(1)).isShowData());
		// The grid's order need not follow import order, so the position is looked up by name
		// rather than assumed to be 0.
		int at = positionOf("beach.jpg");
		row(grid(), at).findViewById(R.id.iv_safe_picture_item_picture).performClick();
		ShowBigSafePicture viewer = next(list, ShowBigSafePicture.class);
		// The viewer writes a decrypted copy under the Temp/Large path built by tempLarge. The
		// test waits for it instead of reading at once.
		waitFor("the picture decrypted", () -> new File(tempLarge(first)).exists());
		Bitmap shown = BitmapFactory.decodeFile(tempLarge(first));
		assertNotNull(shown);
		assertEquals(667, shown.getWidth());
		// If the stored bytes equalled the decrypted copy, nothing would have been encrypted.
		assertFalse("stored encrypted", Arrays.equals(stored, Files.readAllBytes(new File(tempLarge(first)).toPath())));
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void aPhotoFromTheCameraIsSaved() throws Exception {
		pictureFolder("safepic2");
		tap(list, R.id.iv_safe_picture_list_camera_icon);
		ShadowActivity.IntentForResult camera = startedForResult(list, MediaStore.ACTION_IMAGE_CAPTURE);
		// The list chooses where the camera should write. Writing a 640x480 picture there stands
		// in for the capture itself.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(new File(out.getPath()), 640, 480, Color.RED);
		// A null data Intent with RESULT_OK is enough, because the picture is read from the output
		// path given above.
		shadowOf(list).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor("the photo saved", () -> pictures().size() == 1);
		SafeFile photo = pictures().get(0);
		assertEquals(ac.getString(R.string.safe_file_default_name) + ".jpg", photo.getName());
		assertEquals(EnumType.SafeFromWhere.SafeBox.value, photo.getFromName());
		assertTrue(new File(photo.getLargePath()).length() > 0);
		settle();
		// After saving, the folder of the capture file is expected to be empty, so the unencrypted
		// capture is not left on disk.
		assertEquals(Arrays.asList(), Arrays.asList(new File(out.getPath()).getParentFile().list()));
	}

	@Test
	public void renameDeleteAndMove() throws Exception {
		MainFragment_ main = pictureFolder("safepic3");
		importPictures("one.jpg", "two.jpg", "three.jpg");

		// rename by a long press: an empty name is refused, the extension is kept
		int at = positionOf("two.jpg");
		row(grid(), at).findViewById(R.id.iv_safe_picture_item_picture).performLongClick();
		// A name of only spaces must be refused with the not-null toast. The dialog is answered
		// again below.
		answerNameDialog("  ");
		assertEquals(ac.getString(R.string.cloud_rename_name_not_null), ShadowToast.getTextOfLatestToast());
		answerNameDialog("sunset");
		// The given name "sunset" is stored as "sunset.jpg", which shows the old extension is
		// appended. The row is then reread by id to check the stored name.
		SafeFile renamed = stored(byName("sunset.jpg").getFileId());
		assertEquals("sunset.jpg", renamed.getName());

		// delete: edit, select, delete, confirm
		SafeFile one = byName("one.jpg");
		// Turns on edit mode, in which a tap selects a picture instead of opening the viewer.
		tap(list, R.id.btn_right_bt);
		row(grid(), positionOf("one.jpg")).findViewById(R.id.iv_safe_picture_item_picture).performClick();
		list.findViewById(R.id.iv_safe_picture_list_delete_icon).performClick();
		confirmDialog();
		assertEquals(2, pictures().size());
		// Deleting removes the encrypted large file as well as the row.
		assertFalse(new File(one.getLargePath()).exists());

		// move: the selected picture goes to another folder
		SafeFile three = byName("three.jpg");
		// Edit mode is still on after the delete, so this tap selects "three.jpg".
		row(grid(), positionOf("three.jpg")).findViewById(R.id.iv_safe_picture_item_picture).performClick();
		tap(list, R.id.iv_safe_picture_list_move_icon);
		moveSafeFile move = next(list, moveSafeFile.class);
		android.widget.ListView folders = (android.widget.ListView) move.findViewById(R.id.lv_safe_folder_special);
		int textFolder = -1;
		// The loop does not break, so if several rows had folder id 4, the last one would be
		// picked.
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			// Folder id 4 is the one the assertion message below calls the text folder.
			if (((com.dortarex.mixin.app.bean.Folder) folders.getAdapter().getItem(i)).getFolderId() == 4) {
				textFolder = i;
			}
		}
		assertTrue("the text folder is offered", textFolder >= 0);
		click(folders, textFolder);
		confirmDialog();
		// The move runs in the background. The test waits until the stored row reports folder 4,
		// and only "sunset.jpg" then remains among the pictures.
		waitFor("moved", () -> stored(three.getFileId()).getFolderId() == 4);
		assertEquals(1, pictures().size());
		assertTrue(main != null);
	}

	@Test
	public void withoutAStorageCardOrACaptureNothingIsSaved() throws Exception {
		pictureFolder("safepic4");
		// With storage marked removed, the gallery and camera buttons each refuse with their own
		// toast, and neither starts a screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(list, R.id.iv_safe_picture_list_imagefile_icon);
		assertEquals(ac.getString(R.string.message_sdcard_error), ShadowToast.getTextOfLatestToast());
		tap(list, R.id.iv_safe_picture_list_camera_icon);
		assertEquals(ac.getString(R.string.media_error_sdcard_not_ok), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(list, R.id.iv_safe_picture_list_camera_icon);
		ShadowActivity.IntentForResult camera = startedForResult(list, MediaStore.ACTION_IMAGE_CAPTURE);
		// A cancelled capture has no file to import. The test idles for a fixed time, then checks
		// that no row was added.
		shadowOf(list).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		idle(1500);
		assertEquals(0, pictures().size());
	}

	@Test
	public void deletingInTheViewerRemovesThePictureAndItsFiles() throws Exception {
		pictureFolder("safepic5");
		importPictures("left.jpg", "right.jpg");
		SafeFile right = byName("right.jpg");
		// As in the import test, the picture is tapped only once its row's data is shown.
		waitFor("thumbnails shown", () -> ((SafeFile) grid().getAdapter().getItem(positionOf("right.jpg"))).isShowData());
		row(grid(), positionOf("right.jpg")).findViewById(R.id.iv_safe_picture_item_picture).performClick();
		ShowBigSafePicture viewer = next(list, ShowBigSafePicture.class);
		viewer.findViewById(R.id.rl_safe_big_pic_delete).performClick();
		confirmDialog();
		assertEquals(1, pictures().size());
		assertEquals("left.jpg", pictures().get(0).getName());
		// Deleting from the viewer removes both the large file and the thumbnail, besides the row.
		assertFalse(new File(right.getLargePath()).exists());
		assertFalse(new File(right.getThumbPath()).exists());
	}

	private MainFragment_ pictureFolder(String account) throws Exception {
		MainFragment_ main = safeTab(account);
		// Row 0 of the Safe tab's folder list is the picture folder these tests use.
		click(folderList(main), 0);
		list = next(main, PictureListActivity_.class);
		return main;
	}

	private void importPictures(String... names) throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (String name : names) {
			// Every imported picture is a 320x240 yellow image in DCIM. Only the names differ.
			paths.add(picture(name, 320, 240, Color.YELLOW).getPath());
		}
		tap(list, R.id.iv_safe_picture_list_imagefile_icon);
		ShadowActivity.IntentForResult album = startedForResult(list, PhotoAlbum.class.getName());
		shadowOf(list).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("path", paths));
		// Waits for both the database rows and the grid's count. The rows can be saved before the
		// grid reloads.
		waitFor("pictures saved", () -> pictures().size() == names.length);
		waitFor("pictures listed", () -> grid().getAdapter().getCount() == names.length);
	}

	private GridView grid() {
		return (GridView) list.findViewById(R.id.gv_safe_picture_list);
	}

	private int positionOf(String name) {
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			// Matches on the exact name. The first match wins, and a missing name fails the test.
			if (name.equals(((SafeFile) grid().getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		throw new AssertionError("not listed: " + name);
	}

	private List<SafeFile> pictures() {
		// Reads the login user's rows with the picture folder id, the picture type and the folder
		// name "Images Files".
		return new SafeDb(ac).getSafeFiles(ac.getLoginUserId(), EnumType.FolderId.PICTURE.value, EnumType.SafeFileType.PICTURE.value, "Images Files");
	}

	private SafeFile byName(String name) {
		for (SafeFile f : pictures()) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		throw new AssertionError("no picture " + name);
	}

	private SafeFile stored(long fileId) {
		return new SafeDb(ac).getSafeFileDetails(ac.getLoginUserId(), fileId);
	}

	private String tempLarge(SafeFile file) {
		// The decrypted copy keeps the stored large file's name but lives under the account's
		// Safe/Temp/Large folder.
		return com.dortarex.mixin.app.AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/Large/"
				+ new File(file.getLargePath()).getName();
	}

	/** A picture in the phone's gallery, as the album would offer it. */
	static File picture(String name, int width, int height, int colour) throws Exception {
		// Placed under DCIM on external storage, where the album's paths would point.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		write(file, width, height, colour);
		return file;
	}

	static void write(File file, int width, int height, int colour) throws Exception {
		// The parent folder is created first, because a camera output path may point into a folder
		// that does not exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A ".png" name gets PNG, and any other name gets JPEG at quality 90. The picture thus
			// matches its extension.
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}

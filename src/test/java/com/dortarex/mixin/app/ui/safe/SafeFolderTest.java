/*
 * Robolectric tests of the Safe tab's folder list, where six default folders fill positions 0 to 5
 * and each new folder is appended after them. Folders are made on the CreateNewFolder_ screen and
 * renamed or deleted from a long-press popup. They are also changed or deleted from the
 * SafeFolderInfo screen that a row's option button opens. Each result is checked in the list and
 * in the rows SafeDb holds for the logged-in user. Name clashes are refused only within one folder
 * type and one account, and a deleted folder takes its files with it. The field main is set first
 * in every test, because create and folder read it.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.ui.MainFragment_;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Safe folders are created from the Safe tab's "+", renamed and deleted from its list. */
public class SafeFolderTest extends SafeTestBase {

	private MainFragment_ main;

	@Test
	public void createRenameAndDeleteFolders() throws Exception {
		main = safeTab("safefold1");

		CreateNewFolder_ create = newFolderScreen(main);
		tap(create, R.id.btn_right_bt);
		// An empty name shows the not-null toast and leaves the screen open.
		assertEquals(ac.getString(R.string.safe_file_file_name_not_null), ShadowToast.getTextOfLatestToast());
		assertFalse("an empty name is refused", create.isFinishing());
		type(create, R.id.folder_name, "Trips fold1");
		// The video button sets the type that is read back below as FolderType.VIDEO.
		tap(create, R.id.folder_video);
		tap(create, R.id.btn_right_bt);
		assertTrue(create.isFinishing());
		create = newFolderScreen(main);
		type(create, R.id.folder_name, "Notes fold1");
		tap(create, R.id.folder_text);
		tap(create, R.id.btn_right_bt);

		// back on the Safe tab: the list reloads with both folders after the six defaults
		backTo(main);
		// Six defaults plus two new folders make 8 rows, with the first new folder at position 6.
		waitFor("the new folders listed", () -> folderList(main).getAdapter().getCount() == 8);
		Folder trips = folder(6);
		assertEquals("Trips fold1", trips.getFolderName());
		assertEquals(EnumType.FolderType.VIDEO.value, trips.getFolderType());
		// A new folder starts unlocked.
		assertEquals(EnumType.FolderLockType.UN_LOCKED.value, trips.getIsLock());
		assertEquals(EnumType.FolderType.TEXT.value, folder(7).getFolderType());

		longClick(folderList(main), 6);
		// The rename button in the popup asks for the new name in a dialog.
		popup().getContentView().findViewById(R.id.btn_take_rechristen).performClick();
		answerNameDialog("Journeys fold1");
		waitFor("the renamed folder", () -> "Journeys fold1".equals(folder(6).getFolderName()));
		// stored reads SafeDb, so this checks that the name was saved and not only shown.
		assertEquals("Journeys fold1", stored(trips.getFolderId()).getFolderName());

		longClick(folderList(main), 7);
		popup().getContentView().findViewById(R.id.btn_pick_delete).performClick();
		// With the second new folder deleted, the list and the database each hold 7 rows.
		waitFor("the deleted folder gone", () -> folderList(main).getAdapter().getCount() == 7);
		assertEquals(7, rows().size());
	}

	@Test
	public void namesTakenInATypeAndTheDefaultFoldersAreRefused() throws Exception {
		main = safeTab("safefold2");
		create("Work fold2", R.id.folder_camera);
		CreateNewFolder_ again = newFolderScreen(main);
		type(again, R.id.folder_name, "Work fold2");
		tap(again, R.id.btn_right_bt);
		// The same name in the same type is refused with foldername_exist, and the screen stays
		// open.
		assertEquals(ac.getString(R.string.foldername_exist), ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		tap(again, R.id.folder_voice);
		tap(again, R.id.btn_right_bt);
		assertTrue("the same name in another type is allowed", again.isFinishing());
		create("Home fold2", R.id.folder_camera);
		backTo(main);
		// Six defaults plus Work made with the camera button, Work as voice and Home make 9 rows,
		// so Home sits at position 8.
		waitFor("three new folders", () -> folderList(main).getAdapter().getCount() == 9);

		int home = 8;
		assertEquals("Home fold2", folder(home).getFolderName());
		longClick(folderList(main), home);
		popup().getContentView().findViewById(R.id.btn_take_rechristen).performClick();
		answerNameDialog("Work fold2");
		// Home and the first Work were both made with the camera button and share a type, so
		// renaming Home to Work is refused and the stored name stays.
		assertEquals(ac.getString(R.string.foldername_exist), ShadowToast.getTextOfLatestToast());
		assertEquals("Home fold2", stored(folder(home).getFolderId()).getFolderName());

		// The latest popup is dismissed and kept, so a long press that opens none leaves this same
		// object as the latest popup.
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		before.dismiss();
		longClick(folderList(main), 0);
		// Position 0 is a default folder, and no new popup may appear for it.
		assertTrue("no popup for a default folder", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == before);
	}

	@Test
	public void folderInfoRenamesSetsVisibilityAndDeletesTheFolderWithItsFiles() throws Exception {
		main = safeTab("safefold3");
		create("Album fold3", R.id.folder_camera);
		backTo(main);
		waitFor("the folder listed", () -> folderList(main).getAdapter().getCount() == 7);
		Folder album = folder(6);

		row(folderList(main), 6).findViewById(R.id.safe_folder_option).performClick();
		SafeFolderInfo info = next(main, SafeFolderInfo.class);
		tap(info, R.id.iv_safe_folder_info_edit);
		// A blank name gives the cloud_rename_name_not_null toast; the dialog is then answered
		// again with a real name.
		answerNameDialog(" ");
		assertEquals(ac.getString(R.string.cloud_rename_name_not_null), ShadowToast.getTextOfLatestToast());
		answerNameDialog("Holiday fold3");
		// Toggling visitor visibility is stored as identity 0, as checked below.
		tap(info, R.id.togglebutton_safe_visitor_is_visible);
		leave(info);
		Folder saved = stored(album.getFolderId());
		assertEquals("Holiday fold3", saved.getFolderName());
		assertEquals(0, saved.getIdentity());

		// a picture in it, then the folder goes with its file
		backTo(main);
		waitFor("renamed in the list", () -> "Holiday fold3".equals(folder(6).getFolderName()));
		// The folder opens its picture list; the picked picture comes back as the photo album's
		// result, a "path" list with one file.
		click(folderList(main), 6);
		PictureListActivity_ pictures = next(main, PictureListActivity_.class);
		File shot = SafePictureTest.picture("pier.jpg", 200, 100, 0xff336699);
		tap(pictures, R.id.iv_safe_picture_list_imagefile_icon);
		ShadowActivity.IntentForResult album2 = startedForResult(pictures, PhotoAlbum.class.getName());
		shadowOf(pictures).receiveResult(album2.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("path", new ArrayList<String>(Arrays.asList(shot.getPath()))));
		// Waits until SafeDb holds one file of this folder for the user.
		waitFor("the picture kept", () -> new SafeDb(ac).getSafeFiles_Mutil(ac.getLoginUserId(), album.getFolderId()).size() == 1);
		SafeFile kept = new SafeDb(ac).getSafeFiles_Mutil(ac.getLoginUserId(), album.getFolderId()).get(0);

		row(folderList(main), 6).findViewById(R.id.safe_folder_option).performClick();
		SafeFolderInfo again = next(main, SafeFolderInfo.class);
		// Deleting from the info screen closes it and removes both the stored file from disk and
		// the folder's row.
		tap(again, R.id.btn_safe_folder_del);
		assertTrue(again.isFinishing());
		waitFor("its file removed", () -> !new File(kept.getLargePath()).exists());
		for (Folder f : rows()) {
			assertTrue("the folder is gone", f.getFolderId() != album.getFolderId());
		}
	}

	/** A name that only another account on this phone uses is free for this user. */
	@Test
	public void aNameOnlyAnotherAccountUsesIsFree() throws Exception {
		main = safeTab("safefold5");
		Folder other = new Folder();
		// A picture folder named Work fold5 is added directly for the user id one above the
		// logged-in one.
		other.setFolderId(new SafeDb(ac).getMaxFolderId() + 1);
		other.setFolderName("Work fold5");
		other.setFolderType(EnumType.FolderType.PICTURE.value);
		assertTrue(new SafeDb(ac).addFolder(other, ac.getLoginUserId() + 1, ac.getLoginPasswordType()) > 0);
		// create asserts that the screen closes, so the test fails if this user is refused the
		// name.
		create("Work fold5", R.id.folder_camera);
	}

	/** Deleting a text folder takes its own PDF, not that of another account's folder of the same name. */
	@Test
	public void deletingATextFolderLeavesAnotherAccountsFiles() throws Exception {
		main = safeTab("safefold6");
		create("Docs fold6", R.id.folder_text);
		backTo(main);
		waitFor("the folder listed", () -> folderList(main).getAdapter().getCount() == 7);
		long me = ac.getLoginUserId();
		// Both PDFs carry the folder name Docs fold6 but differ in folder id and user; theirs has
		// the later create time.
		File mine = pdf(folder(6).getFolderId(), me, "mine.pdf", 1000L);
		File theirs = pdf(folder(6).getFolderId() + 50, me + 1, "theirs.pdf", 2000L);

		row(folderList(main), 6).findViewById(R.id.safe_folder_option).performClick();
		tap(next(main, SafeFolderInfo.class), R.id.btn_safe_folder_del);
		waitFor("its own file removed", () -> !mine.exists());
		assertTrue("the other account's file stays", theirs.exists());
	}

	/** A PDF in the Safe's text folder of that name (the newer file comes first in the list). */
	private File pdf(int folderId, long userId, String name, long createTime) throws Exception {
		// Three bytes in the app's files directory; only whether the file exists is checked.
		File file = new File(ac.getFilesDir(), name);
		java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		SafeFile row = new SafeFile();
		// One above the highest stored id gives the row an id of its own.
		row.setFileId(new SafeDb(ac).getMaxFileId() + 1);
		row.setFolderId(folderId);
		row.setFolderName("Docs fold6");
		row.setUserId(userId);
		row.setName(name);
		row.setLargePath(file.getPath());
		row.setFileType(EnumType.SafeFileType.PDF.value);
		row.setCreateTime(createTime);
		new SafeDb(ac).saveSafeFile(row);
		return file;
	}

	/** The cloud and group download folders open (their adapters build screens of their own). */
	@Test
	public void theCloudAndFriendFoldersOpen() throws Exception {
		main = safeTab("safefold4");
		// Row 4 opens the cloud folder and row 5 the friend folder; a new account has no files in
		// either.
		click(folderList(main), 4);
		CloudFileListActivity cloud = next(main, CloudFileListActivity.class);
		assertEquals(0, ((android.widget.ListView) cloud.findViewById(R.id.lv_safe_cloud)).getAdapter().getCount());
		click(folderList(main), 5);
		FriendFileListActivity friend = next(main, FriendFileListActivity.class);
		assertEquals(0, ((android.widget.ListView) friend.findViewById(R.id.lv_safe_friend)).getAdapter().getCount());
	}

	private void create(String name, int typeButton) throws Exception {
		CreateNewFolder_ create = newFolderScreen(main);
		type(create, R.id.folder_name, name);
		tap(create, typeButton);
		tap(create, R.id.btn_right_bt);
		// Asserting that the screen finished makes any refused name fail inside this helper.
		assertTrue(create.isFinishing());
	}

	/** The user leaves the screen with its back button. */
	private static void leave(Activity activity) {
		tap(activity, R.id.btn_back_btn);
		// After the back button the pause callback is run by hand, as on leaving a screen; the
		// checks that follow read the database only after both.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
	}

	private static PopupWindow popup() {
		// The application's latest popup must exist and be showing before its buttons are pressed.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("the rename/delete popup is shown", popup != null && popup.isShowing());
		return popup;
	}

	private Folder folder(int position) {
		// Positions follow the list adapter, with the defaults first.
		return (Folder) folderList(main).getAdapter().getItem(position);
	}

	private List<Folder> rows() {
		// Reads the folders stored for the logged-in user and password type.
		return new SafeDb(ac).getLocaFolderList(ac.getLoginUserId(), ac.getLoginPasswordType());
	}

	private Folder stored(int folderId) {
		for (Folder f : rows()) {
			if (f.getFolderId() == folderId) {
				return f;
			}
		}
		// When no row matches, assertNull on the boxed id fails the test with a message naming
		// that id.
		assertNull("no folder " + folderId, folderId);
		return null;
	}
}

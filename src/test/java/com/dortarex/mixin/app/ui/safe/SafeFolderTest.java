package com.dortarex.mixin.app.ui.safe;

import android.widget.PopupWindow;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.ui.MainFragment_;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J23: Safe folders are created from the Safe tab's "+", renamed and deleted from its list. */
public class SafeFolderTest extends SafeTestBase {

	private MainFragment_ main;

	@Test
	public void createRenameAndDeleteFolders() throws Exception {
		main = safeTab("safefold1");

		CreateNewFolder_ create = newFolderScreen(main);
		tap(create, R.id.btn_right_bt);
		assertEquals(ac.getString(R.string.safe_file_file_name_not_null), ShadowToast.getTextOfLatestToast());
		assertFalse("an empty name is refused", create.isFinishing());
		type(create, R.id.folder_name, "Trips fold1");
		tap(create, R.id.folder_video);
		tap(create, R.id.btn_right_bt);
		assertTrue(create.isFinishing());
		create = newFolderScreen(main);
		type(create, R.id.folder_name, "Notes fold1");
		tap(create, R.id.folder_text);
		tap(create, R.id.btn_right_bt);

		// back on the Safe tab: the list reloads with both folders after the six defaults
		backTo(main);
		waitFor("the new folders listed", () -> folderList(main).getAdapter().getCount() == 8);
		Folder trips = folder(6);
		assertEquals("Trips fold1", trips.getFolderName());
		assertEquals(EnumType.FolderType.VIDEO.value, trips.getFolderType());
		assertEquals(EnumType.FolderLockType.UN_LOCKED.value, trips.getIsLock());
		assertEquals(EnumType.FolderType.TEXT.value, folder(7).getFolderType());

		longClick(folderList(main), 6);
		popup().getContentView().findViewById(R.id.btn_take_rechristen).performClick();
		answerNameDialog("Journeys fold1");
		waitFor("the renamed folder", () -> "Journeys fold1".equals(folder(6).getFolderName()));
		assertEquals("Journeys fold1", stored(trips.getFolderId()).getFolderName());

		longClick(folderList(main), 7);
		popup().getContentView().findViewById(R.id.btn_pick_delete).performClick();
		waitFor("the deleted folder gone", () -> folderList(main).getAdapter().getCount() == 7);
		assertEquals(7, rows().size());
	}

	private CreateNewFolder_ newFolderScreen(MainFragment_ main) throws Exception {
		tap(main, R.id.iv_main_add_friend);
		return next(main, CreateNewFolder_.class);
	}

	private static PopupWindow popup() {
		PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("the rename/delete popup is shown", popup != null && popup.isShowing());
		return popup;
	}

	private Folder folder(int position) {
		return (Folder) folderList(main).getAdapter().getItem(position);
	}

	private List<Folder> rows() {
		return new SafeDb(ac).getLocaFolderList(ac.getLoginUserId(), ac.getLoginPasswordType());
	}

	private Folder stored(int folderId) {
		for (Folder f : rows()) {
			if (f.getFolderId() == folderId) {
				return f;
			}
		}
		assertNull("no folder " + folderId, folderId);
		return null;
	}
}

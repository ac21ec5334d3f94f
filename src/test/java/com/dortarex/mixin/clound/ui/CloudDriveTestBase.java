package com.dortarex.mixin.clound.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.MainFragment;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.clound.ShadowOrderedBroadcastOnMain;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.Widge.CustomListView;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud drive on a phone with a storage card: the File tab of a new account, and the taps its
 * screens take (the title menu, the "+" sheet, a row's action strip, the confirm dialogs).
 */
@Config(shadows = ShadowOrderedBroadcastOnMain.class)
public abstract class CloudDriveTestBase extends AppTestBase {

	protected MainFragment_ main;
	protected CloudFragment drive;

	@Before
	public void phoneWithStorageCard() throws Exception {
		// A new app process here keeps the statics of the last one: the transfers it ran.
		UpDownloadManager.getUploadList().clear();
		UpDownloadManager.getDownloadList().clear();
	}

	/** Signs up and opens the File tab; returns once the drive shows its space. */
	protected CloudFragment openDrive(String account, String password) throws Exception {
		main = signUp(account, password);
		tap(main, R.id.ll_tab_file);
		drive = MainFragment.cloudFragment;
		waitFor("the drive's space", () -> drive.cloud_space_percent.getText().toString().endsWith("MB"));
		settle();
		return drive;
	}

	/** A file of the user's on the phone. */
	protected File file(String name, byte[] content) throws Exception {
		File dir = new File(ac.getFilesDir(), "picked");
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), content);
		return f;
	}

	protected PopupWindow popup() {
		return shadowOf(ac).getLatestPopupWindow();
	}

	/**
	 * Title menu → new folder, typed name, done; the folder screen's result goes back to the
	 * screen that asked. Returns the finished folder screen.
	 */
	protected CloudCreateNewFolder_ mkdir(Activity from, int menuButton, String name) throws Exception {
		tap(from, menuButton);
		popup().getContentView().findViewById(R.id.clound_mkdir_popupwindow).performClick();
		idle(100);
		Intent asked = shadowOf(from).peekNextStartedActivity();
		final CloudCreateNewFolder_ folder = next(from, CloudCreateNewFolder_.class);
		type(folder, R.id.folder_name_clound, name);
		tap(folder, R.id.btn_right_bt);
		waitFor("the folder screen to close", () -> folder.isFinishing());
		shadowOf(from).receiveResult(asked, shadowOf(folder).getResultCode(), null);
		idle(100);
		return folder;
	}

	/** "+" → pictures; the album returns the files; the mobile-data question is confirmed. */
	protected void upload(File... files) throws Exception {
		tap(main, R.id.cloud_upload_file_add);
		popup().getContentView().findViewById(R.id.cloud_btn_download).performClick();
		idle(100);
		Intent album = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoAlbum.class.getName(), album.getComponent().getClassName());
		ArrayList<String> paths = new ArrayList<String>();
		for (File f : files) {
			paths.add(f.getPath());
		}
		shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("path", paths));
		idle(100);
		confirm();
	}

	/** The showing dialog that holds this view, or null. */
	protected static Dialog showing(int viewId) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) {
				found = d;
			}
		}
		return found;
	}

	/** Taps "confirm" on the question dialog that is showing. */
	protected static void confirm() {
		Dialog shown = showing(R.id.dialog_bit_confirm);
		assertNotNull("no question shown", shown);
		shown.findViewById(R.id.dialog_bit_confirm).performClick();
		idle(100);
	}

	/** Types a new name into the rename dialog that is showing and confirms it. */
	protected static void rename(String name) {
		Dialog d = showing(R.id.eit_text_name);
		((EditText) d.findViewById(R.id.eit_text_name)).setText(name);
		d.findViewById(R.id.bit_complete_confirm).performClick();
		idle(100);
	}

	/** The shown row of the list with this name, or null. */
	protected static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.item_name_cloudfile);
			if (t != null && name.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	protected void waitForRow(final String name) throws Exception {
		waitFor(name + " listed", () -> row(drive.mListView, name) != null);
		settle();
	}

	protected static void tapRow(ListView list, String name) {
		View r = row(list, name);
		list.performItemClick(r, list.getPositionForView(r), 0);
		idle(100);
	}

	/** Pulls the list down past its header and lets go, which reloads it. */
	protected static void pullToRefresh(final CustomListView list) throws Exception {
		waitFor("the list to take a pull", () -> list.isCanRefresh());
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 1500, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 1500, 0));
		idle(100);
	}

	/** Opens a row's action strip and taps one of its buttons. */
	protected void act(String name, int button) throws Exception {
		settle();
		row(drive.mListView, name).findViewById(R.id.expandable_toggle_button).performClick();
		idle(100);
		row(drive.mListView, name).findViewById(button).performClick();
		idle(100);
	}

	/** The text of the last toast, plain or with the app's own view. */
	protected static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t != null && t.getView() != null) {
			return ((TextView) t.getView().findViewById(R.id.tv_content1)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** The account's drive on the server: one map per item (fileID, pid, fileType, fileName). */
	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> cloudOf(String account) {
		return (List<Map<String, Object>>) JsonUtil.json2Map(server.userState(account)).get("cloud");
	}

	protected static Map<String, Object> item(String account, String name) {
		for (Map<String, Object> m : cloudOf(account)) {
			if (name.equals(m.get("fileName"))) {
				return m;
			}
		}
		return null;
	}

	protected static long id(Map<String, Object> item) {
		return ((Number) item.get("fileID")).longValue();
	}

}

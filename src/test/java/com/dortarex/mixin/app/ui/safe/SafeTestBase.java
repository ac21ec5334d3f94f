package com.dortarex.mixin.app.ui.safe;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.ui.MainFragment_;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the Safe tests share: the Safe tab of a signed-up user, its folder rows, the app's dialogs
 * and the rows of the SafeFile table.
 */
public abstract class SafeTestBase extends AppTestBase {


	/** Signs up and opens the Safe tab, whose first load creates the six default folders. */
	protected MainFragment_ safeTab(String account) throws Exception {
		final MainFragment_ main = signUp(account, "pass1234");
		tap(main, R.id.ll_tab_safe);
		waitFor("the default folders", () -> folderList(main).getAdapter() != null
				&& folderList(main).getAdapter().getCount() >= 6);
		return main;
	}

	/** The Safe tab's "+": the new folder screen. */
	protected CreateNewFolder_ newFolderScreen(MainFragment_ main) throws Exception {
		tap(main, R.id.iv_main_add_friend);
		return next(main, CreateNewFolder_.class);
	}

	protected static AdapterView<ListAdapter> folderList(Activity main) {
		@SuppressWarnings("unchecked")
		AdapterView<ListAdapter> lv = (AdapterView<ListAdapter>) main.findViewById(R.id.lv_safe_fragment_folder);
		return lv;
	}

	/** The row view at a position of a list, laid out as on screen. */
	protected static View row(AdapterView<?> list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("no row " + position, row);
		return row;
	}

	protected static void click(AdapterView<?> list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle(100);
	}

	protected static void longClick(AdapterView<?> list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
				list.getItemIdAtPosition(position));
		idle(100);
	}

	/** The dialog shown last (ShowDialog and the like), by the ids of its views. */
	protected static Dialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		return dialog;
	}

	/** Types into the name dialog (ShowDialog, ShowDialogLengthLimit) and confirms. */
	protected static void answerNameDialog(String text) {
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.eit_text_name)).setText(text);
		dialog.findViewById(R.id.bit_complete_confirm).performClick();
		idle(100);
	}

	/** Confirms UIHelper.showDialog (its confirm button sends 1 to the caller's handler). */
	protected static void confirmDialog() {
		Dialog dialog = latestDialog();
		View ok = dialog.findViewById(R.id.btn_confirm);
		assertNotNull("no confirm button", ok);
		ok.performClick();
		idle(100);
	}

	/**
	 * The last screen the activity started for a result that matches (a class name or an
	 * action); earlier ones (already opened by next) are passed over.
	 */
	protected static ShadowActivity.IntentForResult startedForResult(Activity activity, String what) {
		ShadowActivity.IntentForResult found = null;
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			Intent intent = started.intent;
			if (what.equals(intent.getAction())
					|| (intent.getComponent() != null && what.equals(intent.getComponent().getClassName()))) {
				found = started;
			}
		}
		assertNotNull("not started: " + what, found);
		return found;
	}

	/** The screen comes to the front again after one it started has closed. */
	protected static void backTo(Activity activity) {
		Instrumentation instrumentation = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
		idle(100);
	}

	protected List<SafeFile> safeFiles() {
		return new SafeDb(ac).getSafeFiles(ac.getLoginUserId());
	}
}

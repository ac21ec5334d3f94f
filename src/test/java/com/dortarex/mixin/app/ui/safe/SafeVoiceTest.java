/*
 * Robolectric tests of the Safe's voice folder, reached as the second folder of the Safe tab:
 * recording and naming memos, playing one, cancelling, and recording with no storage card.
 * record() drives one full pass through SafeVoiceActivity, answers the name dialog and returns the
 * recorder's result to the list by hand. voiceList() and positionOf() read the list field, and
 * byName() reads the stored rows from SafeDb, so the tests can compare what is listed with what is
 * on disk.
 */
package com.dortarex.mixin.app.ui.safe;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.ui.MainFragment_;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice memos in the Safe: recorded, saved encrypted as AMR, played. */
public class SafeVoiceTest extends SafeTestBase {

	/**
	 * The open voice list, assigned by each test before voiceList() or record() use it.
	 */
	private VoiceFileListActivity_ list;

	@Test
	public void recordTwoMemosAndPlayOne() throws Exception {
		// the phone's player: any sound lasts five seconds; calls in a wrong state fail as on Android
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The listener runs for each player created afterwards, so the players the app makes in
		// this test all get the emulated behaviour.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		MainFragment_ main = safeTab("safevoi1");
		// Position 1 of the folder list opens the voice list.
		click(folderList(main), 1);
		list = next(main, VoiceFileListActivity_.class);

		// Only the first memo also goes through the too-short stop.
		record("Memo one", true);
		record("Memo two", false);
		waitFor("both memos listed", () -> voiceList().getAdapter().getCount() == 2);

		SafeFile memo = byName("Memo one.amr");
		// 5000 is the duration the media info provider above reports for every source.
		assertTrue(memo.getTimeLength() >= 5000);
		assertEquals(EnumType.SafeFromWhere.SafeBox.value, memo.getFromName());
		// The playback copy is written to the account's Safe/Temp folder as "decrypt_" plus the
		// stored name; a stored ".../x.amr" gives ".../Safe/Temp/decrypt_x.amr".
		String plain = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/decrypt_" + new File(memo.getLargePath()).getName();
		click(voiceList(), positionOf("Memo one.amr"));
		// The progress bar showing means playback began, so the decrypted file is read only after
		// it.
		waitFor("the memo playing", () -> list.findViewById(R.id.ll_progress_lay).getVisibility() == View.VISIBLE);
		byte[] amr = Files.readAllBytes(new File(plain).toPath());
		// The decrypted copy starts with the six-byte AMR header, and the stored file does not.
		assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
		// ISO-8859-1 maps every byte to one character, so any stored bytes decode without error.
		assertFalse(new String(Files.readAllBytes(new File(memo.getLargePath()).toPath()), "ISO-8859-1").startsWith("#!AMR"));
	}

	@Test
	public void aCancelledRecordingIsDiscarded() throws Exception {
		MainFragment_ main = safeTab("safevoi2");
		click(folderList(main), 1);
		list = next(main, VoiceFileListActivity_.class);
		// In the voice list, the right title button opens the recorder.
		tap(list, R.id.btn_right_bt);
		SafeVoiceActivity recorder = open(startedForResult(list, SafeVoiceActivity.class.getName()).intent);
		tap(recorder, R.id.btn_start);
		idle(6000);
		tap(recorder, R.id.btn_start);
		// Cancel comes after the stop, so a finished recording of six seconds is what gets thrown
		// away.
		tap(recorder, R.id.btn_cancel);
		assertTrue(recorder.isFinishing());
		backTo(list);
		idle(500);
		assertEquals(0, voiceList().getAdapter().getCount());
		// Checks all of the user's Safe files, not only voice ones.
		assertEquals(0, new SafeDb(ac).getSafeFiles(ac.getLoginUserId()).size());
	}

	@Test
	public void withoutAStorageCardNothingRecordsAndOverDoesNotCrash() throws Exception {
		MainFragment_ main = safeTab("safevoi3");
		click(folderList(main), 1);
		list = next(main, VoiceFileListActivity_.class);
		tap(list, R.id.btn_right_bt);
		SafeVoiceActivity recorder = open(startedForResult(list, SafeVoiceActivity.class.getName()).intent);
		// Storage is removed after the recorder has opened, so the start and over taps meet the
		// missing card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(recorder, R.id.btn_start);
		idle(6000);
		tap(recorder, R.id.btn_start);
		tap(recorder, R.id.btn_over);
		// Passes only if the taps throw nothing and no row was saved.
		assertEquals(0, new SafeDb(ac).getSafeFiles(ac.getLoginUserId()).size());
	}

	/** Records for six seconds; tooShortFirst stops once before the minimum. */
	private void record(String name, boolean tooShortFirst) throws Exception {
		tap(list, R.id.btn_right_bt);
		ShadowActivity.IntentForResult started = startedForResult(list, SafeVoiceActivity.class.getName());
		SafeVoiceActivity recorder = open(started.intent);
		tap(recorder, R.id.btn_start);
		if (tooShortFirst) {
			idle(1000);
			tap(recorder, R.id.btn_start);
			// A stop after 1000 ms shows the minimum-length toast.
			assertEquals(ac.getString(R.string.voice_forwar_minlimit), ShadowToast.getTextOfLatestToast());
		}
		idle(6000);
		tap(recorder, R.id.btn_start);
		tap(recorder, R.id.btn_over);
		// The listed name becomes this text plus ".amr", as byName lookups in the tests use.
		answerNameDialog(name);
		assertTrue(recorder.isFinishing());
		// The result is handed over with the intent the list started, so the list treats it as the
		// answer to its own request.
		shadowOf(list).receiveResult(started.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		backTo(list);
	}

	private ListView voiceList() {
		return (ListView) list.findViewById(R.id.lv_safe_voice);
	}

	private int positionOf(String name) {
		for (int i = 0; i < voiceList().getAdapter().getCount(); i++) {
			if (name.equals(((SafeFile) voiceList().getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		throw new AssertionError("not listed: " + name);
	}

	private SafeFile byName(String name) {
		// Only voice rows are searched; an unknown name throws.
		List<SafeFile> voices = new SafeDb(ac).getSafeFiles(ac.getLoginUserId(), 2, EnumType.SafeFileType.VOICE.value, "Audio Files");
		for (SafeFile f : voices) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		throw new AssertionError("no memo " + name);
	}

}

/*
 * Robolectric tests that put encrypted files straight into the Safe with keep and then drive the
 * Safe tab's screens over them. The first test opens a voice memo's info screen and checks its
 * name, size and origin. It then follows a rename and a mark into the database and, once the
 * result is handed back, into the list. The second test taps each kind of file in the text folder
 * and catches the viewer intent in opened. It reads the file that intent points at to check that
 * it holds the plain bytes.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.util.FileBrower.CloudFileDetailInfo;
import com.dortarex.mixin.app.util.FileBrower.ImageViewActivity;
import com.dortarex.mixin.app.util.FileBrower.VideoFileDetaillInfo;
import com.dortarex.mixin.app.util.FileBrower.VoiceFileDetailInfo;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.UnitConversion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Safe file's info is shown and saved; a file opens decrypted in the viewer for its kind. */
public class SafeFileInfoTest extends SafeTestBase {

	@Test
	public void infoIsShownAndSaved() throws Exception {
		MainFragment_ main = safeTab("safeinf1");
		// A second memo in the same folder gives the list two rows, so the test must find which
		// row is Standup.amr.
		SafeFile memo = keep(EnumType.FolderId.VOICE.value, "Audio Files", "Standup.amr", EnumType.SafeFileType.VOICE.value, "voice".getBytes());
		keep(EnumType.FolderId.VOICE.value, "Audio Files", "Other.amr", EnumType.SafeFileType.VOICE.value, "other".getBytes());
		click(folderList(main), 1);
		VoiceFileListActivity_ list = next(main, VoiceFileListActivity_.class);
		ListView voices = (ListView) list.findViewById(R.id.lv_safe_voice);
		waitFor("memos listed", () -> voices.getAdapter().getCount() == 2);
		// The list order is not assumed: row 0 is used if it is the SafeFile with the memo's id,
		// otherwise the memo must be row 1.
		int at = voices.getAdapter().getItem(0) instanceof SafeFile
				&& ((SafeFile) voices.getAdapter().getItem(0)).getFileId() == memo.getFileId() ? 0 : 1;

		row(voices, at).findViewById(R.id.safe_voice_item_info).performClick();
		// The info screen is started for a result; its intent comes from the list's shadow, and
		// open builds a live activity from it.
		ShadowActivity.IntentForResult started = startedForResult(list, SafeFileInfo_.class.getName());
		SafeFileInfo_ info = open(started.intent);
		assertEquals("Standup.amr", text(info, R.id.et_file_info_name));
		// The size field shows the value keep stored, which is what encryptFile returned,
		// formatted by UnitConversion.
		assertEquals(UnitConversion.getConverValue(memo.getSize()), text(info, R.id.tv_file_info_size));
		assertEquals(ac.getString(R.string.safe_file_from_safebox), text(info, R.id.tv_safe_file_where));

		// A name of one space counts as empty: back shows the not-null toast and the screen stays
		// open.
		type(info, R.id.et_file_info_name, " ");
		info.onBackPressed();
		assertEquals(ac.getString(R.string.safe_file_file_name_not_null), ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
		type(info, R.id.et_file_info_name, "Weekly.amr");
		type(info, R.id.et_file_info_mark, "team");
		// With a valid name, the back button saves name and mark and finishes, so the row read
		// afresh from SafeDb carries both.
		tap(info, R.id.btn_back_btn);
		assertTrue(info.isFinishing());
		SafeFile saved = new SafeDb(ac).getSafeFileDetails(ac.getLoginUserId(), memo.getFileId());
		assertEquals("Weekly.amr", saved.getName());
		assertEquals("team", saved.getMarkInfo());

		// Robolectric does not deliver a finished activity's result to its caller, so the info
		// screen's result code and intent are passed to the list by hand. The short idle lets the
		// list refresh the row at the same position.
		shadowOf(list).receiveResult(started.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		idle(100);
		assertEquals("Weekly.amr", ((SafeFile) voices.getAdapter().getItem(at)).getName());
	}

	@Test
	public void filesOpenDecryptedByKind() throws Exception {
		// Every media source gets a duration of 4000 ms and no preparation delay, so the shadow
		// player can load the decrypted voice file later in this test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		MainFragment_ main = safeTab("safeinf2");
		byte[] photo = "jpeg bytes".getBytes();
		byte[] clip = "mp4 bytes".getBytes();
		byte[] talk = "mp3 bytes".getBytes();
		// All five files sit in the text folder with different file types, so the viewer chosen
		// depends on the type, not on the folder.
		keep(EnumType.FolderId.TEXT.value, "Text Files", "photo.jpg", EnumType.SafeFileType.PICTURE.value, photo);
		keep(EnumType.FolderId.TEXT.value, "Text Files", "clip.mp4", EnumType.SafeFileType.VIDEO.value, clip);
		keep(EnumType.FolderId.TEXT.value, "Text Files", "talk.mp3", EnumType.SafeFileType.VOICE.value, talk);
		keep(EnumType.FolderId.TEXT.value, "Text Files", "plan.doc", EnumType.SafeFileType.DOC.value, "doc bytes".getBytes());
		SafeFile odd = keep(EnumType.FolderId.TEXT.value, "Text Files", "data.xyz", EnumType.SafeFileType.OTHER.value, "xyz".getBytes());
		// Folder row 3 opens the text file list.
		click(folderList(main), 3);
		TextFileListActivity_ list = next(main, TextFileListActivity_.class);
		ListView files = (ListView) list.findViewById(R.id.lv_safe_text_listview);
		waitFor("files listed", () -> files.getAdapter().getCount() == 5);

		Intent shown = opened(list, files, "photo.jpg", ImageViewActivity.class.getName(), photo);
		// recreate rebuilds the image viewer as after a rotation; the decrypted copy it was given
		// must still be on disk afterwards.
		ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, shown).setup().recreate().get();
		assertTrue("its decrypted copy outlives a rotation", new File(shown.getStringExtra("path")).exists());
		// The right button opens the detail screen, which shows the file's name.
		tap(image, R.id.btn_right_bt);
		CloudFileDetailInfo detail = next(image, CloudFileDetailInfo.class);
		assertEquals("photo.jpg", text(detail, R.id.tv_file_info_name_value));
		opened(list, files, "clip.mp4", VideoFileDetaillInfo.class.getName(), clip);
		// The voice viewer is built and stays open, which relies on the media info set at the
		// start.
		VoiceFileDetailInfo player = open(opened(list, files, "talk.mp3", VoiceFileDetailInfo.class.getName(), talk));
		assertFalse(player.isFinishing());
		// A document opens in no in-app viewer: it goes out as ACTION_VIEW with application/msword
		// as its type, and opened finds the file through its data Uri.
		Intent doc = opened(list, files, "plan.doc", Intent.ACTION_VIEW, "doc bytes".getBytes());
		assertEquals("application/msword", doc.getType());

		// A file of type OTHER raises the not-supported toast. Its decrypted copy, named decrypt_
		// plus the encrypted file's name under Safe/Temp, must then be gone.
		click(files, positionOf(files, "data.xyz"));
		waitFor("an unknown kind refused", () -> ac.getString(R.string.cloud_file_detail_file_not_support_preview)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse("its decrypted copy is removed", new File(AppConfig.HOST + "Safe/Temp/decrypt_"
				+ new File(odd.getLargePath()).getName()).exists());
	}

	/** Taps a file and returns the viewer intent, whose file holds the plain content. */
	private Intent opened(Activity list, ListView files, String name, String viewer, byte[] content) throws Exception {
		// After the tap, each poll drains every activity started for a result and keeps the last
		// one whose action or component class equals viewer. The action form matches the document
		// case, and the class form matches the in-app viewers.
		click(files, positionOf(files, name));
		// A one-element array lets the polling lambda store what it finds, since a lambda can
		// capture only effectively final locals.
		Intent[] found = new Intent[1];
		waitFor(name + " opened", () -> {
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(list).getNextStartedActivityForResult()) != null) {
				Intent i = next.intent;
				if (viewer.equals(i.getAction()) || (i.getComponent() != null && viewer.equals(i.getComponent().getClassName()))) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		Intent intent = found[0];
		// In-app viewers carry the decrypted file's path in a "path" extra; the ACTION_VIEW intent
		// carries it as its data Uri.
		String path = intent.getExtras() != null && intent.getExtras().containsKey("path")
				? intent.getStringExtra("path") : intent.getData().getPath();
		assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
		return intent;
	}

	private static int positionOf(ListView list, String name) {
		// A linear search by name through the adapter; an absent name fails the test with an
		// AssertionError naming it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((SafeFile) list.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		throw new AssertionError("not listed: " + name);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Puts a file into a Safe folder as the Safe stores its files: encrypted with a random key that
	 * is kept encrypted with the login password.
	 */
	private SafeFile keep(int folderId, String folderName, String name, int type, byte[] content) throws Exception {
		String password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		String key = GenerateRandomUtils.generateRandomCharAndNumber(16);
		// The plain content goes to a temporary file because encryptFile works on paths.
		File plain = File.createTempFile("plain", name);
		Files.write(plain.toPath(), content);
		// nanoTime in the stored name keeps two files of the same name apart.
		String large = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Files/" + System.nanoTime() + "_" + name;
		SafeFile file = new SafeFile();
		// The new id is one above the highest stored, so each call gets a row of its own.
		file.setFileId(SafeService.getSafeService(ac).getMaxFileId() + 1);
		file.setUserId(ac.getLoginUserId());
		file.setFolderId(folderId);
		file.setFolderName(folderName);
		file.setName(name);
		file.setFileType(type);
		// The random key is kept encrypted with the login password; reading a file back reverses
		// this, as plain does in SafeForwardTest.
		file.setRandomKey(AESFileUtils.encryptText(key, password));
		// The value encryptFile returns is stored as the size that the info screen later formats.
		file.setSize(AESFileUtils.encryptFile(plain.getPath(), large, key));
		file.setLargePath(large);
		file.setThumbPath(large);
		file.setCreateTime(System.currentTimeMillis());
		file.setFromName(EnumType.SafeFromWhere.SafeBox.value);
		file.setFromType(EnumType.SafeFileFromType.SafeGallery.value);
		file.setIsActive(EnumType.IsActive.ACTIVE.value);
		SafeService.getSafeService(ac).saveSafeFile(file);
		return file;
	}
}

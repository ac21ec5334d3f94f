/*
 * Tests the Safe's text folder: writing notes and links, how they are stored encrypted, showing
 * and editing them, deleting rows and showing a link's info. Notes are written through the list's
 * editor and saved once the editor finishes. A URL whose page can be read becomes a LINK row
 * holding JSON, and one that cannot be read stays a plain TEXT row. Stored rows are read from
 * SafeDb and decrypted by plain(), which opens the row's random key with the login password and
 * then the text with that key. The list screen is kept in a field, like the picture tests, and
 * each test sets it before using the helpers.
 */
package com.dortarex.mixin.app.ui.safe;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.ShowWebView_;
import com.dortarex.mixin.app.ui.message.ShowTextMessage;
import com.dortarex.mixin.app.ui.message.ShowTextMessage_;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.UnitConversion;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Notes and links in the Safe: written, stored encrypted, shown, edited, their info. */
public class SafeTextTest extends SafeTestBase {

	/**
	 * Set in each test that opens a text folder. newNote, texts and positionOf all read it.
	 */
	private TextFileListActivity_ list;

	@Test
	public void writeShowAndEditNotesAndLinks() throws Exception {
		MainFragment_ main = safeTab("safetxt1");
		// Row 3 of the Safe tab's folder list opens the text list in these tests.
		click(folderList(main), 3);
		list = next(main, TextFileListActivity_.class);

		TextFileNewText editor = newNote();
		// Content of only spaces is refused with a toast, and the editor stays open.
		type(editor, R.id.safe_text_new_text_content, "   ");
		tap(editor, R.id.btn_right_bt);
		assertEquals(ac.getString(R.string.safe_file_text_content_null), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		save(editor, "Door code 4711");
		String url = server.baseUrl() + "helper/index";
		// Saving the test server's page URL turns the note into a LINK row. Its stored JSON has
		// the page's "title" and the "linkUrl".
		save(newNote(), url);

		SafeFile note = byType(EnumType.SafeFileType.TEXT.value);
		SafeFile link = byType(EnumType.SafeFileType.LINK.value);
		// The stored text is ciphertext, so the plain digits must not appear in it.
		assertFalse(note.getFileText().contains("4711"));
		assertEquals("Door code 4711", plain(note));
		JSONObject page = new JSONObject(plain(link));
		assertEquals("Help", page.getString("title"));
		assertEquals(url, page.getString("linkUrl"));

		// Pauses and resumes the list, as when the editor closes, so it reloads before the count
		// is checked.
		backTo(list);
		waitFor("both listed", () -> texts().getAdapter().getCount() == 2);

		// a note opens as text and can be edited in place
		click(texts(), positionOf(note));
		ShowTextMessage_ shown = next(list, ShowTextMessage_.class);
		assertEquals("Door code 4711", ((TextView) shown.findViewById(R.id.text_content)).getText().toString());
		tap(shown, R.id.btn_right_bt);
		TextFileNewText edit = next(shown, TextFileNewText.class);
		save(edit, "Door code 4712");
		// Editing keeps the same fileId and replaces the text. The row count staying at 2 shows no
		// new row was added.
		assertEquals("Door code 4712", plain(new SafeDb(ac).getSafeFileDetails(ac.getLoginUserId(), note.getFileId())));
		assertEquals(2, rows().size());

		// a bare link opens its page in the app; its info shows when it was saved
		click(texts(), positionOf(link));
		ShowWebView_ web = next(list, ShowWebView_.class);
		// Tapping a link row opens the web view with its URL and title from the stored JSON, not
		// the text viewer.
		assertEquals(url, web.getIntent().getStringExtra("webUrl"));
		assertEquals("Help", web.getIntent().getStringExtra("title"));
		row(texts(), positionOf(link)).findViewById(R.id.safe_text_item_info).performClick();
		LinkInfo info = next(list, LinkInfo.class);
		// The info screen shows createTime formatted by dateCurrentToDate with a null second
		// argument.
		assertEquals(UnitConversion.dateCurrentToDate(link.getCreateTime(), null),
				((TextView) info.findViewById(R.id.create_time)).getText().toString());
	}

	@Test
	public void aLinkWhosePageCannotBeReadIsKeptAsText() throws Exception {
		MainFragment_ main = safeTab("safetxt2");
		click(folderList(main), 3);
		list = next(main, TextFileListActivity_.class);
		String gone = server.baseUrl() + "no/such/page";
		save(newNote(), gone);
		// A page that cannot be read leaves a TEXT row holding the URL itself.
		SafeFile note = rows().get(0);
		assertEquals(EnumType.SafeFileType.TEXT.value, note.getFileType());
		assertEquals(gone, plain(note));
	}

	@Test
	public void aLinkShownAsTextOpensInTheApp() throws Exception {
		String url = "http://example.org/help";
		// The text viewer takes its content from a static setter, set before the screen opens.
		ShowTextMessage.setTextContent("Help " + url, 1, 0);
		ShowTextMessage_ shown = open(new Intent(ac, ShowTextMessage_.class)
				.putExtra("safeType", EnumType.SafeFileType.LINK.value));
		TextView text = (TextView) shown.findViewById(R.id.text_content);
		Spanned spans = (Spanned) text.getText();
		// Clicking the first clickable span found in the shown text must start a screen with the
		// URL as "webUrl".
		spans.getSpans(0, spans.length(), ClickableSpan.class)[0].onClick(text);
		assertEquals(url, shadowOf(shown).getNextStartedActivity().getStringExtra("webUrl"));
	}

	@Test
	public void aNoteEditedInAFolderOfTheUsersOwnStaysThere() throws Exception {
		MainFragment_ main = safeTab("safetxt3");
		CreateNewFolder_ create = newFolderScreen(main);
		type(create, R.id.folder_name, "Passwords");
		tap(create, R.id.folder_text);
		tap(create, R.id.btn_right_bt);
		backTo(main);
		// Six default folders plus the new one make 7, and the new folder is at position 6.
		waitFor("the folder listed", () -> folderList(main).getAdapter().getCount() == 7);
		int folderId = ((Folder) folderList(main).getAdapter().getItem(6)).getFolderId();
		click(folderList(main), 6);
		list = next(main, TextFileListActivity_.class);
		save(newNote(), "wifi: hunter2-garage");
		backTo(list);
		waitFor("the note listed", () -> texts().getAdapter().getCount() == 1);

		click(texts(), 0);
		ShowTextMessage_ shown = next(list, ShowTextMessage_.class);
		tap(shown, R.id.btn_right_bt);
		save(next(shown, TextFileNewText.class), "wifi: hunter3-garage");
		// After the edit, the note is still in the user's own folder with its name, and folder 4
		// has no rows. Editing did not move the note.
		List<SafeFile> kept = new SafeDb(ac).getSafeFiles_Mutil(ac.getLoginUserId(), folderId);
		assertEquals(1, kept.size());
		assertEquals("Passwords", kept.get(0).getFolderName());
		assertEquals("wifi: hunter3-garage", plain(kept.get(0)));
		assertEquals(0, rows().size());
	}

	@Test
	public void deletingInAScrolledListRemovesTheRowPicked() throws Exception {
		MainFragment_ main = safeTab("safetxt4");
		// Twenty DOC rows are saved straight through SafeService. Each id is max+1, read after the
		// previous save, so every id is new.
		for (int i = 0; i < 20; i++) {
			SafeFile doc = new SafeFile();
			doc.setFileId(SafeService.getSafeService(ac).getMaxFileId() + 1);
			doc.setUserId(ac.getLoginUserId());
			doc.setFolderId(EnumType.FolderId.TEXT.value);
			doc.setFolderName("Text Files");
			doc.setName("plan" + i + ".doc");
			doc.setFileType(EnumType.SafeFileType.DOC.value);
			doc.setLargePath(AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Files/plan" + i + ".doc");
			doc.setIsActive(EnumType.IsActive.ACTIVE.value);
			SafeService.getSafeService(ac).saveSafeFile(doc);
		}
		click(folderList(main), 3);
		list = next(main, TextFileListActivity_.class);
		waitFor("the files listed", () -> texts().getAdapter().getCount() == 20);

		// the list scrolled down; the second row on screen is picked and deleted
		ListView lv = texts();
		// Scrolls so the first visible position is above 0. The child index and the adapter
		// position then differ.
		lv.setSelection(15);
		idle(100);
		int first = lv.getFirstVisiblePosition();
		assertTrue(first > 0);
		SafeFile picked = (SafeFile) lv.getAdapter().getItem(first + 1);
		// getChildAt counts from the first visible row, so child 1 is adapter position first+1. If
		// the delete used the child index as a position, a different row would go and picked would
		// remain.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), first + 1, lv.getItemIdAtPosition(first + 1));
		idle(100);
		tap(list, R.id.iv_safe_text_list_delete_icon);
		confirmDialog();

		assertEquals(19, rows().size());
		for (SafeFile kept : rows()) {
			assertNotEquals(picked.getFileId(), kept.getFileId());
		}
	}

	/** A note, which has no file of its own, is deleted from the list. */
	@Test
	public void deletingANote() throws Exception {
		MainFragment_ main = safeTab("safetxt9");
		click(folderList(main), 3);
		list = next(main, TextFileListActivity_.class);
		save(newNote(), "Door code 4711");
		backTo(list);
		waitFor("the note listed", () -> texts().getAdapter().getCount() == 1);
		ListView lv = texts();
		idle(100);
		// With one row and no scrolling, child 0 and position 0 are the same row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		idle(100);
		tap(list, R.id.iv_safe_text_list_delete_icon);
		confirmDialog();
		assertEquals(0, rows().size());
	}

	private TextFileNewText newNote() throws Exception {
		tap(list, R.id.btn_right_bt);
		return next(list, TextFileNewText.class);
	}

	private void save(TextFileNewText editor, String text) throws Exception {
		type(editor, R.id.safe_text_new_text_content, text);
		tap(editor, R.id.btn_right_bt);
		// A save is counted as done when the editor finishes. A refused save keeps it open, and
		// the wait would time out.
		waitFor("the note saved", editor::isFinishing);
	}

	private ListView texts() {
		return (ListView) list.findViewById(R.id.lv_safe_text_listview);
	}

	private int positionOf(SafeFile file) {
		for (int i = 0; i < texts().getAdapter().getCount(); i++) {
			// Matches on fileId, not name, so it works for notes and links.
			if (((SafeFile) texts().getAdapter().getItem(i)).getFileId() == file.getFileId()) {
				return i;
			}
		}
		throw new AssertionError("not listed: " + file.getFileId());
	}

	private List<SafeFile> rows() {
		// Folder id 4 is hard-coded here. It is the folder the default text list stores its rows
		// in.
		return new SafeDb(ac).getSafeFiles_Mutil(ac.getLoginUserId(), 4);
	}

	private SafeFile byType(int type) {
		// Returns the first row of the type and fails if there is none.
		for (SafeFile f : rows()) {
			if (f.getFileType() == type) {
				return f;
			}
		}
		throw new AssertionError("no row of type " + type);
	}

	/** The text as the owner reads it: the file's key opened with the login password. */
	private String plain(SafeFile file) throws Exception {
		String password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		// Two steps: the row's random key is decrypted with the login base password, and that key
		// then decrypts the file text.
		return AESFileUtils.decryptText(file.getFileText(), AESFileUtils.decryptText(file.getRandomKey(), password));
	}
}

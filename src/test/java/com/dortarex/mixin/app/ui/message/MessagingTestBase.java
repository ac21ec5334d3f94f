package com.dortarex.mixin.app.ui.message;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.net.BusinessClient;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** What the contact and chat job tests share: making friends with a peer, finding list rows. */
abstract class MessagingTestBase extends AppTestBase {

	/** Makes the logged-in user and the peer friends (the peer asks, the app's client agrees) and syncs contacts. */
	protected void befriend(Peer p) throws Exception {
		p.ok("applyFriend", "friendID", server.userState(ac.getEchoAccountNo()).replaceAll(".*\"nickname\":\"([^\"]*)\".*", "$1"),
				"identity", "2", "attach", "");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("friendID", p.account);
		params.put("identity", 2);
		params.put("attach", "");
		assertEquals("1", BusinessClient.getBusinessClient().applyFriend(ac, params).getStatus());
		BusinessService.getBusinessService(ac).syncGetContactsList(ac.getLoginUserId());
	}

	/** The row of the list that shows the given text, laid out as on the screen. */
	protected static View row(ListView list, String text) {
		idle(100);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (hasText(v, text)) {
				return v;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

}

/*
 * Checks that two syncs in a row do not fetch the same message twice: after both, the chat still
 * counts one unread message.
 */
package com.dortarex.mixin.app.ui.message;

import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.service.MessageService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules that receiving rests on: each message is fetched once. */
public class MessageSyncRulesTest extends MessagingTestBase {

	@Test
	public void aFetchedMessageIsNotFetchedAgainByTheNextSync() throws Exception {
		Peer b = new Peer(server.baseUrl(), "rulonceB1", "pw-b1x");
		signUp("rulonceA1", "pw-a1x");
		befriend(b);
		peerSend(b, "0", "only once", -1);
		MessageService ms = MessageService.getMessageService(ac);
		ms.getMessageList(ac.getLoginUserId(), "MService");
		// The second sync must not bring back the message the first one already stored.
		ms.getMessageList(ac.getLoginUserId(), "MService");
		assertEquals(1, unread(b.id));
	}
}

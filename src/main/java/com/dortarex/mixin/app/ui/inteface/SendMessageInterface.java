/*
 * Declares five listener hooks for a message send; every hook except onSending receives the
 * MessageBean involved.
 */
package com.dortarex.mixin.app.ui.inteface;

import com.dortarex.mixin.app.bean.MessageBean;

public interface SendMessageInterface {

    void onFailed(MessageBean msg);

    void onBeginSend(MessageBean msg);

    void onSending();

    void onFinish(MessageBean msg);

    void onGroupDeleted(MessageBean msg);
}

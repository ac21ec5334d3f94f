/*
 * Carries one message ID and an integer type code through plain getters and setters, with no
 * validation of either value.
 */
package com.dortarex.mixin.app.bean;

public class AbortMessageBean {
    private String msgID; //消息的ID
    private int type; // 1 自毁消息的时间到。  2 自毁消息服务器端的通知

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

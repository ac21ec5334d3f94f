/*
 * Carries a list of Chat objects and a chat id string that starts empty. The list has no setter,
 * so callers fill it by adding to the list that getChats returns.
 */
package com.dortarex.mixin.app.beanview;

import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.base.Base;

import java.util.ArrayList;
import java.util.List;

public class ChatList extends Base
{

    private static final long serialVersionUID = -6126815129745121507L;

    private List<Chat> chats = new ArrayList<Chat>();

    private String chatIds = "";

    public String getChatIds()
    {
        return chatIds;
    }

    public void setChatIds(String chatIds)
    {
        this.chatIds = chatIds;
    }

    public List<Chat> getChats()
    {
        return chats;
    }

}

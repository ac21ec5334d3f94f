package com.dortarex.mixin.app.bean;

/**
 * One feedback reply as parsed from the message list.
 */
public class ReplyBean {
	private String id;	//回复ID
	private String content;	//回复内容
	private int createTime;	//创建时间

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateTime(int createTime) {
		this.createTime = createTime;
	}
}

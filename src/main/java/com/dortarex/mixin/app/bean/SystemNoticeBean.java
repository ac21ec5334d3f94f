package com.dortarex.mixin.app.bean;

/**
 * One system notice from the server (id, content, createTime), shown in the team chat.
 */
public class SystemNoticeBean {
	private long id;	//通知ID
	private String content;	//通知内容
	private long createTime;	//创建时间

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}

package com.dortarex.mixin.integral.bean;

/**
 * One points record (InviteDetail table): the change, its type and when it happened.
 */
public class IntegralDetail {
	private long id;	//记录ID
	private int change_type;	//变动类型
	private long credits;	//积分
	private String content;	//说明
	private String created_at;	//时间

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getChange_type() {
		return change_type;
	}

	public void setChange_type(int change_type) {
		this.change_type = change_type;
	}

	public long getCredits() {
		return credits;
	}

	public void setCredits(long credits) {
		this.credits = credits;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
}

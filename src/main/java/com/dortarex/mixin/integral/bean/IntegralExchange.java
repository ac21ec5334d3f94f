/*
 * Holds one points shop item as plain fields, each with a getter and a setter. The exception is
 * localPic, which has only a setter, so it can be written, for example once the picture is cached,
 * but never read back through this class.
 */
package com.dortarex.mixin.integral.bean;

/**
 * One item of the points shop (InviteExchange table). localPic is the cached picture.
 */
public class IntegralExchange {
	private long id;	//商品ID
	private String name;	//名称
	private String picture;	//图片
	private String link;	//链接
	private String category;	//类别
	private long price;	//价格
	private long number;	//数量
	private long used;	//已兑换
	private String localPic;	//本地图片

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}

	/**
	 * No matching getter exists; the stored path cannot be read from this class.
	 */
	public void setLocalPic(String localPic) {
		this.localPic = localPic;
	}
}

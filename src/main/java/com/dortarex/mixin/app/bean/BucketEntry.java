package com.dortarex.mixin.app.bean;

/**
 * One picture or video of a local album: its album (bucket), file, thumbnail and size.
 */
public class BucketEntry {
	public final String bucketName;	//相册名称
	public final String bucketUrl;	//文件路径
	public final String thumbUrl;	//缩略图路径
	public final long size;	//文件大小

	/**
	 * The bucket id is not kept: the albums are keyed by name.
	 */
	public BucketEntry(int bucketId, String bucketName, String bucketUrl, String thumbUrl, long size) {
		this.bucketName = bucketName;
		this.bucketUrl = bucketUrl;
		this.thumbUrl = thumbUrl;
		this.size = size;
	}
}

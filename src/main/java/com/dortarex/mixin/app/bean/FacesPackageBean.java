/*
 * Describes one downloadable emoji package: its ID and owner, names and details in three
 * languages, icon and download addresses, size and type flags, plus the local download state (zip
 * path, status, progress, completion time, delete flag). setDefaultContent is the one method with
 * logic. It builds an entry for a given user that counts as already downloaded, is not charged
 * for, and is stamped with the current time.
 */
package com.dortarex.mixin.app.bean;

import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.EnumType;

/*
* 表情包表
 */
public class FacesPackageBean extends Base {
    /**
     * Starts at 0, the same id that setDefaultContent assigns to its built-in entry.
     */
    private long id; // 表情包Id
    private long userId; // 用户Id

    private String nameZhCn;  // 名称(中文简体)
    private String nameZhHant; // 名称(繁体)
    private String nameEn; // 名称 (英文)
    private String detailZhCn; // 详情(中文简体)
    private String detailZhHant; // 详情(繁体)
    private String detailEn; // 详情 (英文)
    private String icons; // 图标
    private String download; // 下载地址
    /**
     * An int flag, not a boolean; 0 is the value that setDefaultContent uses.
     */
    private int isVip; // 是否收费
    private String emojiSize; //表情包大小
    private String emojiType; // 表情类型
    private String hasEmojiName; // 图片类表情用来区分 有过名称的表情
    private String localZip;  //压缩包的本地保存路径
    /**
     * Holds a value from EnumType.FileControlStatus, read through that enum's value field.
     */
    private int downloadStatus; //下载状态
    /**
     * Stored as given, with no clamping, so the caller must keep it in whatever range the progress
     * display expects.
     */
    private int progress; //下载进度


    private String icons_small; //小图标
    private String icons_big; //大图标
    /**
     * Its getter is named getupdateTime, with a lowercase u, while the setter is setUpdateTime;
     * call each one by that exact name.
     */
    private long updateTime;
    /**
     * Stored in milliseconds from System.currentTimeMillis when setDefaultContent builds an entry.
     */
    private long downloadTime;  //下载完成的时间
    /**
     * A soft-delete mark kept on the object; setting it removes nothing by itself.
     */
    private boolean isDelete; //删除标识

    public String getLocalZip() {
        return localZip;
    }

    public void setLocalZip(String localZip) {
        this.localZip = localZip;
    }

    public boolean isDelete() {
        return isDelete;
    }

    /**
     * The setter is named setIsDelete and the getter is isDelete; the field itself is a plain
     * boolean.
     */
    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public String getEmojiType() {
        return emojiType;
    }

    public void setEmojiType(String emojiType) {
        this.emojiType = emojiType;
    }

    public String getEmojiSize() {
        return emojiSize;
    }

    //存放表情包的文件大小
    public void setEmojiSize(String emojiSize) {
        this.emojiSize = emojiSize;
    }

    public String getHasEmojiName() {
        return hasEmojiName;
    }

    public void setHasEmojiName(String hasEmojiName) {
        this.hasEmojiName = hasEmojiName;
    }

    public String getIcons_small() {
        return icons_small;
    }

    public void setIcons_small(String icons_small) {
        this.icons_small = icons_small;
    }

    public String getIcons_big() {
        return icons_big;
    }

    public void setIcons_big(String icons_big) {
        this.icons_big = icons_big;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public String getNameZhCn() {
        return nameZhCn;
    }

    public void setNameZhCn(String nameZhCn) {
        this.nameZhCn = nameZhCn;
    }

    public String getDetailZhCn() {
        return detailZhCn;
    }

    public void setDetailZhCn(String detailZhCn) {
        this.detailZhCn = detailZhCn;
    }

    public String getNameZhHant() {
        return nameZhHant;
    }

    public void setNameZhHant(String nameZhHant) {
        this.nameZhHant = nameZhHant;
    }

    public String getDetailZhHant() {
        return detailZhHant;
    }

    public void setDetailZhHant(String detailZhHant) {
        this.detailZhHant = detailZhHant;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getDetailEn() {
        return detailEn;
    }

    public void setDetailEn(String detailEn) {
        this.detailEn = detailEn;
    }

    public String getIcons() {
        return icons;
    }

    public void setIcons(String icons) {
        this.icons = icons;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public long getupdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Builds a fresh bean each time it is called rather than changing an existing one. Only the
     * user ID, id, isVip, emojiType, hasEmojiName, downloadStatus and downloadTime are set; names,
     * icons, paths, progress and updateTime stay at null or 0.
     */
    public static FacesPackageBean setDefaultContent(long userId) {
        FacesPackageBean bean = new FacesPackageBean();
        bean.setUserId(userId);
        bean.setId(0);
        bean.setIsVip(0);
        // emojiType is a String, so the default is the text "0" and not the number.
        bean.setEmojiType("0");
        bean.setHasEmojiName("NO");
        // Marks the entry with DEALOVER right away, so this default package skips the download
        // flow that sets status step by step.
        bean.setDownloadStatus(EnumType.FileControlStatus.DEALOVER.value);
        // Each call takes a new timestamp, so two defaults built moments apart can carry different
        // downloadTime values.
        bean.setDownloadTime(System.currentTimeMillis());
        return bean;
    }
}

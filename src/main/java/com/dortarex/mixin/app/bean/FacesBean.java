/*
 * Describes one emoji or sticker entry: its package and owner IDs, names and descriptions in three
 * languages, the type flags, and the file name plus its plain, encrypted and decrypted paths. A
 * user-defined entry also carries fileContent and randomKey. A loaded Drawable can be attached
 * once the image has been read. Each member is an independent field with a getter and a setter,
 * and setting one path never updates the other paths or the drawable.
 */
package com.dortarex.mixin.app.bean;

import android.graphics.drawable.Drawable;

import com.dortarex.mixin.app.bean.base.Base;

public class FacesBean extends Base {
    /**
     * Each long ID starts at 0 and each String at null until it is set, so callers must check for
     * null before using the text fields.
     */
    private long facesPkgId; // 表情包Id
    private long userId; // 用户id
    private long facesId; // 表情Id
    private String faceName_en; // 表情英文名
    private String faceName_Zh; // 表情中文名
    private String faceName_Zh_FT; // 表情繁体名
    private String faceName; // 用户自定义表情名称
    private String describe_En; // 英文描述
    private String describe_Zh; // 中文描述
    private String describe_Zh_FT; // 繁体中文描述
    /**
     * Kept as a String rather than a boolean, so readers compare text to decide whether the image
     * is animated.
     */
    private String drawable_anim; // 是否动图
    private String fileName; // 表情文件名称
    private String emojiType; // 表情类型
    /**
     * Also a String flag; it sits beside emojiType and is not derived from it.
     */
    private String hasEmojiName; // 图片类表情用来区分 有过名称的表情
    private String fileContent; // 用户自定义表情使用 此处为文件名称
    /**
     * Stored as plain text next to the file fields; nothing in this class uses it to encrypt or
     * decrypt anything.
     */
    private String randomKey;   //用户自定义表情加密前的key
    private String filePath; // 表情文件路径
    /**
     * The three paths are independent: setting filePath leaves encryFilePath and decryFilePath
     * unchanged, and the reverse is also true.
     */
    private String encryFilePath; // 表情文件加密后的路径
    private String decryFilePath; // 表情文件解密后的路径
    /**
     * The only field that holds an in-memory object rather than text or an ID, so its lifetime
     * follows whoever holds this bean.
     */
    private Drawable drawable; // 表情图片

    /**
     * Returned exactly as stored; it is null until setRandomKey runs.
     */
    public String getRandomKey() {
        return randomKey;
    }

    public void setRandomKey(String randomKey) {
        this.randomKey = randomKey;
    }

    public String getFilePath() {
        return filePath;
    }

    //表情文件本地路径
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getEmojiType() {
        return emojiType;
    }

    public void setEmojiType(String emojiType) {
        this.emojiType = emojiType;
    }

    public String getHasEmojiName() {
        return hasEmojiName;
    }

    public void setHasEmojiName(String hasEmojiName) {
        this.hasEmojiName = hasEmojiName;
    }

    public String getDecryFilePath() {
        return decryFilePath;
    }

    public void setDecryFilePath(String decryFilePath) {
        this.decryFilePath = decryFilePath;
    }

    public String getEncryFilePath() {
        return encryFilePath;
    }

    public void setEncryFilePath(String encryFilePath) {
        this.encryFilePath = encryFilePath;
    }

    public long getFacesId() {
        return facesId;
    }

    public void setFacesId(long facesId) {
        this.facesId = facesId;
    }

    public String getDrawable_anim() {
        return drawable_anim;
    }

    public void setDrawable_anim(String drawable_anim) {
        this.drawable_anim = drawable_anim;
    }

    /**
     * Returns the same Drawable instance that was set, so any change to its state is seen by every
     * holder of that reference.
     */
    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Stores the reference directly with no copy; passing null removes the attached image.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFacesPkgId() {
        return facesPkgId;
    }

    public void setFacesPkgId(long facesPkgId) {
        this.facesPkgId = facesPkgId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Only the name is stored here; filePath is not rebuilt from it.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFaceName_en() {
        return faceName_en;
    }

    public void setFaceName_en(String faceName_en) {
        this.faceName_en = faceName_en;
    }

    public String getFaceName_Zh() {
        return faceName_Zh;
    }

    public void setFaceName_Zh(String faceName_Zh) {
        this.faceName_Zh = faceName_Zh;
    }

    public String getFaceName_Zh_FT() {
        return faceName_Zh_FT;
    }

    public void setFaceName_Zh_FT(String faceName_Zh_FT) {
        this.faceName_Zh_FT = faceName_Zh_FT;
    }

    public String getFaceName() {
        return faceName;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public String getDescribe_En() {
        return describe_En;
    }

    public void setDescribe_En(String describe_En) {
        this.describe_En = describe_En;
    }

    public String getDescribe_Zh() {
        return describe_Zh;
    }

    public void setDescribe_Zh(String describe_Zh) {
        this.describe_Zh = describe_Zh;
    }

    public String getDescribe_Zh_FT() {
        return describe_Zh_FT;
    }

    public void setDescribe_Zh_FT(String describe_Zh_FT) {
        this.describe_Zh_FT = describe_Zh_FT;
    }

}

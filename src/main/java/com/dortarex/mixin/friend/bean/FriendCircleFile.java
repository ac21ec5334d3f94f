/*
 * Holds one shared file's server metadata, its download progress and the selection flags of the
 * list that shows it. The setters for state, progress and checkboxes store the value, then post a
 * redraw to the bound item views view1 and view2 through one static main-looper Handler. The view
 * methods therefore run on the UI thread whichever thread calls the setter. setState and
 * setDownLoadState keep state and downLoadState in step. Equality and hashing use fileID alone, so
 * ArratUniqList treats two objects with the same fileID as one.
 */
package com.dortarex.mixin.friend.bean;

import android.os.Handler;

import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.friend.view.ItemViewFriendCircleDownload;

/**
 * 文件圈子
 */
public class FriendCircleFile extends Base{

	private static final long serialVersionUID = 4100595421689487650L;


    private String fileName;        //云文件名
    private String filePath;        //云文件路径
    private String downloadPath;    //云文件下载路径
    private String downloadNumber;  //下载次数
    private String createUserNicheng;//云文件拥有者昵称
    private String groupMark;
    private String createUserAvatar; //头像
    private String createUserName; //云文件拥有者账号
    private String effectDay;       //文件链接有效时长
    @SuppressWarnings("unused")
    private String key;             //扩展
    private long deleteTime; // 云文件删除时间
    private long createTime; // 云文件生成时间
    private long fileSize; // 云文件大小
    private int fileType; // 文件类型
	/*****************文件圈子**********************/
    public long fileID; // 云文件id
    /**
     * The views read this in updateProcessBar; setPercent stores it without a redraw, while
     * setPercentAndRefresh stores it and redraws.
     */
    public int  percent; //下载进度
    /**
     * Stays null until setState or setDownLoadState runs, and while it is null isLoadingStat
     * returns false.
     */
    public  EnumType.FileControlStatus state; // 下载状态
    //下载屏列表
    public ItemViewFriendCircleDownload view1;
    // 下载屏海量列表
    public ItemViewFriendCircleDownload view2;
    public boolean isDelete=false;
    public boolean isCancelAll=false;
    /**
     * Written by setCheckBoxShow before it asks view2 to redraw.
     */
    public boolean isShowCheckBox=false;
    /**
     * Written by setCheckBoxChecked before it asks view2 to redraw.
     */
    public boolean isChecked=false;
    public boolean isSelect=false;
    private long createUserID; // 拥有者uuid标识
    public long groupID; // 群ID
    /**
     * Mirrors state.value, the enum's own number, and is written by setState and setDownLoadState.
     */
    private int downLoadState; // 下载状态值
    private long fileTime; // 文件创建时间
    private long width; // 图片宽度
    private long height; // 图片高度

    /**
     * True for PAUSE, RUNNING or WAIT; any other state, including a null one, gives false.
     */
    public boolean isLoadingStat(){
        boolean loading = state == EnumType.FileControlStatus.PAUSE
                || state == EnumType.FileControlStatus.RUNNING
                || state == EnumType.FileControlStatus.WAIT ;
        return loading;
    }

    /**
     * Static and tied to the main looper, so all instances share it and every posted runnable runs
     * on the UI thread.
     */
    private static Handler handler = new Handler(android.os.Looper.getMainLooper());


    /**
     * Redraws view2's checkbox alone; view1 is not notified.
     */
    public void setCheckBoxShow(boolean show){
        this.isShowCheckBox = show;
        try {
            if(this.view2!= null ){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view2.updateCheckBox(FriendCircleFile.this);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setCheckBoxChecked(boolean checked){
        this.isChecked = checked;
        try {
            if(this.view2!= null ){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view2.updateCheckBoxCheck(FriendCircleFile.this);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null argument is ignored, so this path never sets state back to null; otherwise both
     * fields are stored before the views are told.
     */
    public void setState(EnumType.FileControlStatus state1) {
        if(state1 == null) return;
        this.state = state1;
        this.downLoadState = state1.value;
        try {
            if(this.view1!= null ){
                // Because of the 200 ms delay, a progress redraw posted with plain post right
                // after this call runs before the state redraw, since its runnable is due sooner.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view1.updateState(FriendCircleFile.this);
                    }
                },200);
            }
            if(this.view2!= null ){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view2.updateState(FriendCircleFile.this);
                    }
                },200);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the value, then posts an immediate progress redraw to each bound view.
     */
    public void setPercentAndRefresh(int percent) {
        this.percent = percent;
        try {
            if(this.view1!= null ){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view1.updateProcessBar(FriendCircleFile.this);
                    }
                });
            }
            if(this.view2!= null ){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view2.updateProcessBar(FriendCircleFile.this);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof FriendCircleFile))
            return false;
        FriendCircleFile item2 = (FriendCircleFile)o;
        // Only fileID is compared, so two objects with fileID 42 but different names or progress
        // are equal.
        return item2.fileID == this.fileID;
    }

    @Override
    public int hashCode() {
        // intValue keeps the low 32 bits, so IDs 1 and 4294967297 both hash to 1. equals still
        // tells them apart, and equal IDs always hash alike.
        return Long.valueOf(fileID).intValue();
    }

    //------------------------------------------------------------

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public long getFileTime() {
        return fileTime;
    }

    public void setFileTime(long fileTime) {
        this.fileTime = fileTime;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Plain store; unlike setPercentAndRefresh, it posts nothing to the views.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * FriendCircleFileList.jsonToBean fills this from the JSON key downloadUrl, not downloadPath.
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public int getDownLoadState() {
        return downLoadState;
    }

    /**
     * The argument is read as an ordinal, while getDownLoadState returns state.value. An ordinal
     * above RUNNING's also falls back to values()[0].
     */
    public void setDownLoadState(int downLoadState) {
        // Out-of-range input is clamped first. For example, -1 selects values()[0].
        if(downLoadState < 0 || downLoadState > EnumType.FileControlStatus.RUNNING.ordinal()) downLoadState = 0;
        // Maps by ordinal, then stores the enum's value field as setState does, so both stay in step.
        this.state = EnumType.FileControlStatus.values()[downLoadState];
        this.downLoadState = this.state.value;
    }

    public long getFileID() {
        return fileID;
    }

    /**
     * fileID drives equals and hashCode, so changing it while the object sits in a hash set such
     * as ArratUniqList's valSet leaves it filed under the old hash.
     */
    public void setFileID(long fileID) {
        this.fileID = fileID;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getCreateUserID() {
        return createUserID;
    }

    public void setCreateUserID(long createUserID) {
        this.createUserID = createUserID;
    }

    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getDownloadNumber() {
        return downloadNumber;
    }

    /**
     * Kept as text because the parser applies String.valueOf to whatever the JSON holds, so a
     * numeric value arrives in the number's string form.
     */
    public void setDownloadNumber(String downloadNumber) {
        this.downloadNumber = downloadNumber;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public String getCreateUserNicheng() {
        return createUserNicheng;
    }

    public void setCreateUserNicheng(String createUserNicheng) {
        this.createUserNicheng = createUserNicheng;
    }

    public String getCreateUserAvatar() {
        return createUserAvatar;
    }

    public void setCreateUserAvatar(String createUserAvatar) {
        this.createUserAvatar = createUserAvatar;
    }

    public String getGroupMark() {
        return groupMark;
    }

    public void setGroupMark(String groupMark) {
        this.groupMark = groupMark;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getEffectDay() {
        return effectDay;
    }

    public void setEffectDay(String effectDay) {
        this.effectDay = effectDay;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}

/*
 * Holds per-user account figures: a credit total, the used and maximum space for two storage
 * quotas, VIP state with its deadline, and the bound email with its status and last change time.
 * It is a plain value object with getters and setters only. Every field starts at zero, false or
 * an empty string until a setter runs.
 */
package com.dortarex.mixin.integral.bean;

import com.dortarex.mixin.app.bean.base.Base;

/**
 * Description: 用户登录一系列信息
 */
public class IntegralInfo extends Base {

    /**
     * A fixed serialization id; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = -2317501944657675589L;

    private int userFlag = 0;// 用户是否存在

    private long integralTotal = 0;// 用户总共积分

    private long cloundSpaceNowUsed = 0;// 用户当前使用空间

    private long cloundSpaceMax = 0;// 用户可使用空间

    private long friendSpaceNowUsed = 0;// 朋友云已使用空间

    private long friendSpaceMax = 0;// 朋友云最大空间

    private boolean isVip = false;// 用户是否是vip

    private long deadline = 0;// vip 时间

    private String email = ""; // 用户邮箱

    private int emailBindStatus = 0; // 用户邮箱状态

    private long lastTime = 0;// 邮箱绑定或修改的时间

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getEmailBindStatus() {
        return emailBindStatus;
    }

    public void setEmailBindStatus(int emailBindStatus) {
        this.emailBindStatus = emailBindStatus;
    }

    /**
     * The VIP flag is read through getVip and written through setIsVip, so code that looks the
     * property up by name must use both names.
     */
    public boolean getVip() {
        return isVip;
    }

    public void setIsVip(boolean isVip) {
        this.isVip = isVip;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * This getter and setter pair, named without the Used suffix, reads and writes the
     * cloundSpaceNowUsed field.
     */
    public long getCloundSpaceNow() {
        return cloundSpaceNowUsed;
    }

    public void setCloundSpaceNow(long cloundSpaceNow) {
        this.cloundSpaceNowUsed = cloundSpaceNow;
    }

    public long getCloundSpaceMax() {
        return cloundSpaceMax;
    }

    public void setCloundSpaceMax(long cloundSpaceMax) {
        this.cloundSpaceMax = cloundSpaceMax;
    }

    public long getFriendSpaceNowUsed() {
        return friendSpaceNowUsed;
    }

    /**
     * Writes friendSpaceNowUsed, which is read back through getFriendSpaceNowUsed.
     */
    public void setFriendSpaceNow(long friendSpaceNow) {
        this.friendSpaceNowUsed = friendSpaceNow;
    }

    public long getFriendSpaceMax() {
        return friendSpaceMax;
    }

    public void setFriendSpaceMax(long friendSpaceMax) {
        this.friendSpaceMax = friendSpaceMax;
    }

    public int getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(int userFlag) {
        this.userFlag = userFlag;
    }

    public long getIntegralTotal() {
        return integralTotal;
    }

    public void setIntegralTotal(long integralTotal) {
        this.integralTotal = integralTotal;
    }
}

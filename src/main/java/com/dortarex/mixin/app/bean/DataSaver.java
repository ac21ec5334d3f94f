/*
 * Holds static countdown state shared across the whole process: one current timer, per-key
 * remaining times and timers, and a single remaining-time value.
 */
package com.dortarex.mixin.app.bean;

import android.os.CountDownTimer;

import java.util.HashMap;

public class DataSaver {
    public static CountDownTimer mCountDownTimer;//倒计时计时器
    /**
     * HashMap is not synchronized, so keep reads and writes to these maps on a single thread.
     */
    public static HashMap<String, Long> mRemainTimeMap = new HashMap<String, Long>();//缓存消息剩余时间
    public static HashMap<String, CountDownTimer> mCountDownTimerMap = new HashMap<String, CountDownTimer>();//缓存计时器
    public static long remain_time;
}

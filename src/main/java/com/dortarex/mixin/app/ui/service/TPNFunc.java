package com.dortarex.mixin.app.ui.service;

/**
 * Java bridge to the native TPN library; every method below is implemented natively.
 */
public class TPNFunc {
    static{
        // Runs once when the class is first used; if the library cannot be loaded, that first use
        // fails and no native method here can be called.
        System.loadLibrary("TPN");
    }

    /**
     * 设置tpn服务器参数
     * @param ServerIP:TPN服务器地址
     * @param UserName:用户名或逻辑接入点
     * @param UserPwd:用户密码或动态口令
     * @param HandleTimeout:request处理超时参数
     * @param PathLog:日志路径
     */
    public native int SetParameters(String ServerIP, String UserName, String UserPwd, int HandleTimeout, String PathLog);

    /**
     * 接收tpn通信事件的消息
     */
    public native String GetTPNMessage();


    /**
     * 与TPN建立连接
     * @param DestIP
     * @param DestPort
     * @param Token
     */
    public native int ConnTPNServer( String DestIP, int  DestPort,  String Token);


    /**
     * 与TPN握手
     */
    public native int HandShake();

    /**
     * 请求TPN任务
     */
    public native int QueryTPNTask();


    /**
     * 设置日志文件滚动大小
     * @param maxfileLen
     */
    public native void SetLogFileRollSize(long maxfileLen);

}

package com.android.tpnbase;

/**
 * Java binding for the native TPN library. With JNI, each native method here is looked up by
 * package, class, method name and signature, so renaming any of them makes the call throw
 * UnsatisfiedLinkError.
 */
public class TPNFunc { 
	/**
	 * The constructor is private, so instances come only from getInstance.
	 */
	private TPNFunc(){
	}
	
	/**
	 * The one instance that getInstance hands out. It stays null until the first call.
	 */
	private static TPNFunc single = null;

	/**
	 * TPN算法库调用初始库名
	 */
	static {
		// Runs once, when the class is first initialized, before any native method can be called.
		// On Android "TPN" resolves to libTPN.so. If the library cannot be loaded,
		// UnsatisfiedLinkError is thrown and this class cannot be used at all.
		System.loadLibrary("TPN");
	}

	/**
	 * 获取一个TPN算法实例
	 */
	public static TPNFunc getInstance() {
		// The instance is created on the first call; every later call returns that same object.
		if (single == null) {
			single = new TPNFunc();
		}
		return single;
	}

	/**
	 * This returns nothing, so Java code cannot tell whether initialization succeeded.
	 */
	public native void AlgoInit();
	/**
	 * 产品ID：0 不支持的产品型号
	 * 1 MixIN产品
	 * 2 EMM产品
	 */
	public static final int PRODUCT_ID_UNSUPPORT = 0;
	/**
	 * Product IDs start at 1; 0 is kept for an unsupported model.
	 */
	public static final int PRODUCT_ID_MIXIN = 1;
	public static final int PRODUCT_ID_EMM = 2;
	
	/**
	 * 算法库操作结果:
	 * 0 = 操作成功
	 * -1 = 输入参数缺失
	 * -2 = 初始端口绑定失败
	 * -3 = 公私钥数据错误，必须从头开始初始化公私钥
	 * -4 = 服务端忙,前一次协商尚未结束,禁止同时协商
	 * -5 = 没有消息
	 * -6 = 网络超时或其它错误
	 * -7 = 密钥不一致，服务器要求从头开始协商密钥
	 * -8 = 服务器测试失败
	 */
	public static final int RET_ALGO_SUCCESS = 0;
	/**
	 * Each FAILn equals -n, so FAIL1 to FAIL8 match the entries -1 to -8 in the list above. The
	 * list describes nothing for -9 and -10.
	 */
	public static final int RET_ALGO_FAIL1 = -1;
	public static final int RET_ALGO_FAIL2 = -2;
	public static final int RET_ALGO_FAIL3 = -3;
	public static final int RET_ALGO_FAIL4 = -4;
	public static final int RET_ALGO_FAIL5 = -5;
	public static final int RET_ALGO_FAIL6 = -6;
	public static final int RET_ALGO_FAIL7 = -7;
	public static final int RET_ALGO_FAIL8 = -8;
	public static final int RET_ALGO_FAIL9 = -9;
	public static final int RET_ALGO_FAIL10 = -10;
	
	/**
	 * These name the same values as RET_ALGO_SUCCESS through RET_ALGO_FAIL8, so a result can be
	 * compared against either set. There is no named counterpart for -9 or -10.
	 */
	public static final int RET_TPN_SUCCESS = 0;		//操作成功
	public static final int RET_TPN_PARA_ERR = -1;		//输入参数缺失
	public static final int RET_TPN_IO_ERR = -2;		//初始端口绑定失败
	public static final int RET_TPN_DATA_ERR = -3;		//公私钥数据错误，必须从头开始初始化公私钥
	public static final int RET_TPN_SERVER_BUSY = -4;		//服务端忙,前一次协商尚未结束,禁止同时协商
	public static final int RET_TPN_NO_MSG = -5;			//没有消息
	public static final int RET_TPN_TIMEOUT = -6;			//网络超时或其它错误
	public static final int RET_TPN_REHAND = -7;			//密钥不一致，服务器要求从头开始协商密钥
	public static final int RET_TPN_TEST_FAIL = -8;			//服务器测试失败
	
	/**
	 * 初始化服务IP地址和端口号
	 * @param	host 服务器IP
	 * @param	port 端口号
	 * @param	file_path 秘钥路径
	 * @param	pswd_pools 密码池
	 * @param	log_level 日志级别
	 * @param	log_size 日志最大长度
	 * @return 用来指示操作是否成功的常数
	 */
	public native int TpnInit(String host, int port, String file_path,
			String pswd_pools, int log_level, int log_size);

	/**
	 * 服务握手
	 * @return 用来指示操作是否成功的常数
	 */
	public native int HandShake();

	/**
	 * 服务器心跳(保活)
	 * @return 用来指示操作是否成功的常数
	 */
	public native int HeartBeat();

	/**
	 * 拉取服务器上的消息
	 * @param	udp_val[] 消息数据
	 * @return 用来指示操作是否成功的常数
	 */
	public native int PullMessage(byte[] udp_val);

	/**
	 * 获取云密钥协商库的版本
	 * @param	tpn_version 版本号
	 * @return 用来指示操作是否成功的常数
	 */
	public native int GetVersion(byte[] tpn_version);

	/**
	 * 对数据执行MD5计算
	 * @param data 原数据
	 * @return 返回经过MD5计算后得到的摘要
	 */
	public native String Md5(String data);

	/**
	 * 对数据执行双重MD5计算
	 * @param	data 原数据
	 * @return 返回经过二次MD5计算后得到的摘要
	 */
	public native String Md5Twice(String data);

	/**
	 * 创建RSA非对称密钥对
	 * @param	bits_number RSA公钥的长度，可设定为1024或2048
	 * 备注：本函数内部会使用MD5对指定密码进行摘要，默认密码(passwd)将被转换为未字以指定密钥数组，此密码请保存好，下一步使用到
	 * @param	pubKey 返回公钥数据，是字节数组
	 * @param	priKey 返回私钥数据,经过密码转换后， 是加密数组,与passwd同时存在使用
	 * @param	passwd 使用得到密码，如果passwd为空则设置自动生成一个12的随意字符串。同时返回给JAVA层
	 * @param	format 字节表达方式，支持选择DER和PEM两种格式。
	 * @return 用来指示操作是否成功的常数
	 */
	public native int RsaGenKeyByte(int bits_number, byte[] pubKey,
			byte[] priKey, String passwd, int format);

	/**
	 * 创建RSA非对称密钥对
	 * @param	bits_number RSA公钥的长度，可设定为1024或2048
	 * 备注：本函数内部会使用MD5对指定密码进行摘要，默认密码(passwd)将被转换为未字以指定密钥数组，此密码请保存好，下一步使用到
	 * @param	passwd 传入默认的密码加密字段
	 * @param	format 字节表达方式，支持选择DER和PEM两种格式。
	 * @return  字符串数组,0为公钥，1为私钥，2为passwd
	 */
	public native String[] RsaGenKeyStr(int bits_number, String passwd,
			int format);

	/**
	 * 把RSA公钥或者私钥进行转换成相应的格式
	 * @param	key_in 是输入的密钥字符串
	 * @param	key_out 是输出的密钥字符串
	 * @param	fmt_in 输入字符串的类型，
	 * @param	fmt_out 选择输出字符串的类型
	 * @return 用来指示操作是否成功的常数
	 */
	public native int RsaTransKeyFormat(byte[] key_in,
			byte[] key_out, int fmt_in, int fmt_out);

	/**
	 * 把RSA公钥或者私钥进行转换成相应的格式
	 * @param	key 是输入的密钥字符串
	 * @param	fmt_in 输入字符串的类型
	 * @param	fmt_out 选择输出字符串的类型
	 * @return 转换后的密钥字符串
	 */
	public native String RsaTransKeyFormatStr(String key, int fmt_in,
			int fmt_out);

	/**
	 * RSA公钥加密
	 * @param	pubKey 是公钥加密字符串
	 * @param	data 是明文字符串
	 * @param	padding 公钥加密时所使用到的padding
 	 * @return 用来指示操作是否成功的数据数组格式，如果得到null则操作失败
	 */
	public native byte[] RsaPubEncByte(String pubKey, byte[] data,
			int padding);

	/**
	 * RSA公钥加密
	 * @param	pubKey 是公钥加密字符串
	 * @param	data 是明文字符串
	 * @param	padding 公钥加密时所使用到的padding
	 * @return 用来指示操作是否成功的加密后字符串格式，如果得到null则操作失败
	 */
	public native String RsaPubEncStr(String pubKey, String data,
			int padding);

	/**
	 * RSA公钥解密数据
	 * @param	pubKey 是公钥加密字符串
	 * @param	data 是已加密好的字符串
	 * @param	padding 与加密时配对的padding
	 * @return 用来指示操作是否成功的数据数组格式，如果得到null则操作失败
	 */
	public native byte[] RsaPubDecByte(String pubKey, byte[] data,
			int padding);

	/**
	 * RSA公钥解密数据
	 * @param	pubKey 是公钥加密字符串
	 * @param	data 是已加密好的字符串
	 * @param	padding 与加密时配对的padding
	 * @return 用来指示操作是否成功的字符串格式，如果得到null则操作失败
	 */
	public native String RsaPubDecStr(String pubKey, String data,
			int padding);

	/**
	 * RSA私钥加密数据
	 * @param	priKey 是通过带密码加密字段转换成加密数组 是私钥加密后的字符串
	 * @param	pswd_pool 是私钥加密后传入密码
	 * @param	data 是明文字符串
	 * @return 用来指示操作是否成功的数据数组格式，如果得到null则操作失败
	 */
	public native byte[] RsaPriEncByte(String priKey,
			String pswd_pool, byte[] data);

	/**
	 * RSA私钥加密数据
	 * @param	priKey 是通过带密码加密字段转换成加密数组 是私钥加密后的字符串
	 * @param	pswd_pool 是私钥加密后传入密码
	 * @param	data 是明文字符串
	 * @return 用来指示操作是否成功的字符串格式，如果得到null则操作失败
	 */
	public native String RsaPriEncStr(String priKey, String pswd_pool,
			String data);

	/**
	 * RSA私钥解密数据
	 * @param	priKey 是通过带密码加密字段转换成加密数组 是私钥加密后的字符串
	 * @param	pswd_pool 是私钥加密后传入密码
	 * @param	data 是已加密好的字符串
	 * @return 用来指示操作是否成功的数据数组格式，如果得到null则操作失败
	 */
	public native byte[] RsaPriDecByte(String priKey,
			String pswd_pool, byte[] data);

	/**
	 * RSA私钥解密数据
	 * @param	priKey 是通过带密码加密字段转换成加密数组 是私钥加密后的字符串
	 * @param	pswd_pool 是私钥加密后传入密码
	 * @param	data 是已加密好的字符串
	 * @return 用来指示操作是否成功的数据字符串格式，如果得到null则操作失败
	 */
	public native String RsaPriDecStr(String priKey, String pswd_pool,
			String data);

	/**
	 * AES对称密钥加密数据
	 * @param	key 传入一个密钥。
	 * @param	data 是明文数组
	 * @param	bits AES密钥的长度，可设定为128。192。256
	 * @return 用来指示操作是否成功的数据数组格式，如果得到null则操作失败
	 */
	public native byte[] AesEncryptByte(String key, byte[] data,
			int bits);

	/**
	 * 传入一个密钥。AES对称密钥加密数据
	 * @param	key 传入一个密钥。
	 * @param	data 是明文字符串
	 * @param	bits AES密钥的长度，可设定为128。192。256
	 * @return 用来指示操作是否成功的字符串格式，如果得到null则操作失败
	 */
	public native String AesEncrypt(String key, String data, int bits);

	/**
	 * AES对称密钥解密数据
	 * @param	key 传入一个密钥。
	 * @param	data 是已加密好的数组
	 * @param	bits AES密钥的长度，可设定为128。192。256
	 * @return 用来指示操作是否成功的数据数组格式，如果得到null则操作失败
	 */
	public native byte[] AesDecryptByte(String key, byte[] data,
			int bits);

	/**
	 * 传入一个密钥。AES对称密钥解密数据
	 * @param	key 传入一个密钥。
	 * @param	data 是已加密好的字符串
	 * @param	bits AES密钥的长度，可设定为128。192。256
	 * @return 用来指示操作是否成功的字符串格式，如果得到null则操作失败
	 */
	public native String AesDecrypt(String key, String data, int bits);

	/**
	 * 生成一组随机AES密钥
	 * @param	aes_bits 数组大小
	 * @return 返回随机密钥，若失败返回null
	 * */
	public native String GenRandKey(int aes_bits);

	/**
	 * 初始化日志功能
	 * @param	log_path 文件路径
	 * @param	log_level 日志等级
	 * @param	log_size 文件大小
	 * @return 用来指示操作是否成功的常数
	 */
	public native int LogInit(String log_path, int log_level, int log_size);

	/**
	 * 写入日志
	 * @param	log_level 日志等级
	 * @param	log_msg 日志列表
	 */
	public native void Log(int log_level, String log_msg);

	/**
	 * 开始udp监听
	 * @param	udp_port 端口
	 * @return 用来指示操作是否成功的常数
	 */
	public native int NewUdpConnect(int udp_port);

	/**
	 * 接听Upd数据
	 * @param	tpn_result 状态
	 * @param udp_port Udp端口
	 * @return 用来指示操作是否成功的常数
	 */
	public native int RecvUdpCmd(int[] tpn_result, int[] udp_port);

	/**
	 * 关闭udp监听
	 */
	public native void DelUdpConnect();

	/**
	 * 拉取所用的当前目录下加密的文件MD5
	 * @param	file_path 文件路径
	 * @return 用来指示操作是否成功的常数
	 */
	public native long AesEncryptFile(String file_path, String md5_str,
			String src_md5_str);

	/**
	 * 拉取所用的当前目录下解密的文件MD5
	 * @param	file_path 文件路径
	 * @return 用来指示操作是否成功的常数
	 */
	public native long AesDecryptFile(String file_path, String md5_str,
			String dest_md5_str);

	/**
	 * 测试服务器
	 * @param	host 服务器IP
	 * @param	port 端口号
	 * @param	file_path 秘钥路径
	 * @param	pswd_pools 密码池
	 * @param	tpn_port 查询的端口号
	 * @param	type 服务类型
	 * @param	wait_time 等待时间
	 * @return 用来指示操作是否成功的常数
	 */
	public native long TestServer(String host, int port, String file_path,
			String pswd_pools, int tpn_port, int type, int wait_time);
}

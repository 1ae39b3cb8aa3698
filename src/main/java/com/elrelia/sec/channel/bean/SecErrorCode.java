/*
 * Defines the integer status codes reported by the secure-channel code and turns each one into a
 * Chinese message text. Codes are grouped by numeric range. 0x0001xxxx covers general, platform,
 * configuration, network and channel-module failures, with the third byte selecting the group.
 * 0x0002xxxx covers local state, VPN, handshake, send and receive failures. Several groups are
 * built by adding a small offset to a base constant, and because every constant is a compile-time
 * constant, each can serve directly as a case label in getErrorMsg. A caller holding a code passes
 * it to getErrorMsg to get the text, and codes with no case there yield an empty string.
 */
package com.elrelia.sec.channel.bean;

/**
 * 错误码
 */
public class SecErrorCode {
	/* 成功 */
	public static final int SEC_SUCCESS = 0x00000000;

	/* 通用错误 */
	public static final int SEC_FAILED = 0x00010001; // 操作失败
	/**
	 * General failures occupy the 0x000100xx and 0x000101xx blocks. SEC_SUCCESS is the only code
	 * in this class equal to zero, so success can be tested by comparing a code with zero.
	 */
	public static final int SEC_IN_PROCESS = 0x00010002; // 操作正在进行中
	public static final int SEC_CANCELED = 0x00010101; // 操作已取消
	public static final int SEC_EXCEPTION = 0x00010102; // 发生异常
	public static final int SEC_PARAM_ERROR = 0x00010103; // 输入参数错误
	public static final int SEC_BUFFER_TOO_SMALL = 0x00010104; // 缓冲区太小
	public static final int SEC_PRODUCT_RESTRICTED = 0x00010105; // 不能使用此版本
	public static final int SEC_BUILD_PROTOCOL_FAILED = 0x00010106; // 构造协议失败
	public static final int SEC_INVALID_FLAG = 0x00010107; // 非法的操作标识
	public static final int SEC_BASE64_ENCODE_FAILED = 0x00010108; // Base64编码失败
	public static final int SEC_BASE64_DECODE_FAILED = 0x00010109; // Base64解码失败
	public static final int SEC_DATA_ENCRYPT_FAILED = 0x0001010A; // 数据加密失败
	public static final int SEC_DATA_DECRYPT_FAILED = 0x0001010B; // 数据解密失败

	/* Windows错误 */
	public static final int SEC_MEMORY_ALLOC_FAILED = 0x00010301; // 分配内存失败
	/**
	 * Platform failures run without gaps in the 0x000103xx block, from 0x00010301 for
	 * SEC_MEMORY_ALLOC_FAILED up to 0x00010319 for SEC_WAIT_TIME_OUT.
	 */
	public static final int SEC_CREATE_PROCESS_FAILED = 0x00010302; // 创建进程失败
	public static final int SEC_CREATE_THREAD_FAILED = 0x00010303; // 创建线程失败
	public static final int SEC_TERMINATE_PROCESS_FAILED = 0x00010304; // 终止进程失败
	public static final int SEC_TERMINATE_THREAD_FAILED = 0x00010305; // 终止线程失败
	public static final int SEC_CREATE_DIR_FAILED = 0x00010306; // 创建文件夹失败
	public static final int SEC_CREATE_FILE_FAILED = 0x00010307; // 创建文件失败
	public static final int SEC_READ_FILE_FAILED = 0x00010308; // 读取文件失败
	public static final int SEC_WRITE_FILE_FAILED = 0x00010309; // 写入文件失败
	public static final int SEC_CREATE_MUTEX_FAILED = 0x0001030A; // 创建互斥量失败
	public static final int SEC_LOAD_LIBRARY_FAILED = 0x0001030B; // 加载动态链接库失败
	public static final int SEC_CREATE_WINDOW_FAILED = 0x0001030C; // 创建窗口失败
	public static final int SEC_REGISTER_CLASS_FAILED = 0x0001030D; // 注册窗口类别失败
	public static final int SEC_GET_TEMP_DIR_FAILED = 0x0001030E; // 获取临时目录失败
	public static final int SEC_LOAD_COMFILE_FAILED = 0x0001030F; // 加载COM组件失败
	public static final int SEC_CREATE_COMFILE_INSTANCE_FAILED = 0x00010310; // 创建COM组件实例失败
	public static final int SEC_CONVERSION_CLSID_FAILED = 0x00010311; // CLSID转换失败
	public static final int SEC_FILE_NOT_EXIST = 0x00010312; // 文件不存在
	public static final int SEC_CREATE_COMPLETION_PORT_FAILED = 0x00010313; // 创建
																			// I/O
																			// 完成端口失败
	public static final int SEC_CREATE_EVENT_FAILED = 0x00010314; // 创建事件失败
	public static final int SEC_SEARCH_REGISTER_FAILED = 0x00010315; // 查找注册表失败
	public static final int SEC_ENUM_PROCESSE_FAILED = 0x00010316; // 枚举进程失败
	public static final int SEC_DNS_CONV_IP_FAILED = 0x00010317; // 将域名解析为IP失败
	public static final int SEC_CRYPT_ACQUIRE_CONTEXT_FAILED = 0x00010318; // 创建密钥容器失败
	public static final int SEC_WAIT_TIME_OUT = 0x00010319; // 等待超时

	/* 配置文件错误 */
	public static final int SEC_LOAD_DOM_FAILED = 0x00010501; // 加载DOM组件失败
	/**
	 * Configuration-file failures use the 0x000105xx block, numbered from 0x00010501 to
	 * 0x00010507.
	 */
	public static final int SEC_INVALID_XML = 0x00010502; // 非法的配置文件格式
	public static final int SEC_INCOMPLETE_XML = 0x00010503; // 不完整的配置文件格式
	public static final int SEC_ERROR_CONFIG_XML = 0x00010504; // 错误的配置文件格式
	public static final int SEC_READ_XML_FAILED = 0x00010505; // 读取配置文件失败
	public static final int SEC_WRITE_XML_FAILED = 0x00010506; // 写入配置文件失败
	public static final int SEC_SAVE_XML_FAILED = 0x00010507; // 保存策略文件失败

	/* 网络错误 */
	public static final int SEC_NET_WINSOCK_INITIALIZE_FAILED = 0x00010601; // 初始化Winsock失败
	/**
	 * Network failures use the 0x000106xx block, numbered from 0x00010601 to 0x00010608.
	 */
	public static final int SEC_NET_GET_CONNECTED_STATE_FAILED = 0x00010602; // 获取网络连接状态失败
	public static final int SEC_NET_INTERNET_OPEN_FAILED = 0x00010603; // 创建网络连接失败
	public static final int SEC_NET_CONNECT_FAILED = 0x00010604; // 连接网络失败
	public static final int SEC_NET_HTTP_OPEN_REQUEST_FAILED = 0x00010605; // 创建HTTP请求失败
	public static final int SEC_NET_HTTP_SEND_REQUEST_FAILED = 0x00010606; // 下载文件时失败
	public static final int SEC_NET_HTTP_QUERY_INFO_FAILED = 0x00010607; // 得到HTTP头信息失败
	public static final int SEC_NET_READ_FILE_FAILED = 0x00010608; // 读取远程文件失败

	/* 安全通道错误 */
	public static final int SEC_SSL_CONTEXT_INIT_FAILED = 0x00010701; // 初始化SSL上下文失败
	
	/**
	 * These two codes keep the 0x0001 prefix but sit in their own 0x000108xx block, apart from
	 * SEC_SSL_CONTEXT_INIT_FAILED in 0x000107xx.
	 */
	public static final int SEC_MODULE_CHANNEL_NOT_LOAD = 0x00010801; // 加载SecChannel组件失败
	public static final int SEC_JAVASCRIPT_EXEC_FAILED = 0x00010802; // 执行JavaScript失败

	/* 本地错误 */
	public static final int SEC_NOT_INIT = 0x00020101; // 尚未调用初始化
	/**
	 * Local-state failures open the 0x0002 range: SEC_NOT_INIT is 0x00020101, and these follow as
	 * 0x00020102 to 0x00020104.
	 */
	public static final int SEC_NOT_CONNECTED = 0x00020102; // 尚未建立连接
	public static final int SEC_GATEWAY_ADDR_SET_FAILED = 0x00020103; // 服务器地址设置失败
	public static final int SEC_GATEWAY_PORT_SET_FAILED = 0x00020104; // 服务器端口设置失败

	/* VPN错误 */
	public static final int SEC_NET_VPN_ERROR_BASE = 0x00020300; // 连接VPN失败
	/**
	 * Each VPN code is the base plus an offset, so this one is 0x00020300 + 1 = 0x00020301, and
	 * SEC_NET_VPN_LOGIN_ANOTHER is 0x00020308. The base value itself is also a reportable code
	 * with its own message. Changing the base shifts all eight derived codes with it.
	 */
	public static final int SEC_NET_VPN_SESSION_TIMEOUT = SEC_NET_VPN_ERROR_BASE + 1; // 客户端会话超时
	public static final int SEC_NET_VPN_UPPER_LIMIT = SEC_NET_VPN_ERROR_BASE + 2; // 达到并发上限
	public static final int SEC_NET_VPN_UNKOWN_ERROR = SEC_NET_VPN_ERROR_BASE + 3; // 未知错误
	public static final int SEC_NET_VPN_LOGIN_ABATE = SEC_NET_VPN_ERROR_BASE + 4; // 登录已失效
	public static final int SEC_NET_VPN_SUBSEQUENT_FORBIDDEN = SEC_NET_VPN_ERROR_BASE + 5; // 禁止并发登录
	public static final int SEC_NET_VPN_CONNECT_LIMIT = SEC_NET_VPN_ERROR_BASE + 6; // 达到连接上限
	public static final int SEC_NET_VPN_KICK_AWAY = SEC_NET_VPN_ERROR_BASE + 7; // 被管理员踢出
	public static final int SEC_NET_VPN_LOGIN_ANOTHER = SEC_NET_VPN_ERROR_BASE + 8; // 此账号已在别处登录
	
	/* 握手错误 */
	public static final int SEC_HANDSHAKE_ERROR_BASE = 0x00020900;
	/**
	 * Handshake codes are the base 0x00020900 plus an offset, which gives 0x00020901 here and
	 * 0x00020905 for SEC_CLIENT_HANDSHAKE_ERROR.
	 */
	public static final int SEC_CLIENT_CIPER_SUITE_ERROR = (SEC_HANDSHAKE_ERROR_BASE + 1);
	public static final int SEC_SERVER_CIPER_SUITE_ERROR = (SEC_HANDSHAKE_ERROR_BASE + 2);
	public static final int SEC_CLIENT_CERTTIFICATE_ERROR = (SEC_HANDSHAKE_ERROR_BASE + 3);
	public static final int SEC_SERVER_CERTIFICATE_ERROR = (SEC_HANDSHAKE_ERROR_BASE + 4);
	public static final int SEC_CLIENT_HANDSHAKE_ERROR = (SEC_HANDSHAKE_ERROR_BASE + 5);
	/**
	 * The offset jumps from 5 to 8, so this code is 0x00020908 and SEC_RECORD_ERROR is 0x00020909.
	 * 0x00020906 and 0x00020907 have no constant in this class, so getErrorMsg returns an empty
	 * string for them.
	 */
	public static final int SEC_SERVER_HANDSHAKE_ERROR = (SEC_HANDSHAKE_ERROR_BASE + 8);
	public static final int SEC_RECORD_ERROR = (SEC_HANDSHAKE_ERROR_BASE + 9);
	
	/* 数据发送错误 */
	public static final int SEC_DATA_SEND_ERROR_BASE = 0x00020920;
	/**
	 * Send codes count from their own base 0x00020920, so they run from 0x00020921 here to
	 * 0x00020926 for SEC_DATA_SEND_CLIENT_TRANSMIT_ERROR.
	 */
	public static final int SEC_DATA_SEND_CLIENT_HELLO_ERROR = (SEC_DATA_SEND_ERROR_BASE + 1);
	public static final int SEC_DATA_SEND_CLIENT_KEY_EXCHANGE_ERROR = (SEC_DATA_SEND_ERROR_BASE + 2);
	public static final int SEC_DATA_SEND_CLIENT_CERTIFICATE_ERROR = (SEC_DATA_SEND_ERROR_BASE + 3);
	public static final int SEC_DATA_SEND_CERTIFICATE_VERIFY_ERROR = (SEC_DATA_SEND_ERROR_BASE + 4);
	public static final int SEC_DATA_SEND_CLIENT_FINISHED_ERROR = (SEC_DATA_SEND_ERROR_BASE + 5);
	public static final int SEC_DATA_SEND_CLIENT_TRANSMIT_ERROR = (SEC_DATA_SEND_ERROR_BASE + 6);
	
	/* 数据接收错误 */
	public static final int SEC_DATA_HANDSHAKE_RECV_ERROR = (SEC_HANDSHAKE_ERROR_BASE + 0x47);
	/**
	 * The receive codes are offsets from the handshake base, not the send base. That gives
	 * 0x00020900 + 0x47 = 0x00020947 for SEC_DATA_HANDSHAKE_RECV_ERROR, then 0x00020948 here and
	 * 0x00020949 on the next line, all above the send range that ends at 0x00020926.
	 */
	public static final int SEC_DATA_RECORD_RECV_ERROR    = (SEC_HANDSHAKE_ERROR_BASE + 0x48);
	public static final int SEC_RECORD_DATA_INVALID       = (SEC_HANDSHAKE_ERROR_BASE + 0x49); // 记录层协议传输失败，非法的数据格式或流程
	
	/**
	 * 根据错误码，返回错误信息文本
	 * 
	 * @param lErrorCode
	 *            : 错误码
	 * @return 错误信息文本
	 */
	public static String getErrorMsg(int lErrorCode) {
		// Starting from an empty string means any code that matches no case comes back as ""
		// rather than null, so callers can detect an unmapped code with isEmpty().
		String sErrorMsg = "";

		// Java rejects duplicate case labels at compile time, so a new constant whose value
		// collides with an existing one cannot also get its own case here. The order of the cases
		// has no effect on which message is picked.
		switch (lErrorCode) {
		case SEC_SUCCESS:
			sErrorMsg = "成功";
			break;
		case SEC_FAILED:
			sErrorMsg = "失败";
			break;
		case SEC_IN_PROCESS:
			sErrorMsg = "操作正在进行中";
			break;

		case SEC_CANCELED:
			sErrorMsg = "操作已取消";
			break;
		case SEC_EXCEPTION:
			sErrorMsg = "发生异常";
			break;
		case SEC_PARAM_ERROR:
			sErrorMsg = "输入参数错误";
			break;
		case SEC_BUFFER_TOO_SMALL:
			sErrorMsg = "缓冲区太小";
			break;
		case SEC_PRODUCT_RESTRICTED:
			sErrorMsg = "不能使用此版本";
			break;
		case SEC_BUILD_PROTOCOL_FAILED:
			sErrorMsg = "构造协议失败";
			break;
		case SEC_INVALID_FLAG:
			sErrorMsg = "非法的操作标识";
			break;
		case SEC_BASE64_ENCODE_FAILED:
			sErrorMsg = "Base64编码失败";
			break;
		case SEC_BASE64_DECODE_FAILED:
			sErrorMsg = "Base64解码失败";
			break;
		case SEC_DATA_ENCRYPT_FAILED:
			sErrorMsg = "数据加密失败";
			break;
		case SEC_DATA_DECRYPT_FAILED:
			sErrorMsg = "数据解密失败";
			break;

		case SEC_MEMORY_ALLOC_FAILED:
			sErrorMsg = "分配内存失败";
			break;
		case SEC_CREATE_PROCESS_FAILED:
			sErrorMsg = "创建进程失败";
			break;
		case SEC_CREATE_THREAD_FAILED:
			sErrorMsg = "创建线程失败";
			break;
		case SEC_TERMINATE_PROCESS_FAILED:
			sErrorMsg = "终止进程失败";
			break;
		case SEC_TERMINATE_THREAD_FAILED:
			sErrorMsg = "终止线程失败";
			break;
		case SEC_CREATE_DIR_FAILED:
			sErrorMsg = "创建文件夹失败";
			break;
		case SEC_CREATE_FILE_FAILED:
			sErrorMsg = "创建文件失败";
			break;
		case SEC_READ_FILE_FAILED:
			sErrorMsg = "读取文件失败";
			break;
		case SEC_WRITE_FILE_FAILED:
			sErrorMsg = "写入文件失败";
			break;
		case SEC_CREATE_MUTEX_FAILED:
			sErrorMsg = "创建互斥量失败";
			break;
		case SEC_LOAD_LIBRARY_FAILED:
			sErrorMsg = "加载动态链接库失败";
			break;
		case SEC_CREATE_WINDOW_FAILED:
			sErrorMsg = "创建窗口失败";
			break;
		case SEC_REGISTER_CLASS_FAILED:
			sErrorMsg = "注册窗口类别失败";
			break;
		case SEC_GET_TEMP_DIR_FAILED:
			sErrorMsg = "获取临时目录失败";
			break;
		case SEC_LOAD_COMFILE_FAILED:
			sErrorMsg = "加载COM组件失败";
			break;
		case SEC_CREATE_COMFILE_INSTANCE_FAILED:
			sErrorMsg = "创建COM组件实例失败";
			break;
		case SEC_CONVERSION_CLSID_FAILED:
			sErrorMsg = "CLSID转换失败";
			break;
		case SEC_FILE_NOT_EXIST:
			sErrorMsg = "文件不存在";
			break;
		case SEC_CREATE_COMPLETION_PORT_FAILED:
			sErrorMsg = "创建完成端口失败";
			break;
		case SEC_CREATE_EVENT_FAILED:
			sErrorMsg = "创建事件失败";
			break;
		case SEC_SEARCH_REGISTER_FAILED:
			sErrorMsg = "查找注册表失败";
			break;
		case SEC_ENUM_PROCESSE_FAILED:
			sErrorMsg = "枚举进程失败";
			break;
		case SEC_DNS_CONV_IP_FAILED:
			sErrorMsg = "将域名解析为IP失败";
			break;
		case SEC_CRYPT_ACQUIRE_CONTEXT_FAILED:
			sErrorMsg = "创建密钥容器失败";
			break;
		case SEC_WAIT_TIME_OUT:
			sErrorMsg = "等待超时";
			break;

		case SEC_LOAD_DOM_FAILED:
			sErrorMsg = "加载DOM组件失败";
			break;
		case SEC_INVALID_XML:
			sErrorMsg = "非法的配置文件格式";
			break;
		case SEC_INCOMPLETE_XML:
			sErrorMsg = "不完整的配置文件格式";
			break;
		case SEC_ERROR_CONFIG_XML:
			sErrorMsg = "错误的配置文件格式";
			break;
		case SEC_READ_XML_FAILED:
			sErrorMsg = "读取配置文件失败";
			break;
		case SEC_WRITE_XML_FAILED:
			sErrorMsg = "写入配置文件失败";
			break;
		case SEC_SAVE_XML_FAILED:
			sErrorMsg = "保存策略文件失败";
			break;

		case SEC_NET_WINSOCK_INITIALIZE_FAILED:
			sErrorMsg = "初始化Winsock失败";
			break;
		case SEC_NET_GET_CONNECTED_STATE_FAILED:
			sErrorMsg = "获取网络连接状态失败";
			break;
		case SEC_NET_INTERNET_OPEN_FAILED:
			sErrorMsg = "创建网络连接失败";
			break;
		case SEC_NET_CONNECT_FAILED:
			sErrorMsg = "连接网络失败";
			break;
		case SEC_NET_HTTP_OPEN_REQUEST_FAILED:
			sErrorMsg = "创建HTTP请求失败";
			break;
		case SEC_NET_HTTP_SEND_REQUEST_FAILED:
			sErrorMsg = "下载文件时失败";
			break;
		case SEC_NET_HTTP_QUERY_INFO_FAILED:
			sErrorMsg = "得到HTTP头信息失败";
			break;
		case SEC_NET_READ_FILE_FAILED:
			sErrorMsg = "读取远程文件失败";
			break;

		case SEC_SSL_CONTEXT_INIT_FAILED:
			sErrorMsg = "初始化SSL上下文失败";
			break;

		case SEC_MODULE_CHANNEL_NOT_LOAD:
			sErrorMsg = "加载SecChannel组件失败";
			break;
			
		case SEC_JAVASCRIPT_EXEC_FAILED:
			sErrorMsg = "执行JavaScript失败";
			break;
			
		case SEC_NOT_INIT:
			sErrorMsg = "尚未调用初始化";
			break;
		case SEC_NOT_CONNECTED:
			sErrorMsg = "尚未建立连接";
			break;
		case SEC_GATEWAY_ADDR_SET_FAILED:
			sErrorMsg = "服务器地址设置失败";
			break;
		case SEC_GATEWAY_PORT_SET_FAILED:
			sErrorMsg = "服务器端口设置失败";
			break;

		// A base constant doubles as a code: 0x00020300 itself maps to the generic VPN connection
		// failure text.
		case SEC_NET_VPN_ERROR_BASE:
			sErrorMsg = "连接VPN失败";
			break;
		case SEC_NET_VPN_SESSION_TIMEOUT:
			sErrorMsg = "客户端会话超时";
			break;
		case SEC_NET_VPN_UPPER_LIMIT:
			sErrorMsg = "达到并发上限";
			break;
		case SEC_NET_VPN_UNKOWN_ERROR:
			sErrorMsg = "未知错误";
			break;
		case SEC_NET_VPN_LOGIN_ABATE:
			sErrorMsg = "登录已失效";
			break;
		case SEC_NET_VPN_SUBSEQUENT_FORBIDDEN:
			sErrorMsg = "禁止并发登录";
			break;
		case SEC_NET_VPN_CONNECT_LIMIT:
			sErrorMsg = "达到连接上限";
			break;
		case SEC_NET_VPN_KICK_AWAY:
			sErrorMsg = "被管理员踢出";
			break;
		case SEC_NET_VPN_LOGIN_ANOTHER:
			sErrorMsg = "此账号已在别处登录";
			break;
			
		// The handshake base 0x00020900 maps to a generic handshake failure. The cases below are
		// not in numeric order, but each label is matched by value.
		case SEC_HANDSHAKE_ERROR_BASE:
			sErrorMsg = "握手失败，非法的数据格式或流程";
			break;
		case SEC_SERVER_CIPER_SUITE_ERROR:
			sErrorMsg = "握手失败，服务器端密码算法cipherSuite错误";
			break;
		case SEC_CLIENT_CERTTIFICATE_ERROR:
			sErrorMsg = "握手失败，客户端证书验证错误";
			break;
		case SEC_SERVER_CERTIFICATE_ERROR:
			sErrorMsg = "握手失败，服务器端证书验证错误";
			break;
		case SEC_CLIENT_HANDSHAKE_ERROR:
			sErrorMsg = "握手失败，客户端发送的握手认证错误";
			break;
		case SEC_CLIENT_CIPER_SUITE_ERROR:
			sErrorMsg = "握手失败，客户端密码算法cipherSuite错误";
			break;
		case SEC_SERVER_HANDSHAKE_ERROR:
			sErrorMsg = "握手失败，服务器端发送的握手认证错误";
			break;
		case SEC_RECORD_ERROR:
			sErrorMsg = "记录层协议，数据传输错误";
			break;
			
		// The send base 0x00020920 likewise maps to its own generic send failure text.
		case SEC_DATA_SEND_ERROR_BASE:
			sErrorMsg = "信息发送失败";
			break;
		case SEC_DATA_SEND_CLIENT_HELLO_ERROR:
			sErrorMsg = "握手过程中，发送信息CLIENT_HELLO失败";
			break;
		case SEC_DATA_SEND_CLIENT_KEY_EXCHANGE_ERROR:
			sErrorMsg = "握手过程中，发送信息CLIENT_KEY_EXCHANGE失败";
			break;
		case SEC_DATA_SEND_CLIENT_CERTIFICATE_ERROR:
			sErrorMsg = "握手过程中，发送信息CLIENT_CERTIFICATE失败";
			break;
		case SEC_DATA_SEND_CERTIFICATE_VERIFY_ERROR:
			sErrorMsg = "握手过程中，发送信息CERTIFICATE_VERIFY失败";
			break;
		case SEC_DATA_SEND_CLIENT_FINISHED_ERROR:
			sErrorMsg = "握手过程中，发送信息CLIENT_FINISHED失败";
			break;
		case SEC_DATA_SEND_CLIENT_TRANSMIT_ERROR:
			sErrorMsg = "记录层协议，数据传输失败";
			break;
		// These three receive codes, 0x00020947 to 0x00020949, are the highest values derived from
		// the handshake base.
		case SEC_DATA_HANDSHAKE_RECV_ERROR:
			sErrorMsg = "握手过程中，接收数据失败";
			break;
		case SEC_DATA_RECORD_RECV_ERROR:
			sErrorMsg = "记录层协议，接收数据失败";
			break;
		case SEC_RECORD_DATA_INVALID:
			sErrorMsg = "记录层协议传输失败，非法的数据格式或流程";
			break;
		}

		// The result is never null: it is either a message from a matched case or the empty
		// string.
		return sErrorMsg;
	}
}
